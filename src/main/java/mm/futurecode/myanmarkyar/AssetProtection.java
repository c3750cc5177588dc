/*
 * Opens the app's bundled assets for MainActivity, both the pages it serves under the virtual
 * offline origin and android-config.json. The assets are stored as plain files, so each one is
 * handed back as it is stored, with nothing decoded.
 */
package mm.futurecode.myanmarkyar;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public final class AssetProtection {
    private AssetProtection() {
    }

    /**
     * Throws IOException for an asset that is not shipped; the offline origin answers that with
     * its 404.
     */
    public static InputStream open(AssetManager assets, String name) throws IOException {
        return assets.open(name);
    }
}
