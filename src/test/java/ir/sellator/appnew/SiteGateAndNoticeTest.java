package ir.sellator.appnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import site.SiteStub;

/** Jobs 1 and 2 against the site stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SiteGateAndNoticeTest {
    private final SiteStub site = new SiteStub();

    @Before
    public void startSite() throws Exception {
        site.start();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private ShadowWebView launch(String session) {
        if (session != null) {
            CookieManager.getInstance().setCookie(TestSupport.HOME_URL, SiteStub.SESSION_COOKIE + "=" + session);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        TestSupport.waitUntil(() -> web.getLastLoadedUrl() != null);
        splash = activity.findViewById(R.id.splashMessage);
        return web;
    }

    private TextView splash;

    @Test
    public void gateSendsEachSessionWhereItsMembershipAllows() {
        assertEquals(TestSupport.PANEL_URL, launch(null).getLastLoadedUrl());
        assertEquals("برای ادامه وارد حساب شوید…", splash.getText().toString());

        String session = site.newSession();
        assertEquals(TestSupport.VIP_URL, launch(session).getLastLoadedUrl());
        assertEquals("اشتراک فعال پیدا نشد؛ انتقال به خرید اشتراک…", splash.getText().toString());

        site.setTier(session, "vip");
        assertEquals(TestSupport.HOME_URL, launch(session).getLastLoadedUrl());
        assertTrue(splash.getText().toString().startsWith("اشتراک VIP فعال است"));

        site.setTier(session, "vip_pro");
        launch(session);
        assertTrue(splash.getText().toString().startsWith("اشتراک VIP Pro فعال است"));
    }

    @Test
    public void unknownSessionIsLoggedOut() {
        assertEquals(TestSupport.PANEL_URL, launch("forged-session").getLastLoadedUrl());
        assertEquals("برای ادامه وارد حساب شوید…", splash.getText().toString());
    }
}
