// Stand-in for the app's own server, media-host.example, which cannot be had here. It serves a
// folder (stubs/media-host: version-info, sample clips, an about page) on 127.0.0.1, port 80 over
// HTTP and port 443 over HTTPS with the self-signed certificate in stubs/media-host.p12, and
// records each notify-subscribe.php registration. A path without an extension is served from the
// file of that name with one (/samples/1 from samples/1.mp4). stubs/hosts points the name here.
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MediaHost {

    /** user_hash to token, in the order they registered. */
    public final Map<String, String> subscriptions = new LinkedHashMap<>();
    private final Path root;
    private HttpServer http;
    private HttpsServer https;

    public MediaHost(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public MediaHost() {
        this(Paths.get("stubs/media-host"));
    }

    public MediaHost start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/media-host.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/application/notify-subscribe.php")) {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String userHash = query.get("user_hash");
            String token = query.get("token");
            if (userHash == null || token == null) {
                send(exchange, 400, "text/plain", "user_hash and token are required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (subscriptions) {
                subscriptions.put(userHash, token);
            }
            System.out.println("media-host.example: subscribed user_hash=" + userHash + " token=" + token);
            send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            return;
        }

        Path file = find(root.resolve(path.substring(1)).normalize());
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String name = file.getFileName().toString();
            String type = name.endsWith(".mp4") ? "video/mp4"
                    : name.endsWith(".json") ? "application/json" : "text/html";
            send(exchange, 200, type, Files.readAllBytes(file));
        }
    }

    /** The file itself, or else the one beside it with the same name and an extension. */
    private Path find(Path file) throws IOException {
        if (!file.getParent().startsWith(root) || !Files.isDirectory(file.getParent())) {
            return null;
        }
        if (Files.isRegularFile(file)) {
            return file;
        }
        try (DirectoryStream<Path> siblings = Files.newDirectoryStream(file.getParent(), file.getFileName() + ".*")) {
            for (Path sibling : siblings) {
                return sibling;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
