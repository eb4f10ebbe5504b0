package ir.sellator.appnew;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

final class TestSupport {
    static final String HOME_URL = "https://portal-site.example/";
    static final String PANEL_URL = "https://portal-site.example/panel/";
    static final String VIP_URL = "https://portal-site.example/vip/";

    private TestSupport() { }

    /**
     * Finishes a page load as the WebView would, and answers MainActivity's page inspection with
     * the state the page's markup gives ("404", "active", "free" or "unknown").
     */
    static void finishPage(WebView webView, String url, String pageState) {
        ShadowWebView web = shadowOf(webView);
        web.getWebViewClient().onPageStarted(webView, url, null);
        web.getWebViewClient().onPageFinished(webView, url);
        // evaluateJavascript hands its result JSON-encoded, so the state string is wrapped in
        // quotes, e.g. "free" arrives as "\"free\"".
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + pageState + "\"");
        // Runs work the callbacks posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Commits a page, as the WebView does, and returns the bridge token from the script injected into it. */
    static String commitPage(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, url);
        // Expects the injected script to declare var token = "…"; returns null when no such
        // declaration is found.
        Matcher token = Pattern.compile("var token = \"([^\"]+)\"").matcher(shadowOf(webView).getLastEvaluatedJavascript());
        return token.find() ? token.group(1) : null;
    }

    /** Calls the SellaTorAndroid bridge as page script does. */
    static boolean callBridge(WebView webView, String method, ClassParameter<?>... arguments) {
        Object bridge = shadowOf(webView).getJavascriptInterface("SellaTorAndroid");
        // Called by name through reflection, so the bridge method must exist with exactly these
        // parameter types.
        return ReflectionHelpers.<Boolean>callInstanceMethod(bridge, method, arguments);
    }

    /**
     * Depth-first search that needs an exact text match and returns the first hit, or null when
     * none matches.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the app's worker threads have posted what makes this true. */
    static void waitUntil(BooleanSupplier condition) {
        // Polls for up to 20 s, idling the main looper on each 20 ms round, because results that
        // worker threads post run only when the test idles the looper.
        long deadline = System.currentTimeMillis() + 20000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }
}
