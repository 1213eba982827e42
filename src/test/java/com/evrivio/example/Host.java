package com.evrivio.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.apache.cordova.CordovaActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Cordova's own host app under Robolectric, driven as cordova.js and the user drive it: calls and replies
 * go through the web view's prompt bridge.
 */
public class Host {
    static final String ORIGIN = "https://localhost/";

    public final ActivityController<CordovaActivity> controller = Robolectric.buildActivity(CordovaActivity.class);
    public final CordovaActivity activity;
    public final WebView webView;
    private String secret;
    private int callbackId;

    public Host() {
        activity = controller.setup().get();
        activity.loadUrl(ORIGIN);
        webView = activity.findViewById(100);
        idle(0);
        secret = prompt("", "gap_init:0");
    }

    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> {
        });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(ok, fail, service, action, args): returns the replies handed back at once. */
    public String call(String service, String action, String argsJson) {
        return prompt(argsJson, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + service
                + (++callbackId) + "\"]");
    }

    /** The host's replies, each as the bridge encodes it: length, space, message. */
    public static String replies(String... messages) {
        StringBuilder out = new StringBuilder();
        for (String message : messages) {
            out.append(message.length()).append(' ').append(message);
        }
        return out.toString();
    }

    /** The replies queued since the last call or poll. */
    public String poll() {
        return prompt("", "gap_poll:" + secret);
    }

    /** Runs what the UI thread has due within ms. */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public void reload() {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, ORIGIN, null);
        // The new page's cordova.js sets its bridge up again.
        secret = prompt("", "gap_init:0");
    }

    public View content() {
        return activity.findViewById(android.R.id.content);
    }

    /** The user taps the view that shows text. */
    public void tap(String text) {
        View view = find(content(), text);
        if (view == null) {
            throw new IllegalArgumentException("nothing shows " + text);
        }
        view.performClick();
        idle(0);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The views over the activity's content and their children, one line each. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        ViewGroup content = (ViewGroup) content();
        for (int i = 0; i < content.getChildCount(); i++) {
            describe(content.getChildAt(i), "", out);
        }
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName()).append(" at ").append(view.getLeft()).append(',')
                .append(view.getTop()).append(" size ").append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }
}
