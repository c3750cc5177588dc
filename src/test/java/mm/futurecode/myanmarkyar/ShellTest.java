/*
 * Drives the app's activity under Robolectric through its bottom-bar buttons, server dialog, menu,
 * back key and lifecycle. It checks what the WebView loads or evaluates and which dialogs appear.
 * Each test starts the activity with a server origin or null, acts on a bar button or the
 * activity, and passes the page's reply through answer before asserting. Results are read from the
 * shadow WebView (last URL, last script, reload, back, pause and destroy records) and from the
 * shown dialog's title, items and buttons.
 */
package mm.futurecode.myanmarkyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The bar, the server dialog, the menu, back and the lifecycle. */
public class ShellTest extends AppTestBase {
    @Test
    public void offlineButtonLoadsTheBundledPages() {
        start(SERVER, true);
        bar(1).performClick();
        answer("\"ok\"");
        assertEquals(OFFLINE, loaded());
    }

    @Test
    public void onlineButtonAsksFirstDuringAnOnlineGameAndSavesIt() {
        start(SERVER, false);
        // During an online game the bundled pages stay loaded and a confirmation dialog opens.
        // Only its positive button moves to the server root, written with a trailing slash.
        bar(2).performClick();
        answer("\"active\"");
        assertEquals(OFFLINE, loaded());
        assertEquals("လက်ရှိပွဲရှိပါသည်", title());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SERVER + "/", loaded());
        // The save script is guarded, so it is a no-op on a page that defines no Game.
        assertEquals("if(typeof Game!=='undefined')Game.saveResume()", shadowOf(web()).getLastEvaluatedJavascript());
    }

    @Test
    public void serverDialogRefusesBadEntriesAndStoresTheOrigin() {
        start(null, false);
        bar(2).performClick();
        idle();
        assertEquals("မြန်မာ ကျားကွက် Server", title());
        EditText in = (EditText) shadowOf(dialog()).getView();
        // The dialog refuses three entries: a plain http origin, an https origin with a path, and
        // a mixed-case spelling of the asset host. Each must set an error and keep the dialog
        // open.
        for (String bad : new String[]{"http://x.example", "https://x.example/path", "https://AppAssets.androidplatform.net"}) {
            // The error is cleared first, so the non-null check proves this attempt set it.
            in.setError(null);
            in.setText(bad);
            click(DialogInterface.BUTTON_POSITIVE);
            assertNotNull(in.getError());
            assertTrue(dialog().isShowing());
        }
        // A mixed-case origin is accepted, closes the dialog, is stored under the server key, and
        // its root is loaded.
        in.setText("https://Kyar.Example");
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        assertEquals(SERVER, config().getString("server", null));
        assertEquals(SERVER + "/", loaded());
    }

    @Test
    public void menuReloadsAndShowsAbout() {
        start(null, false);
        bar(3).performClick();
        idle();
        // The menu holds four items: item 1 reloads the page and item 3 opens the about message.
        assertEquals(4, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        bar(3).performClick();
        idle();
        shadowOf(dialog()).clickOnItem(3);
        idle();
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Example Studio"));
    }

    @Test
    public void backGoesToThePageThenHistoryThenRootThenAsks() {
        start(SERVER, true);
        // The dialog count taken here shows later that the history steps open no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.onBackPressed();
        answer("\"handled\"");
        // With two history entries, a history reply goes back exactly once.
        shadowOf(web()).pushEntryToHistory(SERVER + "/pro-trainer.html");
        shadowOf(web()).pushEntryToHistory(SERVER + "/");
        activity.onBackPressed();
        answer("\"history\"");
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        // After the history is cleared on a sub-page, the same reply falls back to loading the
        // root.
        web().loadUrl(SERVER + "/master-book.html");
        web().clearHistory();
        activity.onBackPressed();
        answer("\"history\"");
        assertEquals(SERVER + "/", loaded());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Only the root reply asks before leaving, and the positive button finishes the activity.
        activity.onBackPressed();
        answer("\"root\"");
        assertEquals("App ပိတ်မည်", title());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesThePage() {
        start(null, false);
        // Pausing first runs the save script, then pauses the WebView.
        controller.pause();
        assertEquals("if(typeof Game!=='undefined')Game.saveResume()", shadowOf(web()).getLastEvaluatedJavascript());
        assertTrue(shadowOf(web()).wasOnPauseCalled());
        controller.resume();
        assertEquals("window.dispatchEvent(new Event('kyar-resume'))", shadowOf(web()).getLastEvaluatedJavascript());
        // Destroy is reached through pause and stop, in lifecycle order.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web()).wasDestroyCalled());
    }
}
