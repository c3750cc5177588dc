/*
 * Each test launches MainActivity through AppTestBase and plays one side of the WebView. That
 * covers link and download callbacks, load errors and a timeout, a renderer crash, file chooser
 * results, bridge messages from the server's pages and the bundled pages, and the export save
 * picker. Results are read back from what the activity started, toasted, loaded, evaluated or
 * wrote.
 */
package mm.futurecode.myanmarkyar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the pages do: links, downloads, load failures, the file chooser, the bridge and export. */
public class PageTest extends AppTestBase {
    /**
     * The toast expected for a mailto link, which starts no browser intent.
     */
    static final String OTHER_SCHEME = "ဤလင့်ခ်ကို app ထဲမှာ ဖွင့်မရပါ";

    /**
     * The client's answer: false lets the WebView load the URL itself, and true means the activity
     * took it over.
     */
    boolean follow(String url) {
        return client().shouldOverrideUrlLoading(web(), request("GET", url, true));
    }

    String browsed() {
        // Pops the next started intent, so each call sees a new one. A null result means nothing
        // was started since the last call.
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i == null ? null : i.getAction() + " " + i.getData();
    }

    @Test
    public void ownOriginsStayOthersGoToTheBrowser() {
        start(SERVER, true);
        assertFalse(follow(OFFLINE + "about.html"));
        // Pages on either of the app's own origins stay in the WebView, including other paths on
        // the server.
        assertFalse(follow(SERVER + "/pro-trainer.html"));
        assertNull(browsed());
        assertTrue(follow("https://elsewhere.example/"));
        assertEquals("android.intent.action.VIEW https://elsewhere.example/", browsed());
        // The server's auth path goes to the browser even though it is on the server's own origin.
        assertTrue(follow(SERVER + "/auth/google"));
        assertEquals("android.intent.action.VIEW " + SERVER + "/auth/google", browsed());
        assertTrue(follow("mailto:a@kyar.example"));
        assertEquals(OTHER_SCHEME, ShadowToast.getTextOfLatestToast());
        // A download from an https URL is handed to the browser as a VIEW intent.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://kyar.example/a.apk", "", "", "", 1);
        assertEquals("android.intent.action.VIEW https://kyar.example/a.apk", browsed());
        // A blob: URL starts no intent. The activity answers with a toast whose text begins with
        // Export.
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:x", "", "", "", 1);
        assertNull(browsed());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Export"));
    }

    @Test
    public void eachFailureRaisesOneConnectionDialog() {
        start(SERVER, true);
        client().onPageStarted(web(), SERVER + "/", null);
        // A load that starts and never finishes raises the connection dialog. idleFor moves the
        // looper clock twenty seconds so that the delayed check fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("ချိတ်ဆက်မှု", title());
        // The negative button falls back to the bundled pages at the offline origin.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(OFFLINE, loaded());
        client().onPageStarted(web(), SERVER + "/", null);
        client().onReceivedError(web(), request("GET", SERVER + "/x.js", false), null);
        idle();
        // The count is taken after the subresource error. Although an SSL error and a main-frame
        // HTTP error both arrive on this one load, only one more dialog may appear.
        int shown = ShadowDialog.getShownDialogs().size();
        boolean[] cancelled = {false};
        // cancel is overridden to record that the activity refused the certificate error.
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        client().onReceivedHttpError(web(), request("GET", SERVER + "/", true), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        idle();
        assertTrue(cancelled[0]);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        client().onPageStarted(web(), SERVER + "/", null);
        // A new onPageStarted begins another load, which raises its own dialog, and the message
        // shows the HTTP status in brackets.
        client().onReceivedHttpError(web(), request("GET", SERVER + "/", true), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        idle();
        assertTrue(dialog().isShowing());
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains("(503)"));
        client().onPageStarted(web(), SERVER + "/", null);
        client().onReceivedError(web(), request("GET", SERVER + "/", true), null);
        idle();
        // The positive button retries the stored server's root.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SERVER + "/", loaded());
    }

    @Test
    public void rendererCrashGivesAFreshWebViewWithTheBundledPages() {
        start(SERVER, true);
        WebView dead = web();
        // Returning true tells the WebView that the app handled the crash. The activity then
        // destroys the dead view, puts a new one in its place, loads the offline origin and
        // toasts.
        assertTrue(client().onRenderProcessGone(dead, null));
        idle();
        assertNotSame(dead, web());
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertEquals(OFFLINE, loaded());
        assertEquals("App ကို ပြန်ဖွင့်ထားပါသည်", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsThePickOrNullToThePage() {
        start(null, false);
        List<Uri[]> got = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        for (String type : new String[]{"image/png", ".json"}) {
            // got::add is the callback given to the chooser, so each result is appended in pick
            // order.
            chrome.onShowFileChooser(web(), got::add, new WebChromeClient.FileChooserParams() {
                public int getMode() { return MODE_OPEN; }
                public String[] getAcceptTypes() { return new String[]{type}; }
                public boolean isCaptureEnabled() { return false; }
                public CharSequence getTitle() { return null; }
                public String getFilenameHint() { return null; }
                public Intent createIntent() { return null; }
            });
            IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            // Both accept types start the picker under request code 701.
            assertEquals(701, pick.requestCode);
            if (type.startsWith("image")) {
                assertEquals("image/*", pick.intent.getType());
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
            } else {
                assertArrayEquals(new String[]{"application/json", "text/plain"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
            }
        }
        assertEquals(Uri.parse("content://x/1"), got.get(0)[0]);
        // A cancelled pick still answers the callback, with null rather than an empty array.
        assertNull(got.get(1));
    }

    @Test
    public void bridgeActionsOnTheServersPage() {
        start(SERVER, true);
        finishLoad();
        // The finished load evaluates a script that defines window.KyarAndroid on the page.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("window.KyarAndroid="));
        send("{\"action\":\"copyPayment\"}");
        // copyPayment puts a fixed number on the clipboard, and the toast repeats it.
        assertEquals("09000000000", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("09000000000 ကို Copy ယူပြီးပါပြီ", ShadowToast.getTextOfLatestToast());
        send("{\"action\":\"shareInvite\"}");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        send("{\"action\":\"auth\",\"requestId\":\"auth-1\",\"url\":\"" + SERVER + "/auth/google\"}");
        // Replies go back on the port as JSON with the requestId echoed, so the first received
        // message is the answer for auth-1.
        assertEquals("{\"requestId\":\"auth-1\",\"ok\":true}", page().getReceivedMessages().get(0));
        assertEquals("android.intent.action.VIEW " + SERVER + "/auth/google", browsed());
        send("{\"action\":\"auth\",\"requestId\":\"auth-2\",\"url\":\"https://elsewhere.example/auth/google\"}");
        // An auth URL off the server's origin is refused with ok false and a message, and no
        // browser intent is started.
        assertTrue(page().getReceivedMessages().get(1).startsWith("{\"requestId\":\"auth-2\",\"ok\":false,\"message\":"));
        assertNull(browsed());
        // A message from the earlier document is dropped once another page has started.
        RoboWebMessagePort earlier = page();
        // Starting another page retires the earlier port, so a message posted on it starts
        // nothing.
        client().onPageStarted(web(), web().getUrl(), null);
        earlier.postMessage(new WebMessage("{\"action\":\"shareInvite\"}"));
        assertNull(browsed());
    }

    @Test
    public void bundledPagesGetTheBridgeButNotServerActions() {
        start(SERVER, false);
        finishLoad();
        // On a bundled page a server action such as shareInvite starts nothing, while the online
        // action is still handled.
        send("{\"action\":\"shareInvite\"}");
        assertNull(browsed());
        send("{\"action\":\"online\"}");
        // After the evaluated script is answered with the JSON string "ok", the stored server's
        // root loads.
        answer("\"ok\"");
        assertEquals(SERVER + "/", loaded());
    }

    @Test
    public void exportSavesCheckedJsonThroughThePicker() throws Exception {
        start(null, false);
        finishLoad();
        // Data that is not valid JSON is refused with a toast, and no save picker opens.
        send("{\"action\":\"export\",\"name\":\"my game!\",\"data\":\"{bad\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("JSON ဖိုင်မမှန်ပါ", ShadowToast.getTextOfLatestToast());
        send("{\"action\":\"export\",\"name\":\"my game!\",\"data\":\"[1,2]\"}");
        IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(702, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        // The space and the exclamation mark each become an underscore, and .json is appended.
        assertEquals("my_game_.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = File.createTempFile("export", ".json");
        // The phone is turned while the picker is open: the same activity gets the result.
        RuntimeEnvironment.setQualifiers("+land");
        // The result is delivered through controller.get() after the configuration change, so the
        // export data must still be held when the picked URI arrives.
        controller.configurationChange();
        shadowOf(controller.get()).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The file at the picked URI holds exactly the data the page sent.
        assertEquals("[1,2]", Files.readString(out.toPath()));
    }
}
