package ir.talvivia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;

public class UpdateTest extends AppTest {
    @Test
    public void offlineStartOffersTheBundleDownloadedHalfAnHourLater() throws Exception {
        start();
        ViewGroup content = (ViewGroup) web.getParent();
        try (BundleServer server = BundleServer.https()) {
            server.publish("2", 1, Map.of("sport-finder-fa_v7.html", "<p>2</p>"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
            controller.pause().resume();
            settle();
        }
        ViewGroup banner = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        banner.getChildAt(2).performClick();
        assertEquals(1, content.getChildCount());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        WebResourceResponse page = client().shouldInterceptRequest(web,
                request("GET", START, Map.of()));
        assertEquals("<p>2</p>", new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void startGoesToTheServerWhenItAnswers() throws Exception {
        try (BundleServer server = BundleServer.https()) {
            server.publish("1", 1, Map.of());
            start();
        }
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        assertNull(client().shouldInterceptRequest(web, request("GET", START, Map.of())));
    }
}
