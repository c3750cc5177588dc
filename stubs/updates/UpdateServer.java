/*
 * Stand-in for the update server https://updates.example, which can't be had here. It is an HTTPS
 * server on 127.0.0.1:443 that serves the files of one folder by their path, such as the feed
 * /app-update.json and the APKs that the feed names, and answers 404 to anything else. Its TLS
 * key is made at build time by keytool (pom.xml) and reaches it as the JVM's default key store
 * (javax.net.ssl.keyStore); the same file is the trust store of the app's side, and the hosts
 * file named by jdk.net.hosts.file points updates.example at this machine. Binding port 443 needs
 * root, which the build machines have.
 */
package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;
    /**
     * The paths served with 200, in order, so a caller can tell which files were fetched.
     */
    public final List<String> served = new CopyOnWriteArrayList<>();

    public UpdateServer(Path folder) throws Exception {
        Path base = folder.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            // A path that climbs out of the folder, or names no file in it, gets the 404.
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(base) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (body != null) served.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
