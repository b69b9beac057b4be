package ir.talvivia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> inside = Map.of("index.html", "<p>1</p>", "app.js", "1;");

    private WebBundle bundle() throws IOException {
        String listing = BundleServer.listing("1", 0, inside);
        return new WebBundle(folder.getRoot(), name -> new ByteArrayInputStream(
                (WebBundle.LIST.equals(name) ? listing : inside.get(name))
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
        try (BundleServer server = BundleServer.http()) {
            server.publish("2", 1, Map.of("index.html", "<p>2</p>", "app.js", "1;"));
            assertEquals("2", bundle.update(server.base()));
        }
        assertTrue(new File(folder.getRoot(), "active.txt").isFile());
        assertTrue(bundle.pending());
        assertNull(bundle.find("index.html").file);
        assertTrue(bundle.activate());
        assertEquals("<p>2</p>", read(bundle.find("index.html")));
        assertEquals("app.js", bundle.find("app.js").packaged);
        assertEquals("2", bundle().activeVersion());
        assertEquals("<p>2</p>", read(bundle().find("index.html")));
    }

    @Test
    public void roundIsRefusedForABadBodyOrANewerApp() throws Exception {
        WebBundle bundle = bundle();
        try (BundleServer server = BundleServer.http()) {
            server.publish("2", 1, Map.of("index.html", "<p>2</p>"));
            server.files.put("index.html", "<p>forged</p>".getBytes(StandardCharsets.UTF_8));
            assertNull(bundle.update(server.base()));
            server.publish("3", 2, Map.of("index.html", "<p>3</p>"));
            assertNull(bundle.update(server.base()));
        }
        assertFalse(new File(folder.getRoot(), "active.txt").exists());
        assertFalse(bundle.pending());
        assertEquals("1", bundle.activeVersion());
    }
}
