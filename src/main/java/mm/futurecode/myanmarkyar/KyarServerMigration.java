/*
 * Decides, on every launch, which stored server value MainActivity keeps. Only a value that names
 * an https server origin survives, rewritten to the bare origin that MainActivity.serverOrigin
 * gives; anything else is dropped, so the app starts with no server.
 */
package mm.futurecode.myanmarkyar;

public final class KyarServerMigration {
    private KyarServerMigration() {
    }

    /**
     * Example: "https://Kyar.Example/" gives "https://kyar.example", while "http://kyar.example"
     * and "" give "".
     */
    public static String select(String stored) {
        String origin = MainActivity.serverOrigin(stored);
        return origin == null ? "" : origin;
    }
}
