package ir.sellator.appnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The injected assets and the SellaTorAndroid bridge they drive. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private WebView webView;
    private ClipboardManager clipboard;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        clipboard = activity.getSystemService(ClipboardManager.class);
    }

    private boolean copy(String token, String text) {
        return TestSupport.callBridge(webView, "copyText", ClassParameter.from(String.class, token), ClassParameter.from(String.class, text));
    }

    private boolean openDownloads(String token) {
        return TestSupport.callBridge(webView, "openDownloads", ClassParameter.from(String.class, token));
    }

    @Test
    public void sitePageGetsTheScriptAndItsTokenDrivesTheBridge() {
        String token = TestSupport.commitPage(webView, "https://portal-site.example/movies/");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertNotNull(token);
        assertTrue(script.contains("#sellator-app-downloads"));
        assertFalse(script.contains("__SELLATOR_"));

        assertTrue(openDownloads(token));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(DownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(copy(token, "https://files-host.example/a.mp4"));
        assertEquals("https://files-host.example/a.mp4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        WindowInsetsController bars = activity.getWindow().getDecorView().getWindowInsetsController();
        assertTrue(TestSupport.callBridge(webView, "setLightSystemBars", ClassParameter.from(String.class, token), ClassParameter.from(boolean.class, true)));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Test
    public void bridgeRefusesOtherPagesTokensAndTexts() {
        String token = TestSupport.commitPage(webView, "https://portal-site.example/");
        assertFalse(openDownloads("forged"));
        assertFalse(openDownloads(null));
        assertFalse(copy(token, "   "));
        assertFalse(copy(token, "x".repeat(256 * 1024 + 1)));
        assertTrue(copy(token, "x".repeat(256 * 1024)));

        TestSupport.commitPage(webView, "https://other-site.example/");
        assertFalse(openDownloads(token));
        assertFalse(copy(token, "https://other-site.example/"));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(256 * 1024, clipboard.getPrimaryClip().getItemAt(0).getText().length());
    }
}
