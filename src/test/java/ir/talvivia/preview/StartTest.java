/*
 * Checks the first launch with no server reachable: the WebView loads START, and the request is
 * answered from the packaged bundle as UTF-8 HTML. It also checks that the packaged listing, read
 * with WebBundle.parse, names the start page and gives each asset under web/ its true hash and
 * byte size.
 */
package ir.talvivia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void launcherLoadsStartFromThePackagedBundleWhenOffline() throws Exception {
        start();
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = client().shouldInterceptRequest(web,
                request("GET", START, Map.of()));
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
    }

    @Test
    public void packagedListingMatchesThePackagedFiles() throws Exception {
        WebBundle.Listing listing;
        try (InputStream in = assets().open(WebBundle.LIST)) {
            listing = WebBundle.parse(in);
        }
        assertTrue(listing.hash.containsKey("sport-finder-fa_v7.html"));
        for (Map.Entry<String, String> entry : listing.hash.entrySet()) {
            byte[] body;
            try (InputStream in = assets().open("web/" + entry.getKey())) {
                body = in.readAllBytes();
            }
            assertEquals(entry.getValue(), WebBundle.sha256(new ByteArrayInputStream(body), true));
            // A packaged file whose bytes change without a matching change to its listing line
            // fails here.
            assertEquals((long) listing.size.get(entry.getKey()), body.length);
        }
    }

    private static AssetManager assets() {
        return RuntimeEnvironment.getApplication().getAssets();
    }
}
