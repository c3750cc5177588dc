/*
 * The start: launches MainActivity as Android launches it, under Robolectric, which is the app's
 * host here, lets the WebView report its load as finished, and prints what the screen shows. The
 * README's start command runs it; the ordinary test run leaves it out.
 */
package mm.futurecode.myanmarkyar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) root.getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);
        // The host's part: the WebView reports that the page it was given has loaded.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("status:  " + ((TextView) bar.getChildAt(0)).getText());
        for (int i = 1; i < bar.getChildCount(); i++) {
            System.out.println("button:  " + ((TextView) bar.getChildAt(i)).getText());
        }
        System.out.println("WebView: " + shadowOf(web).getLastLoadedUrl());
    }
}
