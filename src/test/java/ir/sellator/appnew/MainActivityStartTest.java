/*
 * Starts MainActivity under Robolectric as on a first install, with a local HTTPS server answering
 * the gate route, and checks where it ends up. The test clears all cookies so the gate request
 * carries no session, builds the activity and checks its state right after setup: splash overlay
 * shown, offline panel hidden, user-agent suffix, both WebView clients, download listener and
 * bridge object set. It then runs the main looper until a page is loaded and expects the panel URL
 * with the logged-out splash text.
 */
package ir.sellator.appnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import site.SiteStub;

/** The start command of the README: MainActivity freshly installed, with the site's stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startsBehindTheGateAndEndsOnThePanelWhenLoggedOut() throws Exception {
        SiteStub site = new SiteStub();
        site.start();
        try {
            startAsFreshlyInstalled();
        } finally {
            site.stop();
        }
    }

    private void startAsFreshlyInstalled() {
        CookieManager.getInstance().removeAllCookies(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        TextView splash = activity.findViewById(R.id.splashMessage);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offlinePanel).getVisibility());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SellaTorApp/1.0.16 Android"));
        assertNotNull(web.getWebViewClient());
        assertNotNull(web.getWebChromeClient());
        assertNotNull(web.getDownloadListener());
        assertNotNull(web.getJavascriptInterface("SellaTorAndroid"));

        // The first page loads only after the app's worker threads finish the gate request;
        // waitUntil keeps idling the main looper for up to 20 seconds until that happens.
        TestSupport.waitUntil(() -> web.getLastLoadedUrl() != null);
        System.out.println("SellaTor started: splash \"" + splash.getText() + "\", page " + web.getLastLoadedUrl());
        assertEquals(TestSupport.PANEL_URL, web.getLastLoadedUrl());
        assertEquals("برای ادامه وارد حساب شوید…", splash.getText().toString());
    }
}
