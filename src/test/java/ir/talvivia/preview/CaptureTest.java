/*
 * Checks how the page's file input is answered. With capture and CAMERA held, a camera intent
 * writes into CaptureProvider's PHOTO, and that URI goes back to the page. A cancelled capture
 * hands back null, a denied permission falls back to the content picker, and without capture the
 * picker's result is passed through. chosen starts as a non-null array, so a null hand-back shows.
 */
package ir.talvivia.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class CaptureTest extends AppTest {
    private Uri[] chosen = {Uri.EMPTY};

    /** The page's file input, with or without capture. */
    private static WebChromeClient.FileChooserParams input(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
    }

    private ShadowActivity.IntentForResult capture() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The lambda plays the page's callback, so whatever the activity hands back lands in
        // chosen.
        chrome().onShowFileChooser(web, uris -> chosen = uris, input(true));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void cameraPhotoReachesThePage() throws Exception {
        ShadowActivity.IntentForResult started = capture();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The camera is told to write through EXTRA_OUTPUT, so the photo arrives through the
        // provider rather than in the result intent.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(CaptureProvider.PHOTO, output);
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // The result intent is null because a camera app may return no data when EXTRA_OUTPUT is
        // set. The activity therefore has to hand back PHOTO on its own.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{CaptureProvider.PHOTO}, chosen);
        try (InputStream in = activity.getContentResolver().openInputStream(chosen[0])) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void cancelledCaptureHandsNothing() throws Exception {
        ShadowActivity.IntentForResult started = capture();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Cancelling calls the callback with null, which replaces the starting array.
        assertNull(chosen);
    }

    @Test
    public void deniedCameraFallsBackToThePicker() throws Exception {
        start();
        chrome().onShowFileChooser(web, uris -> chosen = uris, input(true));
        // Without CAMERA granted, opening the chooser asks for it first. The request code is read
        // back so the test can answer as the system would.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_GET_CONTENT,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** Reads the picker's result as the WebView provider does; Robolectric has no provider. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        /**
         * Only the single-item case is modelled: RESULT_OK gives the intent's data URI, and
         * anything else gives null.
         */
        @Implementation
        protected static Uri[] parseResult(int result, Intent data) {
            return result == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ChooserResult.class)
    public void pickerResultReachesThePage() throws Exception {
        start();
        chrome().onShowFileChooser(web, uris -> chosen = uris, input(false));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen);
    }
}
