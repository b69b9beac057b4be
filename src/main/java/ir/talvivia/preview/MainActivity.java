/*
 * Shows a web app from a fixed https origin in one WebView, and serves it from a local WebBundle
 * whenever the server was not confirmed reachable before the first load. onCreate builds the
 * bundle and starts a background thread that probes the server and updates the bundle. The first
 * page load waits for that probe, or for a 3 s timeout that loads offline. While offline, GET
 * requests to the origin are answered from bundle files, with single byte-range support for media.
 * Locally served pages reach the activity through window.prompt messages, and request codes route
 * each started activity or permission result back to the field waiting for it.
 */
package ir.talvivia.preview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Every origin check compares against this host, and localPath maps its URL paths onto bundle
     * paths.
     */
    private static final String HOST = "app.example";
    private static final String START = "https://" + HOST + "/sport-finder-fa_v7.html";
    /**
     * Bundle path served when the origin root "/" is requested.
     */
    private static final String HOME = "sport-finder-fa_v7.html";
    /**
     * Thirty minutes, as 1,800,000 ms; onResume starts a new check once this much time has passed
     * since checkedAt.
     */
    private static final long RECHECK_MS = 30L * 60L * 1000L;
    /**
     * Longest wait for the reachability probe before the first page loads regardless, with online
     * still false.
     */
    private static final long WAIT_MS = 3000L;

    /**
     * Request codes shared by startActivityForResult and requestPermissions; the two result
     * callbacks branch on them, so the values must stay distinct.
     */
    private static final int PICK = 1;
    private static final int CAPTURE = 2;
    private static final int CAMERA = 3;
    private static final int SAVE = 4;
    private static final int CAPTURE_PERMISSION = 5;
    private static final int NOTIFY_PERMISSION = 6;
    /**
     * 8 MiB, or 8,388,608 bytes; checked in the page script before a blob is read and again after
     * the base64 is decoded.
     */
    private static final int MAX_EXPORT = 8 * 1024 * 1024;

    /**
     * The worker thread posts its results here, so the UI fields are only changed on the main
     * thread; the activity itself is used as the token for the first-load timers.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebBundle bundle;
    private WebView web;
    private FrameLayout content;
    private View waiting;
    private View banner;
    private View fullScreen;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    /**
     * Callback of the file chooser in progress; non-null blocks a second chooser until
     * finishPicker answers and clears it.
     */
    private ValueCallback<Uri[]> picker;
    /**
     * Chooser intent built when the chooser opens, kept so pickPhoto can fall back to it after the
     * camera permission dialog.
     */
    private Intent photoPicker;
    /**
     * Page camera request parked while the system camera permission dialog is open.
     */
    private PermissionRequest camera;
    /**
     * Decoded export held while the create-document screen is open; non-null refuses a second
     * export.
     */
    private byte[] export;
    private boolean checking;
    /**
     * Set once the first load has started or WebView state was restored; after that the timeout,
     * the waiting text and the probe result do nothing.
     */
    private boolean loaded;
    /**
     * Read in shouldInterceptRequest, which WebView calls off the main thread. It is only written
     * before the first load, so it keeps that value for the activity's life.
     */
    private volatile boolean online;
    /**
     * elapsedRealtime when the last check started, compared with RECHECK_MS in onResume.
     */
    private long checkedAt;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Stays 0 if the package lookup fails; passed on to WebBundle.
        long version = 0L;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            // The opener maps a bundle path to an asset: WebBundle.LIST opens from the assets
            // root, and any other path opens under "web/", so "app.js" opens "web/app.js".
            bundle = new WebBundle(new File(getFilesDir(), "web"), path ->
                    getAssets().open(WebBundle.LIST.equals(path) ? path : "web/" + path),
                    version);
        } catch (IOException e) {
            // Without packaged files nothing can be shown offline, so the launch fails here.
            throw new IllegalStateException("Missing packaged web files", e);
        }
        // Started before the WebView exists; this is fine because its results are posted to the
        // main handler and so run only after onCreate returns.
        checkForUpdate();

        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        View root = getWindow().getDecorView();
        int mode = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mode |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        root.setSystemUiVisibility(mode);

        content = new FrameLayout(this);
        web = new WebView(this);
        content.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(content);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Needed so the page's window.open reaches onCreateWindow in Chrome.
        s.setSupportMultipleWindows(true);
        CookieManager.getInstance().setAcceptCookie(true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // A null result lets WebView fetch from the network.
                return packagedResponse(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning true cancels any navigation whose scheme is not https; nothing else
                // opens those links.
                return !"https".equalsIgnoreCase(uri.getScheme());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only pages found in the bundle get the print and notification shims.
                if (!localPage(url)) {
                    return;
                }
                // window.print is routed through a prompt that onJsPrompt handles.
                view.evaluateJavascript(
                        "window.print = () => { window.prompt('cava:print', ''); };", null);
                // Tells the page the bridge exists and whether notifications were allowed at
                // page-load time.
                view.evaluateJavascript(
                        "window.CavaNative = { notify: true, granted: " + notifyAllowed() + " };", null);
            }
        });
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, agent, disposition, mime, length) ->
                download(url, disposition, mime));

        // When history restores, WebView reloads it itself, so no first-load timers are posted.
        // The probe started above still posts serverChecked, which returns early, so online stays
        // false.
        if (saved != null) {
            WebBackForwardList restored = web.restoreState(saved);
            if (restored != null) {
                loaded = true;
                return;
            }
        }
        // The first load waits at most WAIT_MS for the reachability result. The waiting text
        // appears only if nothing has loaded after 700 ms.
        // Both are posted under this activity as token, so firstLoad can cancel them alone.
        main.postAtTime(this::firstLoad, this, SystemClock.uptimeMillis() + WAIT_MS);
        // Shows the waiting text only if nothing has loaded after 700 ms, well before the 3000 ms
        // timeout.
        main.postAtTime(this::showWaiting, this, SystemClock.uptimeMillis() + 700L);
    }

    /**
     * The worker first probes the server, only if nothing has loaded yet, and posts that result
     * before it starts bundle.update, so a slow update never delays the first load. The update
     * outcome goes to codeChecked, and checking is cleared by a post after update returns.
     */
    private void checkForUpdate() {
        if (checking) {
            return;
        }
        checking = true;
        checkedAt = SystemClock.elapsedRealtime();
        // Taken on the main thread before the worker starts, so the worker never reads loaded
        // itself.
        boolean needAvailability = !loaded;
        Thread thread = new Thread(() -> {
            if (needAvailability) {
                boolean available = reachable();
                main.post(() -> serverChecked(available));
            }
            bundle.update("https://" + HOST + "/", updated -> main.post(() -> codeChecked(updated)));
            main.post(() -> checking = false);
        }, "cava-web-update");
        // A low-priority daemon, so it never keeps the process alive or competes with the UI.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * GETs the bundle list with a timestamp query so no cache answers. Only a direct 200 counts;
     * redirects are not followed, so a 3xx, any error or a timeout gives false.
     */
    private static boolean reachable() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://" + HOST + "/" + WebBundle.LIST + "?t="
                    + System.currentTimeMillis()).openConnection();
            // Connect and read timeouts of 3 s each can outlast WAIT_MS, in which case the timeout
            // has already loaded offline.
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(false);
            return c.getResponseCode() == 200;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void serverChecked(boolean available) {
        // Ignored once the timeout has loaded the page or history was restored.
        if (loaded || isFinishing() || web == null) {
            return;
        }
        online = available;
        firstLoad();
    }

    private void codeChecked(boolean updated) {
        if (isFinishing() || web == null || !loaded) {
            return;
        }
        // The banner is offered only when running offline, the update reported true, and the
        // bundle says something is pending.
        if (!online && updated && bundle.pending()) {
            showBanner();
        }
    }

    private void firstLoad() {
        if (loaded || web == null) {
            return;
        }
        // Set first, so the timeout and the probe result cannot both start a load.
        loaded = true;
        // Cancels the pending timeout and the 700 ms waiting screen, so neither fires after
        // loading has begun. What the update thread posted stays queued.
        main.removeCallbacksAndMessages(this);
        if (waiting != null) {
            content.removeView(waiting);
            waiting = null;
        }
        // The bundle is activated before START is requested.
        bundle.activate();
        web.loadUrl(START);
    }

    private int dp(int value) {
        // Converts dp to pixels rounded; at density 2.0, dp(16) gives 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showWaiting() {
        // Skipped if loading has begun or the text is already on screen; it covers the WebView
        // until firstLoad removes it.
        if (loaded || waiting != null) {
            return;
        }
        TextView text = new TextView(this);
        text.setText("در حال بارگذاری…");
        text.setTextColor(0xFF555555);
        text.setTextSize(15f);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.WHITE);
        waiting = text;
        content.addView(waiting, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showBanner() {
        if (banner != null) {
            return;
        }
        // A right-to-left row pinned to the bottom of content; at most one exists, because banner
        // is checked above.
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(16), dp(10), dp(16), dp(10));
        layout.setBackgroundColor(Color.WHITE);
        layout.setElevation(dp(8));

        TextView label = new TextView(this);
        label.setText("نسخه\u200cی تازه\u200cی کاوا آماده است");
        label.setTextColor(0xFF222222);
        label.setTextSize(14f);
        // Width 0 with weight 1 makes the label take whatever width the two buttons leave.
        layout.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1f));

        TextView later = new TextView(this);
        later.setText("بعداً");
        later.setTextColor(0xFF777777);
        later.setPadding(dp(12), dp(8), dp(12), dp(8));
        later.setOnClickListener(v -> hideBanner());
        layout.addView(later);

        Button update = new Button(this);
        update.setText("به\u200cروزرسانی");
        update.setAllCaps(false);
        update.setOnClickListener(v -> {
            hideBanner();
            // Reloads only when activate reports a change.
            if (bundle.activate()) {
                web.reload();
            }
        });
        layout.addView(update);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        banner = layout;
        content.addView(banner, params);
    }

    private void hideBanner() {
        if (banner == null) {
            return;
        }
        content.removeView(banner);
        banner = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks only after the first load and when the last check is older than RECHECK_MS.
        if (loaded && SystemClock.elapsedRealtime() - checkedAt > RECHECK_MS) {
            checkForUpdate();
        }
    }

    private static boolean sameOrigin(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && HOST.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
    }

    /**
     * Returns "" for any other origin; otherwise "/" maps to HOME and "/css/a.css" to "css/a.css".
     * Query and fragment are not part of the path.
     */
    private String localPath(Uri uri) {
        String path = uri.getPath();
        if (!sameOrigin(uri) || path == null || !path.startsWith("/")) {
            return "";
        }
        return "/".equals(path) ? HOME : path.substring(1);
    }

    private boolean localPage(String url) {
        if (url == null) {
            return false;
        }
        String path = localPath(Uri.parse(url));
        // A page counts as local only if it ends in .html and the bundle has it.
        return path.endsWith(".html") && bundle.find(path) != null;
    }

    private WebResourceResponse packagedResponse(WebResourceRequest request) {
        // While online, or for any method other than GET, the network handles the request.
        if (online || !"GET".equals(request.getMethod())) {
            return null;
        }
        String path = localPath(request.getUrl());
        WebBundle.Source source = bundle.find(path);
        if (source == null) {
            return null;
        }
        String type;
        switch (WebBundle.extension(path)) {
            case "html": type = "text/html"; break;
            case "css": type = "text/css"; break;
            case "js": type = "application/javascript"; break;
            case "json": type = "application/json"; break;
            case "svg": type = "image/svg+xml"; break;
            case "webmanifest": type = "application/manifest+json"; break;
            case "txt": type = "text/plain"; break;
            case "png": type = "image/png"; break;
            case "jpg":
            case "jpeg": type = "image/jpeg"; break;
            case "webp": type = "image/webp"; break;
            case "gif": type = "image/gif"; break;
            case "mp4": type = "video/mp4"; break;
            case "woff2": type = "font/woff2"; break;
            default: type = "application/octet-stream"; break;
        }
        try {
            InputStream input = source.file != null ? new FileInputStream(source.file)
                    : getAssets().open("web/" + source.packaged);
            // UTF-8 is declared for every text/ and application/ type, application/octet-stream
            // included.
            String charset = type.startsWith("text/")
                    || type.startsWith("application/") ? "UTF-8" : null;
            // Media answers carry explicit status and headers so players can seek with Range
            // requests; a request with no usable range gets the whole file with 200.
            if (WebBundle.isMedia(path)) {
                long size = source.size;
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Ranges", "bytes");
                headers.put("Cache-Control", "no-cache");
                long[] range = byteRange(request.getRequestHeaders() == null ? null
                        : request.getRequestHeaders().get("Range"), size);
                if (range == null) {
                    headers.put("Content-Length", String.valueOf(size));
                    return new WebResourceResponse(type, null, 200, "OK", headers, input);
                }
                // skip may move fewer bytes than asked, so it repeats until the start is reached
                // or skip returns nothing.
                for (long moved = 0L; moved < range[0];) {
                    long n = input.skip(range[0] - moved);
                    if (n <= 0L) {
                        break;
                    }
                    moved += n;
                }
                // For size 1000 and "bytes=100-", the range is [100, 999]: 100 bytes are skipped,
                // 900 are sent, and Content-Range reads "bytes 100-999/1000".
                headers.put("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + size);
                headers.put("Content-Length", String.valueOf(range[1] - range[0] + 1L));
                return new WebResourceResponse(type, null, 206, "Partial Content", headers,
                        new Limited(input, range[1] - range[0] + 1L));
            }
            return new WebResourceResponse(type, charset, input);
        } catch (IOException e) {
            // An open failure is answered as 404 with no body, not passed on to the network.
            return new WebResourceResponse(type, null, 404, "Not Found", null, null);
        }
    }

    /**
     * Parses one Range header into an inclusive [start, end], or returns null for a missing,
     * multi-range, malformed or unsatisfiable value. For size 1000, "-300" gives [700, 999],
     * "-5000" gives [0, 999], "200-5000" is clamped to [200, 999], and "1000-" returns null.
     */
    static long[] byteRange(String value, long size) {
        if (value == null || size <= 0L || !value.startsWith("bytes=") || value.contains(",")) {
            return null;
        }
        value = value.substring(6).trim();
        int cut = value.indexOf('-');
        if (cut < 0) {
            return null;
        }
        try {
            long start;
            long end;
            if (cut == 0) {
                long suffix = Long.parseLong(value.substring(1));
                if (suffix <= 0L) {
                    return null;
                }
                start = Math.max(0L, size - suffix);
                end = size - 1L;
            } else {
                start = Long.parseLong(value.substring(0, cut));
                end = cut == value.length() - 1 ? size - 1L : Math.min(size - 1L,
                        Long.parseLong(value.substring(cut + 1)));
            }
            if (start < 0L || start > end || start >= size) {
                return null;
            }
            return new long[]{start, end};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Handles popups, camera permission, file choosing, the prompt bridge and fullscreen video for
     * the main WebView.
     */
    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message msg) {
            // Windows not opened by a user gesture are refused.
            if (!gesture) {
                return false;
            }
            // A throwaway WebView catches the popup's first navigation: an https URL goes to an
            // external viewer, or into the main WebView if none exists, and the throwaway is then
            // destroyed. Destruction is posted so it happens after this callback returns.
            WebView disposable = new WebView(MainActivity.this);
            disposable.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView child, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    if ("https".equalsIgnoreCase(uri.getScheme())) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (ActivityNotFoundException ignored) {
                            web.loadUrl(uri.toString());
                        }
                    }
                    web.post(child::destroy);
                    return true;
                }
            });
            ((WebView.WebViewTransport) msg.obj).setWebView(disposable);
            // Hands the throwaway to WebView; returning true reports that a window was created.
            msg.sendToTarget();
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            // Only video capture is granted, and only for a request from the origin while a local
            // page is shown and no other request is parked; anything else is denied.
            if (!sameOrigin(origin) || !localPage(web.getUrl()) || camera != null
                    || !Arrays.asList(request.getResources())
                    .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                request.deny();
                return;
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                return;
            }
            // Parked until onRequestPermissionsResult answers it under the CAMERA code.
            camera = request;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Drops the parked request, so a later permission result cannot answer it.
            if (camera == request) {
                camera = null;
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Returning false here makes WebView treat the chooser as not shown, so the callback
            // is not kept.
            if (!localPage(view.getUrl()) || picker != null) {
                return false;
            }
            picker = callback;
            photoPicker = params.createIntent();
            // With capture enabled, the camera permission is requested first and the flow
            // continues in onRequestPermissionsResult; if capture cannot start, the plain picker
            // is used.
            if (params.isCaptureEnabled()) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAPTURE_PERMISSION);
                    return true;
                }
                if (capturePhoto()) {
                    return true;
                }
            }
            pickPhoto();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String value, JsPromptResult result) {
            // Both the prompt's page and the page now shown must be local. Known messages are
            // answered with confirm(""), so the page's prompt returns an empty string; unknown
            // ones return false and WebView handles them itself.
            if (!localPage(url) || !localPage(view.getUrl())) {
                return false;
            }
            if ("cava:print".equals(message)) {
                ((PrintManager) getSystemService(PRINT_SERVICE))
                        .print("کاوا", web.createPrintDocumentAdapter("کاوا"), null);
            } else if ("cava:export".equals(message)) {
                saveExport(value);
            } else if ("cava:notify".equals(message)) {
                Reminder.schedule(MainActivity.this, value);
            } else if ("cava:notify-ask".equals(message)) {
                askNotifications();
            } else {
                return false;
            }
            result.confirm("");
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request while one is shown is refused at once.
            if (fullScreen != null) {
                callback.onCustomViewHidden();
                return;
            }
            fullScreen = view;
            fullScreenCallback = callback;
            fullScreen.setBackgroundColor(Color.BLACK);
            web.setVisibility(View.INVISIBLE);
            content.addView(fullScreen, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            exitVideo();
        }
    }

    /**
     * Returns false if the camera cannot start, so callers fall back to the picker.
     */
    private boolean capturePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CaptureProvider.PHOTO);
        intent.setClipData(ClipData.newRawUri("کاوا", CaptureProvider.PHOTO));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Creates or empties the target file before capture, so the length check in
            // onActivityResult can tell whether the camera wrote a photo.
            new FileOutputStream(CaptureProvider.photoFile(this)).close();
            startActivityForResult(intent, CAPTURE);
            return true;
        } catch (ActivityNotFoundException | IOException | SecurityException ignored) {
            return false;
        }
    }

    private void pickPhoto() {
        try {
            startActivityForResult(photoPicker, PICK);
        } catch (ActivityNotFoundException ignored) {
            // With no app to choose files, the chooser is answered with null so the page is not
            // left waiting.
            finishPicker(null);
        }
    }

    private void exitVideo() {
        if (fullScreen == null) {
            return;
        }
        content.removeView(fullScreen);
        fullScreen = null;
        web.setVisibility(View.VISIBLE);
        // The callback is told only after the WebView is visible again.
        fullScreenCallback.onCustomViewHidden();
        fullScreenCallback = null;
    }

    private void finishPicker(Uri[] result) {
        // Fields are cleared before the callback runs, so the page may open a new chooser straight
        // away; with no chooser pending this does nothing.
        ValueCallback<Uri[]> callback = picker;
        picker = null;
        photoPicker = null;
        if (callback != null) {
            callback.onReceiveValue(result);
        }
    }

    private void download(String url, String disposition, String mime) {
        // Only blob: downloads started from a local page are handled.
        if (!localPage(web.getUrl()) || !url.startsWith("blob:")) {
            return;
        }
        String name = URLUtil.guessFileName(url, disposition, mime);
        // The page fetches the blob itself, drops anything over MAX_EXPORT, and sends the base64
        // part of its data URL back through the cava:export prompt as JSON with name and data.
        // JSONObject.quote turns both values into JavaScript string literals, and any failure is
        // swallowed by the final catch.
        String script = "(async () => {"
                + "const blob = await (await fetch(" + JSONObject.quote(url) + "))"
                + ".blob();"
                + "if (blob.size > " + MAX_EXPORT + ") return;"
                + "const reader = new FileReader();"
                + "reader.onload = () => window.prompt('cava:export', JSON.stringify({"
                + "name:" + JSONObject.quote(name) + ", data:reader.result.split(',')[1]}));"
                + "reader.readAsDataURL(blob);"
                + "})().catch(() => {});";
        web.evaluateJavascript(script, null);
    }

    private void saveExport(String message) {
        // 16 MiB of text is more than the 11,184,812 base64 characters needed for MAX_EXPORT bytes
        // plus the JSON around them.
        if (export != null || message == null || message.length() > 16 * 1024 * 1024) {
            return;
        }
        try {
            JSONObject object = new JSONObject(message);
            byte[] data = Base64.decode(object.getString("data"), Base64.DEFAULT);
            // Checked again here, because the size check in the page script does not apply to a
            // message sent to cava:export by other means.
            if (data.length > MAX_EXPORT) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, object.optString("name", "cava.json"));
            // Set just before the document screen opens; the SAVE branch of onActivityResult takes
            // it and clears it.
            export = data;
            startActivityForResult(intent, SAVE);
        } catch (JSONException | IllegalArgumentException | ActivityNotFoundException ignored) {
            export = null;
            Toast.makeText(this, "ذخیره فایل انجام نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean notifyAllowed() {
        // Below API 33 there is no runtime notification permission, so the result is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyResult(boolean granted) {
        // Calls the page's handler only if the page defined one.
        web.evaluateJavascript("window.CavaNotify && CavaNotify.granted(" + granted + ");", null);
    }

    private void askNotifications() {
        if (notifyAllowed()) {
            // Posted so the page handler runs after the pending prompt has been confirmed and
            // returned.
            web.post(() -> notifyResult(true));
        } else {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFY_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // An empty result array, as when the dialog is interrupted, counts as denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (code == NOTIFY_PERMISSION) {
            notifyResult(granted);
        } else if (code == CAPTURE_PERMISSION && picker != null) {
            // If the camera is denied or cannot start, the plain picker is shown instead.
            if (!granted || !capturePhoto()) {
                pickPhoto();
            }
        } else if (code == CAMERA && camera != null) {
            PermissionRequest request = camera;
            camera = null;
            // The page is checked again, because it may have changed while the dialog was open.
            if (granted && localPage(web.getUrl())) {
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                request.deny();
            }
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == PICK) {
            // parseResult turns a cancel or an empty result into null for the page.
            finishPicker(WebChromeClient.FileChooserParams.parseResult(result, data));
        } else if (code == CAPTURE) {
            // The photo Uri is returned only if the camera reported success and actually wrote
            // bytes into the file.
            finishPicker(result == RESULT_OK && CaptureProvider.photoFile(this).length() > 0L
                    ? new Uri[]{CaptureProvider.PHOTO} : null);
        } else if (code == SAVE) {
            byte[] pending = export;
            // Cleared before any early return, so a cancelled save never blocks later exports.
            export = null;
            if (result != RESULT_OK || data == null || data.getData() == null || pending == null) {
                return;
            }
            try (OutputStream output = getContentResolver()
                    .openOutputStream(data.getData(), "w")) {
                if (output == null) {
                    // A null stream is raised as an IOException so it reaches the same toast.
                    throw new IOException();
                }
                output.write(pending);
            } catch (IOException | SecurityException ignored) {
                Toast.makeText(this, "ذخیره فایل انجام نشد.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves fullscreen first, then goes back in history, and only then closes the
        // activity.
        if (fullScreen != null) {
            exitVideo();
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by restoreState in onCreate, which then skips the first-load timers.
        web.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // A null token removes everything queued, including results posted by the update thread.
        main.removeCallbacksAndMessages(null);
        finishPicker(null);
        if (camera != null) {
            camera.deny();
        }
        exitVideo();
        // The WebView is detached before it is destroyed.
        content.removeView(web);
        web.destroy();
        // Removes the captured photo so it does not outlive the activity.
        CaptureProvider.photoFile(this).delete();
        super.onDestroy();
    }

    /**
     * Ends the stream after a fixed number of bytes, used for the length of a 206 response.
     */
    private static final class Limited extends FilterInputStream {
        private long left;

        Limited(InputStream input, long bytes) {
            super(input);
            left = bytes;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0L) {
                return -1;
            }
            int value = super.read();
            if (value >= 0) {
                left--;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (left <= 0L) {
                return -1;
            }
            // count is an int, so the smaller of count and left always fits in an int.
            int limit = (int) Math.min(count, left);
            int read = super.read(buffer, offset, limit);
            if (read > 0) {
                left -= read;
            }
            return read;
        }
    }
}
