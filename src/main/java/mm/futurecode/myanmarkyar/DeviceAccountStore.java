/*
 * Keeps the server logins that a page asks MainActivity to save, so that the player can see a
 * password again after the device credential check. Passwords stay on the device in the app's
 * private storage, one entry for each server origin, username and clientId together.
 */
package mm.futurecode.myanmarkyar;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

public final class DeviceAccountStore {
    /**
     * MODE_PRIVATE, so no other app can read the file.
     */
    private final SharedPreferences prefs;

    public DeviceAccountStore(Context context) {
        prefs = context.getSharedPreferences("kyar-accounts", Context.MODE_PRIVATE);
    }

    /**
     * The three parts are written as one JSON array, so "a" + "b:c" and "a:b" + "c" stay two
     * entries.
     */
    private static String key(String origin, String username, String clientId) {
        return new JSONArray().put(origin).put(username).put(clientId).toString();
    }

    public void save(String origin, String username, String password, String clientId) {
        prefs.edit().putString(key(origin, username, clientId), password).apply();
    }

    public boolean has(String origin, String username, String clientId) {
        return prefs.contains(key(origin, username, clientId));
    }

    /**
     * Throws for an account that was never saved; MainActivity turns that into its toast.
     */
    public String password(String origin, String username, String clientId) {
        String password = prefs.getString(key(origin, username, clientId), null);
        if (password == null) throw new IllegalStateException("No saved password");
        return password;
    }
}
