/*
 * Exercises the in-app update path against a local HTTPS server that serves a fresh temp folder.
 * feed writes the update JSON, checkFromMenu starts the activity and picks the menu's update item,
 * and await polls with idle until a toast or script shows up. The tests cover several cases: a
 * newer release offered and then not kept, a feed of version 4230 reported as latest, malformed
 * feeds or an absent server failing, the digest format, and the content provider serving the
 * verified file read-only. server.served records each path answered with 200.
 */
package mm.futurecode.myanmarkyar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import updates.UpdateServer;

public class UpdateTest extends AppTestBase {
    /**
     * The checks compare these toast texts for exact equality.
     */
    static final String LATEST = "လက်ရှိ APK သည် နောက်ဆုံး version ဖြစ်ပါသည်။",
            FAILED = "Update server ကို ယာယီချိတ်ဆက်မရပါ။ အင်တာနက်ကို စစ်ပြီး ပြန်စမ်းပါ။",
            DOWNLOAD_FAILED = "Update ဒေါင်းလုဒ် မအောင်မြင်ပါ။ အင်တာနက်ကို စစ်ပြီး ပြန်စမ်းပါ။";
    Path folder;
    UpdateServer server;
    byte[] apk;

    @Before
    public void serve() throws Exception {
        // The built APK is copied under the name the feeds point to, so the server can answer for
        // it.
        folder = Files.createTempDirectory("updates");
        apk = Files.readAllBytes(Path.of("target/unsigned-4.2.31.apk"));
        Files.write(folder.resolve("app-4.2.31.apk"), apk);
        server = new UpdateServer(folder);
    }

    @After
    public void stop() {
        // The server binds a fixed port, so it must be closed after each test for the next one to
        // bind again.
        server.close();
    }

    /**
     * The arguments are spliced raw into the JSON, so "4231.5" becomes a fractional number. The
     * sha256 and size always match the APK, which leaves only schema, versionCode and apkPath to
     * vary.
     */
    void feed(String schema, String versionCode, String apkPath) throws Exception {
        Files.writeString(folder.resolve("app-update.json"), "{\"schema\":" + schema + ",\"release\":{"
                + "\"packageName\":\"mm.futurecode.myanmarkyar\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"4.2.31\",\"apkPath\":\"" + apkPath + "\",\"sha256\":\""
                + AppUpdatePolicy.digest(apk) + "\",\"size\":" + apk.length + ",\"notes\":\"ပွဲသစ်များ\"}}");
    }

    /** Starts after an automatic check that has just succeeded, then checks from the menu. */
    void checkFromMenu() {
        // Recording a successful attempt as just made keeps the start-time automatic check within
        // its interval. As a result, served lists only the menu check's fetches.
        RuntimeEnvironment.getApplication().getSharedPreferences("kyar-updates", Context.MODE_PRIVATE).edit()
                .putLong("last-attempt", System.currentTimeMillis()).putBoolean("last-success", true).commit();
        start(null, false);
        bar(3).performClick();
        idle();
        shadowOf(dialog()).clickOnItem(2);
        idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop polls every 20 ms for up to 15 s, calling idle each round so tasks posted to
        // the main looper run. Past the deadline it fails with "timed out".
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    static void awaitToast(String text) throws InterruptedException {
        // Only the most recent toast is compared.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menuCheckOffersNewerReleaseAndRefusesItsUnsignedApk() throws Exception {
        feed("1", "4231", "/app-4.2.31.apk");
        checkFromMenu();
        // The offer dialog appears only after the reply to a script that mentions Net.queued is
        // answered.
        await(() -> String.valueOf(shadowOf(web()).getLastEvaluatedJavascript()).contains("Net.queued"));
        answer("false");
        AlertDialog offer = dialog();
        assertEquals("Update လုပ်ရန် · v4.2.31", shadowOf(offer).getTitle());
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("ပွဲသစ်များ"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(DOWNLOAD_FAILED);
        // After the download fails, neither the partial file nor the verified file is left behind.
        File verified = UpdateApkProvider.apkFile(activity);
        assertFalse(new File(verified.getParentFile(), "download.part").exists());
        assertFalse(verified.exists());
        // The automatic check at start stayed within its interval.
        assertEquals(List.of("/app-update.json", "/app-4.2.31.apk"), server.served);
    }

    @Test
    public void automaticCheckWithinTheIntervalSendsNothingAndSameVersionIsTheLatest() throws Exception {
        // With versionCode 4230 the check ends in the latest toast after fetching only the feed.
        // The first test's 4231 instead brings an offer.
        feed("1", "4230", "/app-4.2.31.apk");
        checkFromMenu();
        awaitToast(LATEST);
        assertEquals(List.of("/app-update.json"), server.served);
    }

    @Test
    public void badFeedsAndAMissingServerFailTheCheck() throws Exception {
        // The bad feeds are schema 2, a fractional versionCode, and an apkPath starting with //
        // that names another host.
        for (String[] bad : new String[][]{{"2", "4231", "/app-4.2.31.apk"}, {"1", "4231.5", "/app-4.2.31.apk"},
                {"1", "4231", "//elsewhere.example/app.apk"}}) {
            feed(bad[0], bad[1], bad[2]);
            checkFromMenu();
            awaitToast(FAILED);
            // The reset makes the next wait need a fresh toast, not the one left from the last
            // round.
            ShadowToast.reset();
        }
        // With the server closed the connection itself fails, which gives the same toast.
        server.close();
        checkFromMenu();
        awaitToast(FAILED);
    }

    @Test
    public void digestIsLowerCaseSha256Hex() throws Exception {
        // This is the SHA-256 of "abc", written as lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AppUpdatePolicy.digest("abc".getBytes()));
    }

    @Test
    public void providerServesTheVerifiedApkReadOnly() throws Exception {
        start(null, false);
        // The APK is written to the exact file the provider serves.
        File f = UpdateApkProvider.apkFile(activity);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), apk);
        ContentResolver resolver = activity.getContentResolver();
        // Only the verified-update.apk name is served, and only for reading. Opening it for
        // writing, or asking for any other name, throws FileNotFoundException.
        Uri uri = Uri.parse("content://mm.futurecode.myanmarkyar.updates/verified-update.apk");
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        assertArrayEquals(apk, resolver.openInputStream(uri).readAllBytes());
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://mm.futurecode.myanmarkyar.updates/other.apk")));
    }
}
