package standin.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers on the internet (its web hosts, the push server, the cloud
 * storage, the CA's OCSP responder): one loopback server, HTTPS on port 443 and plain HTTP on
 * port 80. A request goes by its Host header and path to the handler registered with the longest
 * matching path prefix, else to the file {@code <root>/<host><path>}, else 404. Certificates come
 * from the stand-in CA: one covers every host given to {@link #start}, and {@link #certify} gives
 * a host its own.
 */
public class StandInServer {

    public final StandInCa ca;
    private final File root;
    private final Map<String, Map<String, HttpHandler>> handlers = new ConcurrentHashMap<>();
    private final Map<String, HttpServer> own = new ConcurrentHashMap<>();

    public StandInServer(StandInCa ca, File root) {
        this.ca = ca;
        this.root = root;
    }

    /** Serves the given hosts on 127.0.0.1 with one certificate, and the CA's responder at its URL. */
    public void start(String... hosts) throws IOException, GeneralSecurityException {
        handle(URI.create(ca.ocspUrl).getHost(), "/", ca);
        launch(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        launch(https(InetAddress.getByName("127.0.0.1"), ca.issue(hosts)));
    }

    /** Lets the handler answer the host's requests whose path starts with the given one. */
    public void handle(String host, String path, HttpHandler handler) {
        handlers.computeIfAbsent(host, h -> new ConcurrentHashMap<>()).put(path, handler);
    }

    /**
     * Gives the host a certificate of its own from the CA, served on the host's own loopback
     * address (the hosts file maps it to one such as 127.0.0.2), and returns it.
     */
    public X509Certificate certify(String host) throws IOException, GeneralSecurityException {
        KeyStore.PrivateKeyEntry entry = ca.issue(host);
        HttpServer old = own.remove(host);
        if (old != null) {
            old.stop(0);
        }
        own.put(host, launch(https(InetAddress.getByName(host), entry)));
        return (X509Certificate) entry.getCertificate();
    }

    private HttpsServer https(InetAddress address, KeyStore.PrivateKeyEntry entry)
            throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        char[] password = "stand-in".toCharArray();
        store.setEntry("server", entry, new KeyStore.PasswordProtection(password));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    private HttpServer launch(HttpServer server) {
        server.createContext("/", this::route);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void route(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String prefix = null;
        for (String p : handlers.getOrDefault(host, Map.of()).keySet()) {
            if (path.startsWith(p) && (prefix == null || p.length() > prefix.length())) {
                prefix = p;
            }
        }
        if (prefix != null) {
            handlers.get(host).get(prefix).handle(exchange);
            return;
        }
        File file = new File(new File(root, host), path);
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "text/html");
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
