/*
 * Hands the verified update APK to the system installer. AppUpdater keeps the APK in a folder of
 * its own in the app's private storage and opens the installer on
 * content://mm.futurecode.myanmarkyar.updates/verified-update.apk with a read grant; this provider
 * serves that one file, read-only, and nothing else. The manifest declares it unexported.
 */
package mm.futurecode.myanmarkyar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    private static final String PATH = "/verified-update.apk";

    /**
     * download.part is written beside this file and renamed onto it once every check passes.
     */
    public static File apkFile(Context context) {
        return new File(new File(context.getFilesDir(), "updates"), PATH.substring(1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return PATH.equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    /**
     * Any other path, and any mode that could write, is refused.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!PATH.equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
