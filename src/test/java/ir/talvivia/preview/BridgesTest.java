/*
 * Exercises the bridges MainActivity builds between the page and Android: requests answered from
 * bundle files, navigation and popup rules, printing, blob export, camera permission and
 * full-screen video. Each test starts the app, calls the WebView's clients or the activity as the
 * platform would, and reads results back through shadows. The answer field records how a fake
 * PermissionRequest was settled. RecordingPrintManager is installed only for the print test.
 */
package ir.talvivia.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BridgesTest extends AppTest {
    /**
     * Set by the PermissionRequest that camera() builds. It stays null while a request is still
     * waiting for an answer.
     */
    private String answer;

    /**
     * A null result means the client leaves the request to the network.
     */
    private WebResourceResponse get(String method, String url, Map<String, String> headers) {
        return client().shouldInterceptRequest(web, request(method, url, headers));
    }

    @Test
    public void bundleServesMediaRangesAndLeavesTheRestToTheNetwork() throws Exception {
        // The byte at each index equals the index, so a range is easy to check: bytes 10 to 19
        // hold the values 10 to 19.
        byte[] clip = new byte[100];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) i;
        }
        String hash = WebBundle.sha256(new ByteArrayInputStream(clip), false);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "web");
        // The bundle is laid down before start(). The object file is named by its hash, and
        // active.txt lists hash, size 100 and path clip.mp4 under the version header.
        new File(dir, "objects").mkdirs();
        Files.write(new File(dir, "objects/" + hash).toPath(), clip);
        Files.write(new File(dir, "active.txt").toPath(),
                ("#cava-bundle v=2 minApp=1\n" + hash + " 100 clip.mp4\n").getBytes());
        start();
        String url = "https://app.example/clip.mp4";
        // The range bytes=10-19 is inclusive, so ten bytes come back with status 206 and a
        // Content-Range that names the total of 100.
        WebResourceResponse part = get("GET", url, Map.of("Range", "bytes=10-19"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 10-19/100", part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(clip, 10, 20), part.getData().readAllBytes());
        // Without a Range header the whole object comes back with status 200, typed from its .mp4
        // path.
        WebResourceResponse whole = get("GET", url, Map.of());
        assertEquals(200, whole.getStatusCode());
        assertEquals("video/mp4", whole.getMimeType());
        assertArrayEquals(clip, whole.getData().readAllBytes());
        // Each of these three cases returns null and goes to the network: a path not in the
        // listing, another host, and a method other than GET.
        assertNull(get("GET", "https://app.example/missing.html", Map.of()));
        assertNull(get("GET", "https://other.example/sport-finder-fa_v7.html", Map.of()));
        assertNull(get("POST", START, Map.of()));
    }

    @Test
    public void navigationStaysOnHttpsAndGesturePopupsOpenAnotherApp() throws Exception {
        start();
        // Returning true blocks the plain-http address, while the https start page loads inside
        // the WebView.
        assertTrue(client().shouldOverrideUrlLoading(web, request("GET", "http://app.example/", null)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("GET", START, null)));
        // A window request without a user gesture is refused. With a gesture, the transport
        // receives a new WebView whose client turns its navigation into an ACTION_VIEW intent.
        assertFalse(chrome().onCreateWindow(web, false, false, null));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome().onCreateWindow(web, false, true, message));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup,
                request("GET", "https://example.org/", null));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
        // When the WebView has history, back is expected to call goBack exactly once.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    /** Records print jobs, which Robolectric's print service does not. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can read the name after print() has returned.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes a) {
            job = name;
            // Returning null is enough because the print test checks only the job name.
            return null;
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printStartsAPrintJob() throws Exception {
        start();
        assertTrue(prompt("cava:print", ""));
        // The expected job name is the same string ReminderTest expects as the notification title.
        assertEquals("کاوا", RecordingPrintManager.job);
    }

    @Test
    public void exportWritesTheBlobToTheChosenDocument() throws Exception {
        start();
        String blob = "blob:https://app.example/1";
        // The listener is expected to inject script that fetches the blob inside the page. The
        // page then sends the bytes back through the cava:export prompt as JSON with a name and
        // Base64 data.
        shadowOf(web).getDownloadListener().onDownloadStart(blob, "",
                "attachment; filename=reminders.json", "application/json", 10L);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript()
                .contains("fetch(" + JSONObject.quote(blob) + ")"));
        byte[] data = "[{\"at\":1}]".getBytes(StandardCharsets.UTF_8);
        assertTrue(prompt("cava:export", new JSONObject().put("name", "reminders.json")
                .put("data", Base64.encodeToString(data, Base64.NO_WRAP)).toString()));
        // The export opens a create-document picker titled with the given name. The URI chosen
        // there, here a cache file, receives the decoded bytes.
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("reminders.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(activity.getCacheDir(), "chosen.json");
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(chosen)));
        assertArrayEquals(data, Files.readAllBytes(chosen.toPath()));
        // A value that is not JSON with name and data makes the export show a failure toast.
        prompt("cava:export", "reminders");
        assertEquals("ذخیره فایل انجام نشد.", ShadowToast.getTextOfLatestToast());
    }

    private PermissionRequest camera(String origin) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer = "grant"; }
            public void deny() { answer = "deny"; }
        };
    }

    @Test
    public void pageCameraFollowsTheCameraPermission() throws Exception {
        start();
        // A request from any origin other than the app's own is denied at once.
        chrome().onPermissionRequest(camera("https://other.example/"));
        assertEquals("deny", answer);
        answer = null;
        chrome().onPermissionRequest(camera("https://app.example/"));
        // For the app's own origin without CAMERA, the answer waits for the runtime permission
        // dialog. onRequestPermissionsResult then grants it.
        assertNull(answer);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", answer);
        answer = null;
        // Once CAMERA is held, the request is granted without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome().onPermissionRequest(camera("https://app.example/"));
        assertEquals("grant", answer);
    }

    @Test
    public void fullScreenVideoCoversThePageUntilBack() throws Exception {
        start();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The custom view is added as the last child over the page, and the WebView is hidden.
        // Back removes the view, calls the callback and shows the WebView again.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup content = (ViewGroup) web.getParent();
        assertSame(video, content.getChildAt(content.getChildCount() - 1));
        assertEquals(View.INVISIBLE, web.getVisibility());
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
