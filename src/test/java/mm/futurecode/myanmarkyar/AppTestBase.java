/*
 * Shared harness for the activity tests. start writes the server into kyar-config and fakes the
 * network before MainActivity is built, so the launch reads them as a real start would. The
 * helpers then play the WebView and the user: finishLoad reports a load, while page and send use
 * the newest port pair created on the WebView. answer resolves the last evaluated script, and
 * dialog, title and click act on the newest alert dialog. idle runs the main looper after each
 * step, so anything posted there has happened before a test asserts.
 */
package mm.futurecode.myanmarkyar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts MainActivity as Android does and plays the WebView's part: finished loads and page messages. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * OFFLINE carries the trailing slash, as the launch loads it. SERVER is the bare origin that
     * KyarServerMigration keeps, with no slash.
     */
    static final String OFFLINE = "https://appassets.androidplatform.net/", SERVER = "https://kyar.example";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The same file and key the activity uses for its server: LaunchTest reads the rewritten value
     * back from here after a launch.
     */
    static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("kyar-config", Context.MODE_PRIVATE);
    }

    /** A null server stores none; online gives the active network internet and validation. */
    void start(String server, boolean online) {
        // commit writes synchronously, so the value is stored before the activity is built and
        // reads it.
        if (server != null) config().edit().putString("server", server).commit();
        if (online) {
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // INTERNET and VALIDATED are both set on the active network. LaunchTest shows that
            // with them a stored server's root loads, and without them the offline origin loads.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), c);
        }
        // setup runs the launch lifecycle through resume, so the WebView already has its first URL
        // when start returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The bar is the root's first child: status, Offline, Online and the menu. */
    TextView bar(int i) {
        return (TextView) ((ViewGroup) root().getChildAt(0)).getChildAt(i);
    }

    WebView web() {
        // The WebView is taken as the root's last child and looked up again on each call. After a
        // renderer crash a fresh WebView takes its place, as PageTest checks.
        return (WebView) root().getChildAt(root().getChildCount() - 1);
    }

    WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** The WebView reports the current URL as started and finished. */
    void finishLoad() {
        client().onPageStarted(web(), web().getUrl(), null);
        client().onPageFinished(web(), web().getUrl());
        idle();
    }

    /** The page's end of the bridge port handed over by the last finished load. */
    RoboWebMessagePort page() {
        List<RoboWebMessagePort[]> ports = shadowOf(web()).getCreatedPorts();
        // Index 1 of a pair is the page's end. Taking the last pair follows the newest load, so
        // ports handed to earlier documents are not used.
        return ports.get(ports.size() - 1)[1];
    }

    void send(String json) {
        page().postMessage(new WebMessage(json));
        idle();
    }

    /** The page's answer to the last script that the activity evaluated. */
    void answer(String result) {
        // Completes the ValueCallback of the last evaluateJavascript with the value the WebView
        // would pass, a JSON-encoded result such as "\"ok\"".
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        idle();
    }

    static AlertDialog dialog() {
        // Always the most recently shown alert dialog, so title and click act on whichever dialog
        // appeared last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        // A minimal request: the URL, method and main-frame flag come from the arguments. It is
        // never a redirect, always has a gesture and carries no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static void idle() {
        // Runs the tasks that are due now without moving the clock. Delayed work, such as a load
        // timeout, needs idleFor, as PageTest uses it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
