/*
 * Runs WebBundle update rounds against a loopback HttpServer that answers from the served map,
 * using a WebBundle whose packaged files come from the inside map. publish() serves new files plus
 * a listing built the same way as the packaged one. update() returns the new version or null.
 * Downloaded files stay pending until activate(), and a fresh WebBundle on the same folder sees
 * what was activated.
 */
package ir.talvivia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Update rounds against a server on loopback, which WebBundle reaches over plain http. */
public class BundleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The packaged copy at version 1. Every call to bundle() builds from it.
     */
    private final Map<String, String> inside = Map.of("index.html", "<p>1</p>", "app.js", "1;");
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path without its leading slash is the key into served. An unknown key
            // gets a 404 with no body.
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String listing(String version, long minApp, Map<String, String> pages)
            throws IOException {
        // Each line holds the hash, byte length and path. The TreeMap sorts by path, so the same
        // pages always give the same text.
        StringBuilder text = new StringBuilder("#cava-bundle v=" + version + " minApp=" + minApp + "\n");
        for (Map.Entry<String, String> page : new TreeMap<>(pages).entrySet()) {
            byte[] body = page.getValue().getBytes(StandardCharsets.UTF_8);
            text.append(WebBundle.sha256(new ByteArrayInputStream(body), true)).append(' ')
                    .append(body.length).append(' ').append(page.getKey()).append('\n');
        }
        return text.toString();
    }

    private void publish(String version, long minApp, Map<String, String> pages) throws IOException {
        pages.forEach((path, body) -> served.put(path, body.getBytes(StandardCharsets.UTF_8)));
        served.put(WebBundle.LIST, listing(version, minApp, pages).getBytes(StandardCharsets.UTF_8));
    }

    private WebBundle bundle() throws IOException {
        // The last argument is the app number a listing's minApp must not exceed: minApp 1 is
        // accepted and minApp 2 is refused in the tests below.
        String packaged = listing("1", 0, inside);
        return new WebBundle(folder.getRoot(), name -> new ByteArrayInputStream(
                (WebBundle.LIST.equals(name) ? packaged : inside.get(name))
                        .getBytes(StandardCharsets.UTF_8)), 1);
    }

    private static String read(WebBundle.Source source) throws IOException {
        try (InputStream in = new FileInputStream(source.file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void roundDownloadsChangedFilesAndServesThemOnceActivated() throws Exception {
        WebBundle bundle = bundle();
        publish("2", 1, Map.of("index.html", "<p>2</p>", "app.js", "1;"));
        assertEquals("2", bundle.update(base));
        assertTrue(new File(folder.getRoot(), "active.txt").isFile());
        assertTrue(bundle.pending());
        // After update() and before activate(), the round is only pending, and index.html has no
        // downloaded file to serve yet.
        assertNull(bundle.find("index.html").file);
        assertTrue(bundle.activate());
        assertEquals("<p>2</p>", read(bundle.find("index.html")));
        assertEquals("app.js", bundle.find("app.js").packaged);
        // A new WebBundle on the same folder reads active.txt, so the activation survives a
        // restart.
        assertEquals("2", bundle().activeVersion());
        assertEquals("<p>2</p>", read(bundle().find("index.html")));
    }

    @Test
    public void roundIsRefusedForABadBodyOrANewerApp() throws Exception {
        WebBundle bundle = bundle();
        publish("2", 1, Map.of("index.html", "<p>2</p>"));
        // The served body no longer matches the hash in the listing, so the round returns null.
        served.put("index.html", "<p>forged</p>".getBytes(StandardCharsets.UTF_8));
        assertNull(bundle.update(base));
        publish("3", 2, Map.of("index.html", "<p>3</p>"));
        assertNull(bundle.update(base));
        // Neither refused round writes active.txt or leaves a pending update, and the version
        // stays at 1.
        assertFalse(new File(folder.getRoot(), "active.txt").exists());
        assertFalse(bundle.pending());
        assertEquals("1", bundle.activeVersion());
    }
}
