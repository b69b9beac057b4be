/*
 * Base for the app's Robolectric tests. start() launches MainActivity from the package's launcher
 * intent, finds its WebView and lets background update work finish. Subclasses then pose as the
 * browser engine and call the WebView's clients directly through Robolectric shadows: prompt()
 * feeds a JavaScript prompt to the chrome client, and request() builds the main-frame requests the
 * web client intercepts. The fields are set only by start(), so each test must call it before
 * touching them.
 */
package ir.talvivia.preview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and drives its WebView as the browser would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String START = "https://app.example/sport-finder-fa_v7.html";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    /** Launches the app, waits for its reachability probe and lets the first load pass. */
    void start() throws InterruptedException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ir.talvivia.preview");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is expected to be the first child of the content view's first child. A
        // layout change here makes this cast fail or pick the wrong view.
        web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        settle();
    }

    /** Waits for the update thread to end, then runs what it posted to the main thread. */
    static void settle() throws InterruptedException {
        // The thread is found by its name. If it has not started yet or has already ended, nothing
        // waits for it, and join gives up after 20 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("cava-web-update".equals(thread.getName())) {
                thread.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    boolean prompt(String message, String value) {
        // The result callback drops the page's answer. Callers check only the boolean onJsPrompt
        // returns, which says whether the app handled the prompt.
        return chrome().onJsPrompt(web, START, message, value, new JsPromptResult(result -> { }));
    }

    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
