/*
 * One release from the update feed, as AppUpdater's parse builds it. The constructor refuses a
 * release for another package and an APK path that could leave the update server, so url()
 * always names a file on that server. The size and SHA-256 are checked by AppUpdater while it
 * downloads; hex and digest are the helpers it compares them with.
 */
package mm.futurecode.myanmarkyar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AppUpdatePolicy {
    /**
     * The origin of AppUpdater's feed; every APK is fetched from it.
     */
    private static final String SERVER = "https://updates.example";
    public final long versionCode, size;
    public final String versionName, sha256, notes;
    private final String apkPath;

    public AppUpdatePolicy(String packageName, long versionCode, String versionName, String apkPath,
                           String sha256, long size, String notes) {
        if (!"mm.futurecode.myanmarkyar".equals(packageName)) throw new SecurityException("Wrong package");
        // "//host/x" would make url() name another host, so exactly one leading slash is allowed.
        if (!apkPath.startsWith("/") || apkPath.startsWith("//")) throw new SecurityException("Invalid APK path");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkPath = apkPath;
        this.sha256 = sha256;
        this.size = size;
        this.notes = notes;
    }

    /**
     * Only a higher versionCode counts; the same code with another versionName is not newer.
     */
    public boolean newerThan(long installed) {
        return versionCode > installed;
    }

    public String url() {
        return SERVER + apkPath;
    }

    /**
     * Lower-case hex, two digits a byte, as the feed writes sha256 and AppUpdater writes SIGNER.
     */
    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    public static String digest(byte[] bytes) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
