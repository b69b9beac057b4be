package ir.talvivia.preview;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Serves bundle files by path on this machine, query strings ignored, as the update server does. */
final class BundleServer implements AutoCloseable {
    final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    private BundleServer(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** Plain http on a free loopback port, which WebBundle allows for 127.0.0.1. */
    static BundleServer http() throws IOException {
        return new BundleServer(HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    /** https://app.example/, which the test JVM resolves to this machine and trusts. */
    static BundleServer https() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/app-example.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new BundleServer(server);
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves the given pages and a listing of them under the version. */
    void publish(String version, long minApp, Map<String, String> pages) throws IOException {
        pages.forEach((path, body) -> files.put(path, body.getBytes(StandardCharsets.UTF_8)));
        files.put(WebBundle.LIST, listing(version, minApp, pages).getBytes(StandardCharsets.UTF_8));
    }

    static String listing(String version, long minApp, Map<String, String> pages)
            throws IOException {
        StringBuilder text = new StringBuilder("#cava-bundle v=" + version + " minApp=" + minApp + "\n");
        for (Map.Entry<String, String> page : new TreeMap<>(pages).entrySet()) {
            byte[] body = page.getValue().getBytes(StandardCharsets.UTF_8);
            text.append(WebBundle.sha256(new ByteArrayInputStream(body), true)).append(' ')
                    .append(body.length).append(' ').append(page.getKey()).append('\n');
        }
        return text.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
