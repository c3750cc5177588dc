/*
 * Checks the saved-password path from start to finish. A server page saves a login over the
 * bridge. showAccount then sends the player through the device credential screen, and only an OK
 * result opens a dialog with the password. The tests also check that the dialog's window and the
 * activity's window carry FLAG_SECURE only while that dialog is up. They cover the answers for
 * bundled pages, for an account that was never saved, for a device with no secure lock and for a
 * cancelled check.
 */
package mm.futurecode.myanmarkyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    /**
     * SAVE carries a requestId so that the page can match the reply on its port. SHOW names the
     * same username and clientId, so it looks up the entry that SAVE wrote.
     */
    static final String SAVE = "{\"action\":\"saveCredentials\",\"requestId\":\"cred-1\",\"username\":\"aung\",\"password\":\"s3cret\",\"clientId\":\"c1\"}",
            SHOW = "{\"action\":\"showAccount\",\"username\":\"aung\",\"clientId\":\"c1\"}";

    /**
     * The keyguard shadow decides whether the device counts as secure. The credential check is
     * started only when it does, as the last test shows.
     */
    void secure(boolean on) {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(on);
    }

    /** showAccount, then the device credential screen (703) answers with the given result. */
    void showAccount(int result) {
        send(SHOW);
        IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(703, check.requestCode);
        shadowOf(activity).receiveResult(check.intent, result, null);
        idle();
    }

    /**
     * Masks out everything but FLAG_SECURE, so the assertions only ask whether the result is zero
     * and never depend on the flag's bit value.
     */
    static int secureFlag(android.view.Window w) {
        return w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void savedPasswordComesBackAfterTheCredentialCheck() {
        start(SERVER, true);
        finishLoad();
        send(SAVE);
        assertEquals("{\"requestId\":\"cred-1\",\"ok\":true}", page().getReceivedMessages().get(0));
        secure(true);
        showAccount(Activity.RESULT_OK);
        AlertDialog d = dialog();
        ViewGroup box = (ViewGroup) shadowOf(d).getView();
        assertTrue(((TextView) box.getChildAt(0)).getText().toString().contains("aung"));
        assertEquals("s3cret", ((TextView) box.getChildAt(1)).getText().toString());
        // Both windows are secure while the password is on screen. After the positive button is
        // clicked, the activity's flag must be cleared again, as the last assertion checks.
        assertNotEquals(0, secureFlag(d.getWindow()));
        assertNotEquals(0, secureFlag(activity.getWindow()));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button hands the username back to the page by evaluating App.authForm with
        // 'login' and the username written as a JSON string.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("App.authForm('login',\"aung\")"));
        assertEquals(0, secureFlag(activity.getWindow()));
    }

    @Test
    public void bundledPagesCannotSaveAPassword() {
        start(SERVER, false);
        finishLoad();
        send(SAVE);
        assertEquals("{\"requestId\":\"cred-1\",\"ok\":false}", page().getReceivedMessages().get(0));
        DeviceAccountStore store = new DeviceAccountStore(activity);
        // Neither the server origin nor the offline origin ends up with an entry, so the refusal
        // comes before anything reaches DeviceAccountStore.
        assertFalse(store.has(SERVER, "aung", "c1"));
        assertFalse(store.has("https://appassets.androidplatform.net", "aung", "c1"));
    }

    @Test
    public void unsavedInsecureAndCancelledShowNoPassword() {
        start(SERVER, true);
        finishLoad();
        send(SHOW);
        // Before SAVE nothing is stored for this account, so SHOW is answered with this toast.
        assertEquals("Password ကို မသိမ်းထားရသေးပါ။ မိမိ Password ဖြင့် Login ပြန်ဝင်ပါ။", ShadowToast.getTextOfLatestToast());
        send(SAVE);
        send(SHOW);
        // With a saved password but no secure lock, a dialog with this title appears and no
        // credential check is started.
        assertEquals("Password လုံခြုံရေး", title());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        secure(true);
        int shown = ShadowDialog.getShownDialogs().size();
        // A cancelled check must not open the password dialog, so the count of shown dialogs stays
        // the same.
        showAccount(Activity.RESULT_CANCELED);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
