/*
 * Runs the app against a Python server started for each test, serving a folder that holds one
 * start page at a given version. One test starts offline, brings the server up, lets 31 minutes
 * pass and expects a resume to download version 2. It then expects a banner whose button reloads
 * the page onto the new bundle. The other test expects a start with the server answering to leave
 * START to the network.
 */
package ir.talvivia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The app against stubs/update_server.py, which the test JVM reaches as https://app.example/. */
public class UpdateTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the update server's stand-in on a folder holding the given page. */
    private Process serve(String version, String page) throws Exception {
        File web = folder.newFolder();
        Files.writeString(new File(web, "sport-finder-fa_v7.html").toPath(), page);
        Process server = new ProcessBuilder("python3", "stubs/update_server.py", "target/stub",
                web.getPath(), version).redirectErrorStream(true).start();
        // Reading one line blocks until the server prints its first output, which the test takes
        // as the signal that it is ready.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return server;
    }

    @Test
    public void offlineStartOffersTheBundleDownloadedHalfAnHourLater() throws Exception {
        start();
        ViewGroup content = (ViewGroup) web.getParent();
        Process server = serve("2", "<p>2</p>");
        try {
            // 31 minutes is past the half-hour wait after which a resume is expected to try
            // another update round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
            controller.pause().resume();
            settle();
        } finally {
            server.destroy();
            server.waitFor();
        }
        ViewGroup banner = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // The banner is the content view's last child, and its third child is taken as the button
        // that switches to the new bundle.
        banner.getChildAt(2).performClick();
        assertEquals(1, content.getChildCount());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        WebResourceResponse page = client().shouldInterceptRequest(web,
                request("GET", START, Map.of()));
        assertEquals("<p>2</p>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void startGoesToTheServerWhenItAnswers() throws Exception {
        Process server = serve("1", "<p>1</p>");
        try {
            start();
        } finally {
            server.destroy();
            server.waitFor();
        }
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        // With the server answering, the start page is not intercepted and goes to the network.
        assertNull(client().shouldInterceptRequest(web, request("GET", START, Map.of())));
    }
}
