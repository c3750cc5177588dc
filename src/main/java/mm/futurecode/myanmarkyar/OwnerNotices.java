/*
 * Tells the player through a system notification that someone is waiting for them, when the
 * stored server's page sends the bridge action waitingNotice. A tap on the notice opens the app.
 * On Android 13 and later the notice needs POST_NOTIFICATIONS: the name is kept while that
 * permission is asked for under request code 472, and the activity hands the answer back through
 * onPermissionResult. The host must call onResume and close from its lifecycle.
 */
package mm.futurecode.myanmarkyar;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public final class OwnerNotices {
    static final int PERMISSION_REQUEST = 472;
    private static final String CHANNEL = "waiting";
    private static final int NOTICE = 1;
    /**
     * The name that waits for the permission answer. showWaiting is static, so the name is kept
     * here rather than in an instance.
     */
    private static String pendingName;
    private final Activity host;

    public OwnerNotices(Activity host) {
        this.host = host;
    }

    public static void showWaiting(Activity activity, String name) {
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // While a request is open, Android answers another one at once as denied, which would
            // drop the name; the open request posts the newest name instead.
            boolean asking = pendingName != null;
            pendingName = name;
            if (!asking) activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
            return;
        }
        post(activity, name);
    }

    private static void post(Activity activity, String name) {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "ပွဲစောင့်နေသူ",
                NotificationManager.IMPORTANCE_HIGH));
        // The tap brings the running activity forward instead of starting a second one.
        PendingIntent open = PendingIntent.getActivity(activity, 0,
                new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        nm.notify(NOTICE, new Notification.Builder(activity, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("မြန်မာ ကျားကွက်")
                .setContentText(name + " စောင့်နေပါသည်")
                .setContentIntent(open).setAutoCancel(true).build());
    }

    /**
     * A denied permission drops the kept name, so a later grant does not post an old notice.
     */
    public void onPermissionResult(boolean granted) {
        String name = pendingName;
        pendingName = null;
        if (granted && name != null) post(host, name);
    }

    /**
     * The player is back in the app, so the waiting notice has done its work.
     */
    public void onResume() {
        host.getSystemService(NotificationManager.class).cancel(NOTICE);
    }

    public void close() {
        pendingName = null;
        host.getSystemService(NotificationManager.class).cancel(NOTICE);
    }
}
