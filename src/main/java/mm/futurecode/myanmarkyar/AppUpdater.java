/*
 * Checks a JSON release feed in the background and offers any newer release. After the user
 * agrees, or automatically once they have opted in, it downloads the APK and checks its size,
 * SHA-256, package identity, version and signing certificate, then hands it to the system
 * installer through a content URI. Network and file work run on a single-thread executor. Their
 * results are posted back to the main thread, where all state except cancelled is read and
 * written. The host must call resume, pause and close from its lifecycle, and pass activity
 * results to activityResult. Prompts wait while the WebView page reports an active or queued
 * match, or otherDialog reports another dialog.
 */
package mm.futurecode.myanmarkyar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class AppUpdater {
    /**
     * Request code for the unknown-sources settings screen; activityResult reacts only to this
     * value.
     */
    public static final int INSTALL_PERMISSION = 704;
    private static final String FEED_URL =
            "https://updates.example/app-update.json";
    // SHA-256 of the only accepted signing certificate
    private static final String SIGNER =
            "f92280389bda918d496d604172baf2b3febd8dcd2b9a48f84e540a8acb6e1e5d";
    /**
     * The feed body may be at most 16 × 1024 = 16384 bytes; a body that would reach 16385 throws
     * while it is being read.
     */
    private static final long MAX_METADATA = 16L * 1024L;
    private final Activity host;
    private final WebView web;
    private final BooleanSupplier otherDialog;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the feed check, the download and the pre-install re-hash one at a time,
     * in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so removeCallbacks can drop a queued retry before a new one is posted,
     * leaving at most one queued.
     */
    private final Runnable offerLater = () -> offer(false);
    /**
     * pending holds the feed's release that is newer than the installed app; verified is set only
     * after a download passes every check, and install works from it.
     */
    private AppUpdatePolicy pending, verified;
    /**
     * Only one dialog is tracked at a time; while it is non-null, offer and showInstall do
     * nothing.
     */
    private AlertDialog dialog;
    /**
     * Holds the versionCode last shown to the user, so automatic offers do not prompt again for
     * the same release on every resume.
     */
    private long promptedCode;
    private boolean resumed, checking, downloading, prompting, waitingPermission,
            closed;
    /**
     * Volatile because the download loop polls it on the worker thread while the stop button sets
     * it on the main thread.
     */
    private volatile boolean cancelled;

    public AppUpdater(Activity host, WebView web, BooleanSupplier otherDialog) {
        this.host = host;
        this.web = web;
        this.otherDialog = otherDialog;
        // This file stores last-attempt, last-success and auto-download-opted-in.
        prefs = host.getSharedPreferences("kyar-updates", Context.MODE_PRIVATE);
    }

    private long installedCode() throws Exception {
        PackageInfo info = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older releases only have the int versionCode
        // field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    public void resume() {
        resumed = true;
        // While the settings screen for install permission is open, no prompt or check starts
        // here; activityResult continues the flow instead.
        if (waitingPermission) return;
        if (pending != null) offer(false);
        check(false);
    }

    public void pause() {
        resumed = false;
    }

    /**
     * Sets both flags so the worker loops and posted callbacks stop, drops all queued callbacks,
     * and interrupts the running task; nothing resets closed, so the instance cannot be used
     * again.
     */
    public void close() {
        closed = true;
        cancelled = true;
        ui.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
        io.shutdownNow();
    }

    private void toast(String s) {
        if (!closed) Toast.makeText(host, s, Toast.LENGTH_LONG).show();
    }

    public void check(boolean user) {
        // Under any other package name the check returns silently.
        if (closed || !"mm.futurecode.myanmarkyar".equals(host.getPackageName())) return;
        if (checking || downloading) {
            if (user) toast("Update ကို စစ်ဆေးနေပါသည်…");
            return;
        }
        // Automatic checks are throttled: 6 h after a success, 10 min after a failure
        long now = System.currentTimeMillis(), last = prefs.getLong("last-attempt", 0),
                interval = prefs.getBoolean("last-success", false)
                ? 6L * 60L * 60L * 1000L : 10L * 60L * 1000L;
        // User checks skip the throttle, and so does a last attempt in the future (clock set
        // back). Example: after a success at 09:00, an automatic check at 12:00 is 3 h < 6 h and
        // is skipped; after a failure at 11:55, one at 12:00 is 5 min < 10 min and is skipped.
        if (!user && now >= last && now - last < interval) return;
        checking = true;
        // The attempt time is stored before the request, so a failed request also counts against
        // the interval.
        prefs.edit().putLong("last-attempt", now).apply();
        if (user) toast("Update ကို စစ်ဆေးနေပါသည်…");
        io.execute(() -> {
            try {
                HttpURLConnection conn = connect(FEED_URL);
                byte[] body;
                try (InputStream in = conn.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] b = new byte[2048];
                    for (int n; (n = in.read(b)) != -1; ) {
                        // Adding as long avoids int overflow, and the test comes before the write,
                        // so the buffer never passes the cap.
                        if ((long) out.size() + n > MAX_METADATA) throw new SecurityException("Metadata too large");
                        out.write(b, 0, n);
                    }
                    body = out.toByteArray();
                } finally {
                    conn.disconnect();
                }
                JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // A missing or non-numeric schema throws JSONException, which ends in the same
                // catch as a network failure.
                if (root.getInt("schema") != 1) throw new SecurityException("Unknown release format");
                JSONObject release = root.optJSONObject("release");
                // A feed with no release object means no update, and it still counts as a
                // successful check.
                AppUpdatePolicy update = release == null ? null : parse(release);
                long installed = installedCode();
                ui.post(() -> {
                    if (closed) return;
                    checking = false;
                    prefs.edit().putBoolean("last-success", true).apply();
                    // Pending is cleared when nothing newer is found, so a stale release is not
                    // offered later.
                    if (update != null && update.newerThan(installed)) {
                        pending = update;
                        offer(user);
                    } else {
                        pending = null;
                        if (user) toast("လက်ရှိ APK သည် နောက်ဆုံး version ဖြစ်ပါသည်။");
                    }
                });
            } catch (Exception oops) {
                ui.post(() -> {
                    if (!closed) {
                        checking = false;
                        prefs.edit().putBoolean("last-success", false).apply();
                        if (user) toast("Update server ကို ယာယီချိတ်ဆက်မရပါ။ အင်တာနက်ကို စစ်ပြီး ပြန်စမ်းပါ။");
                    }
                });
            }
        });
    }

    private AppUpdatePolicy parse(JSONObject release) throws Exception {
        // get throws when a key is missing; instanceof Number rejects strings such as "5" that
        // getLong would accept.
        if (!(release.get("versionCode") instanceof Number)
                || !(release.get("size") instanceof Number)) throw new SecurityException("Invalid release numbers");
        double code = release.getDouble("versionCode"), size = release.getDouble("size");
        // Rejects fractions such as 12.5, which getLong would truncate to 12.
        if (code != Math.rint(code) || size != Math.rint(size)) throw new SecurityException("Invalid release numbers");
        return new AppUpdatePolicy(release.getString("packageName"), release.getLong("versionCode"),
                release.getString("versionName"), release.getString("apkPath"),
                release.getString("sha256"), release.getLong("size"),
                release.optString("notes", ""));
    }

    private HttpURLConnection connect(String raw) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(raw).openConnection();
        // With redirects off, a 3xx response fails the 200 check below instead of being followed.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        // Identity encoding keeps the bytes read equal to the Content-Length that download
        // compares with the release size.
        c.setRequestProperty("Accept-Encoding", "identity");
        try {
            // getResponseCode sends the request, so the connection returned is already open.
            if (c.getResponseCode() != 200) throw new SecurityException("Update unavailable");
            return c;
        } catch (Exception e) {
            c.disconnect();
            throw e;
        }
    }

    /**
     * user true marks an explicit request: it skips the already-prompted check and always shows a
     * dialog, even if auto-download is on.
     */
    private void offer(boolean user) {
        ui.removeCallbacks(offerLater);
        if (closed || pending == null || downloading || dialog != null || prompting) return;
        // Deferred retries go through offerLater with user false, so a deferred explicit request
        // comes back as an automatic one.
        if (!resumed || otherDialog.getAsBoolean()) {
            ui.postDelayed(offerLater, 10_000);
            return;
        }
        if (!user && promptedCode == pending.versionCode) return;
        // Blocks re-entry while the JavaScript check is in flight, since its callback arrives
        // later.
        prompting = true;
        // Evaluates to true while a match is running or an online match is queued
        String guard = "(function(){try{return (typeof Game!=='undefined'&&!Game.result&&(Game.mode==='online'||(typeof App!=='undefined'&&App.page==='game')))||(typeof Net!=='undefined'&&Net.queued)}catch(e){return false}})()";
        web.evaluateJavascript(guard, r -> {
            prompting = false;
            if (closed || pending == null) return;
            // State is checked again because it may have changed during evaluation; r is the JSON
            // text of the result, so a true result arrives as exactly "true".
            if (!resumed || otherDialog.getAsBoolean() || "true".equals(r)) {
                if (user) toast("လက်ရှိပွဲပြီးမှ Update လုပ်နိုင်ပါသည်။");
                ui.postDelayed(offerLater, 10_000);
                return;
            }
            AppUpdatePolicy u = pending;
            // Recorded before the dialog, so choosing "later" also stops automatic prompts for
            // this versionCode.
            promptedCode = u.versionCode;
            // Opted-in users get a silent download on automatic offers; explicit checks still ask.
            if (user || !prefs.getBoolean("auto-download-opted-in", false)) {
                dialog = new AlertDialog.Builder(host)
                        .setTitle("Update လုပ်ရန် · v" + u.versionName)
                        .setMessage((u.notes.isEmpty() ? "APK အသစ် ရရှိပါပြီ။" : u.notes)
                                + "\n\nUpdate ကို app ထဲကနေ ဒေါင်းလုဒ်လုပ်ပြီး Install ကို နှိပ်ပေးပါ။ အကောင့်နှင့် app data များကို ဆက်သုံးနိုင်ပါသည်။")
                        .setPositiveButton("Update လုပ်ရန်", (d, w) -> {
                            // download puts its progress dialog into the same field; clearing it
                            // here, together with the identity check in the dismiss listener,
                            // keeps this dialog's dismissal from clearing the progress dialog.
                            dialog = null;
                            download(u);
                        })
                        .setNeutralButton("နောင် Auto Download ဖွင့်မည်", (d, w) -> {
                            dialog = null;
                            prefs.edit().putBoolean("auto-download-opted-in", true).apply();
                            download(u);
                        })
                        .setNegativeButton("နောက်မှ", null).create();
                dialog.setOnDismissListener(d -> {
                    if (dialog == d) dialog = null;
                });
                dialog.show();
            } else download(u);
        });
    }

    private void download(AppUpdatePolicy u) {
        if (downloading || closed) return;
        downloading = true;
        // Reset so a stop from an earlier download does not end this one.
        cancelled = false;
        LinearLayout box = new LinearLayout(host);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(30, 20, 30, 20);
        TextView status = new TextView(host);
        status.setText("Update ဒေါင်းလုဒ်လုပ်နေသည်…");
        ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        box.addView(status);
        box.addView(bar);
        dialog = new AlertDialog.Builder(host).setTitle("v" + u.versionName + " · Update")
                .setView(box)
                .setNegativeButton("ရပ်မည်", (d, w) -> cancelled = true).create();
        dialog.setCancelable(false);
        dialog.show();
        io.execute(() -> {
            // Data goes to a part file next to the final file, which is replaced only after every
            // check passes.
            File f = UpdateApkProvider.apkFile(host), part = new File(f.getParentFile(), "download.part");
            try {
                if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs())
                    throw new Exception("Storage unavailable");
                // The whole download must finish within two minutes
                long deadline = System.nanoTime() + 120_000_000_000L;
                HttpURLConnection conn = connect(u.url());
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long got = 0;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    long declared = conn.getContentLengthLong();
                    // A declared length of -1 means the server sent none, so only the running
                    // count below enforces the size.
                    if (declared != -1 && declared != u.size) throw new SecurityException("Invalid size");
                    byte[] b = new byte[32 * 1024];
                    for (int n; (n = in.read(b)) != -1; ) {
                        // Checked once per read, so a stalled read can block for up to the 15 s
                        // read timeout before this test runs.
                        if (cancelled || closed || Thread.currentThread().isInterrupted()
                                || System.nanoTime() > deadline) {
                            throw new Exception("Cancelled");
                        }
                        got += n;
                        // Stops as soon as the running total passes the expected size, before that
                        // chunk is hashed or written.
                        if (got > u.size) throw new SecurityException("Invalid size");
                        digest.update(b, 0, n);
                        out.write(b, 0, n);
                        // Computed in long. Example: size 5,000,000 and got 1,250,000 give 25. A
                        // size of 0 never reaches the division, because the first chunk already
                        // exceeds it.
                        int pct = (int) ((100 * got) / u.size);
                        ui.post(() -> {
                            if (!closed) bar.setProgress(pct);
                        });
                    }
                    // Forces the bytes to storage before the file is checked and renamed.
                    out.getFD().sync();
                } finally {
                    conn.disconnect();
                }
                // A short body leaves the loop without error, so the exact count is required here,
                // and a stop during the final read is caught here as well.
                if (cancelled || closed || got != u.size
                        || !u.sha256.equals(AppUpdatePolicy.hex(digest.digest()))) {
                    throw new SecurityException("Invalid download");
                }
                // The package manager inspects the part file before it replaces any earlier APK.
                verifyApk(part, u);
                // The old file is deleted first; File.renameTo behaviour when the target exists
                // depends on the platform.
                if (f.exists() && !f.delete()) throw new Exception("Storage unavailable");
                if (!part.renameTo(f)) throw new Exception("Storage unavailable");
                ui.post(() -> {
                    if (closed) return;
                    downloading = false;
                    if (dialog != null) dialog.dismiss();
                    dialog = null;
                    verified = u;
                    showInstall();
                });
            } catch (Exception oops) {
                // Any failure removes the part file; an earlier final file is left as it was.
                part.delete();
                ui.post(() -> {
                    if (!closed) {
                        downloading = false;
                        if (dialog != null) dialog.dismiss();
                        dialog = null;
                        // A stop by the user shows no error message.
                        if (!cancelled) {
                            toast("Update ဒေါင်းလုဒ် မအောင်မြင်ပါ။ အင်တာနက်ကို စစ်ပြီး ပြန်စမ်းပါ။");
                        }
                    }
                });
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void verifyApk(File f, AppUpdatePolicy u) throws Exception {
        PackageManager pm = host.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo apk = pm.getPackageArchiveInfo(f.getAbsolutePath(), flags), installed =
                pm.getPackageInfo(host.getPackageName(), flags);
        // The installed version is read again here, so an APK that is no longer newer than the
        // installed app is rejected even if the feed said otherwise.
        if (apk == null || !"mm.futurecode.myanmarkyar".equals(apk.packageName)
                || (Build.VERSION.SDK_INT >= 28 ? apk.getLongVersionCode()
                : apk.versionCode) != u.versionCode
                || !u.versionName.equals(apk.versionName) || !u.newerThan(installedCode())
                || apk.applicationInfo == null
                || apk.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new SecurityException("Invalid APK identity");
        }
        // Both the downloaded APK and the installed app must carry exactly the expected signer
        Signature[] as = Build.VERSION.SDK_INT >= 28 && apk.signingInfo != null
                ? apk.signingInfo.getApkContentsSigners() : apk.signatures, is =
                Build.VERSION.SDK_INT >= 28 && installed.signingInfo != null
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Each side needs exactly one signer; a multi-signer set fails even if one signer matches
        // SIGNER.
        if (as == null || is == null || as.length != 1 || is.length != 1
                || !SIGNER.equals(AppUpdatePolicy.digest(as[0].toByteArray()))
                || !SIGNER.equals(AppUpdatePolicy.digest(is[0].toByteArray()))) {
            throw new SecurityException("Invalid APK signer");
        }
    }

    private void showInstall() {
        if (closed || verified == null) return;
        // Polls every second while paused, then every 10 s while a match or another dialog blocks
        // the prompt.
        if (!resumed) {
            ui.postDelayed(this::showInstall, 1000);
            return;
        }
        // Returns without rescheduling while one of this class's dialogs is showing.
        if (dialog != null) return;
        String active = "(typeof Game!=='undefined'&&!Game.result&&(Game.mode==='online'||(typeof App!=='undefined'&&App.page==='game')))||(typeof Net!=='undefined'&&Net.queued)";
        web.evaluateJavascript(active, r -> {
            if (closed) return;
            if (!resumed || otherDialog.getAsBoolean() || "true".equals(r)) {
                ui.postDelayed(this::showInstall, 10_000);
            } else {
                showInstallDialog();
            }
        });
    }

    private void showInstallDialog() {
        // Checked again because a dialog may have appeared during the JavaScript check.
        if (closed || dialog != null) return;
        dialog = new AlertDialog.Builder(host).setTitle("Update အဆင်သင့်ဖြစ်ပါပြီ")
                .setMessage("Install ကို နှိပ်ပြီး Android ပြသသော အတည်ပြုခလုတ်ကို ဆက်နှိပ်ပေးပါ။")
                .setPositiveButton("Install", (d, w) -> {
                    dialog = null;
                    install();
                }).setNegativeButton("နောက်မှ", null).create();
        dialog.setOnDismissListener(d -> {
            if (dialog == d) dialog = null;
        });
        dialog.show();
    }

    private void install() {
        if (verified == null || closed) return;
        // Without install permission, this branch asks the user to enable it and returns; the
        // install only proceeds later, through activityResult or another tap.
        if (!host.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(host).setTitle("Update Install ခွင့်ပြုရန်")
                    .setMessage("ဒီ app အတွက် Allow from this source ကို ဖွင့်ပြီး Back နှိပ်ပါ။ ထို့နောက် Update Install ဆက်လုပ်နိုင်ပါသည်။")
                    .setPositiveButton("Settings ဖွင့်မည်", (d, w) -> {
                        dialog = null;
                        try {
                            // Set before the settings screen opens, so resume on return skips
                            // offers and checks until activityResult clears it.
                            waitingPermission = true;
                            host.startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + host.getPackageName())), INSTALL_PERMISSION);
                        } catch (Exception e) {
                            waitingPermission = false;
                            toast("ဖုန်း Settings ထဲမှာ ဒီ app ၏ Install unknown apps ကို ခွင့်ပြုပေးပါ။");
                        }
                    }).setNegativeButton("နောက်မှ", null).create();
            dialog.setOnDismissListener(d -> {
                if (dialog == d) dialog = null;
            });
            dialog.show();
            return;
        }
        io.execute(() -> {
            try {
                // Re-check the stored APK before handing it to the installer
                File f = UpdateApkProvider.apkFile(host);
                MessageDigest s = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(f)) {
                    byte[] b = new byte[32 * 1024];
                    for (int n; (n = in.read(b)) != -1; ) s.update(b, 0, n);
                }
                // The file must still match the verified length and hash, and pass the identity
                // and signer checks again, so a file changed after download is rejected.
                if (f.length() != verified.size
                        || !verified.sha256.equals(AppUpdatePolicy.hex(s.digest()))) {
                    throw new SecurityException();
                }
                verifyApk(f, verified);
                ui.post(() -> {
                    // If the activity is not in the foreground, this returns without opening the
                    // installer, and nothing here posts it again.
                    if (closed || !resumed) return;
                    try {
                        // The read-permission flag plus ClipData let the installer read this
                        // content URI without file access.
                        Uri uri = Uri.parse("content://" + host.getPackageName()
                                + ".updates/verified-update.apk");
                        Intent install = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        install.setClipData(ClipData.newRawUri("APK update", uri));
                        host.startActivity(install);
                    } catch (Exception noInstaller) {
                        toast("Android APK Installer ကို ဖွင့်မရပါ။");
                    }
                });
            } catch (Exception e) {
                // verified stays set after a failure; the message asks the user to download again.
                ui.post(() -> toast("Update ဖိုင်ကို စစ်ဆေးမရပါ။ ပြန်ဒေါင်းလုဒ်လုပ်ပါ။"));
            }
        });
    }

    public boolean activityResult(int request) {
        // Returns false for other request codes, so the host can handle them itself.
        if (request != INSTALL_PERMISSION) return false;
        waitingPermission = false;
        // The result code is ignored; after 250 ms the method asks the package manager again
        // whether installs are allowed, and installs only if they are.
        ui.postDelayed(() -> {
            if (closed) return;
            if (host.getPackageManager().canRequestPackageInstalls()) install();
            else toast("Install ခွင့် မရသေးပါ။ Update လုပ်ရန်ကို ပြန်နှိပ်နိုင်ပါသည်။");
        }, 250);
        return true;
    }
}
