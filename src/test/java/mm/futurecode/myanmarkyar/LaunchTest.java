/*
 * Checks what a launch loads. The bundled pages at the offline origin load when no server is
 * stored, when the network is not usable and when the server is plain http. Otherwise the server's
 * root loads and the stored value is rewritten to its bare origin. The last test pins down how the
 * offline origin answers requests.
 */
package mm.futurecode.myanmarkyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void noServerLoadsBundledPagesOffline() {
        start(null, true);
        assertEquals(OFFLINE, loaded());
        finishLoad();
        assertTrue(bar(0).getText().toString().startsWith("Offline"));
        assertEquals("Offline", bar(1).getText());
        assertEquals("Online", bar(2).getText());
    }

    @Test
    public void storedServerLoadsItsRootWhenNetworkIsUsable() {
        // Mixed case and a trailing slash are normalised: the WebView loads the root with one
        // slash, and the preference holds the bare origin.
        start("https://Kyar.Example/", true);
        assertEquals(SERVER + "/", loaded());
        assertEquals(SERVER, config().getString("server", null));
    }

    @Test
    public void storedServerWaitsForUsableNetwork() {
        start(SERVER, false);
        assertEquals(OFFLINE, loaded());
    }

    @Test
    public void plainHttpServerIsDropped() {
        start("http://kyar.example", true);
        // The dropped value is written back as the empty string rather than being removed.
        assertEquals("", config().getString("server", null));
        assertEquals(OFFLINE, loaded());
    }

    @Test
    public void bundledOriginServesAllowlistedAssetsOnly() throws Exception {
        start(null, false);
        WebResourceResponse home = request("GET", OFFLINE);
        assertEquals(200, home.getStatusCode());
        assertEquals("text/html", home.getMimeType());
        Map<String, String> h = home.getResponseHeaders();
        assertEquals("no-store", h.get("Cache-Control"));
        assertEquals("nosniff", h.get("X-Content-Type-Options"));
        // readAllBytes drains the stream once, and the bundled home page must hold the app's title
        // text.
        assertTrue(new String(home.getData().readAllBytes(), "UTF-8").contains("မြန်မာ ကျားကွက်"));
        assertEquals(200, request("GET", OFFLINE + "index.html").getStatusCode());
        // Allowlisted but not shipped, unknown, and not a GET.
        assertEquals(404, request("GET", OFFLINE + "books-library").getStatusCode());
        assertEquals(404, request("GET", OFFLINE + "secret.html").getStatusCode());
        assertEquals(404, request("POST", OFFLINE).getStatusCode());
        // A request outside the offline origin gets null, so the WebView fetches it itself.
        assertNull(request("GET", SERVER + "/"));
    }

    WebResourceResponse request(String method, String url) {
        return client().shouldInterceptRequest(web(), request(method, url, true));
    }
}
