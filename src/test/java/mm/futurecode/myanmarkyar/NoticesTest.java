/*
 * Drives OwnerNotices through MainActivity's bridge and permission callback. A waitingNotice is
 * held while POST_NOTIFICATIONS is asked for, posted on a grant, dropped on a denial, and cleared
 * when the activity resumes. The last test checks that only a page from the stored server can post
 * one.
 */
package mm.futurecode.myanmarkyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NoticesTest extends AppTestBase {
    static final String WAITING = "{\"action\":\"waitingNotice\",\"name\":\"Ko Aung\"}";

    ShadowNotificationManager notices() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void permissionIsAskedThenTheNoticePostsAndResumeClearsIt() {
        start(SERVER, true);
        finishLoad();
        send(WAITING);
        // The page sends it again while Android's permission prompt is still open.
        send(WAITING);
        // Nothing is posted yet: the name is held until the permission answer arrives, and the
        // request was made under OwnerNotices' own request code.
        assertEquals(0, notices().size());
        assertEquals(OwnerNotices.PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The user grants it: Android records the grant, then answers the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The activity must pass this request code on to OwnerNotices, which posts the held name
        // at once because the grant is already recorded.
        activity.onRequestPermissionsResult(OwnerNotices.PERMISSION_REQUEST, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Notification n = notices().getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Ko Aung"));
        // The content intent targets MainActivity, so a tap on the notice reopens the app.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Pausing and resuming reaches OwnerNotices.onResume, which cancels the notice, so none is
        // left.
        controller.pause().resume();
        assertEquals(0, notices().size());
    }

    @Test
    public void aDeniedPermissionDropsTheNotice() {
        start(SERVER, true);
        finishLoad();
        send(WAITING);
        // The denial clears the held name, so the grant that follows finds nothing to post.
        activity.onRequestPermissionsResult(OwnerNotices.PERMISSION_REQUEST, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(OwnerNotices.PERMISSION_REQUEST, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, notices().size());
    }

    @Test
    public void onlyTheServersPagesPostANotice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With no usable network the launch loads the offline origin. The first message therefore
        // comes from a bundled page and is ignored, even though the permission is already granted.
        start(SERVER, false);
        finishLoad();
        send(WAITING);
        assertEquals(0, notices().size());
        // Loading the server's root by hand means the next finished load hands a port to a page
        // from the server.
        web().loadUrl(SERVER + "/");
        finishLoad();
        send(WAITING);
        assertEquals(1, notices().size());
    }
}
