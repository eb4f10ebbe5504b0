/*
 * Drives MainActivity's start gate and startup notice against a local HTTPS server whose sessions,
 * tiers, notice and route form each test sets. Each test starts the server in @Before and stops it
 * in @After, and launch builds a fresh activity with the chosen session cookie, then waits until
 * the gate has decided which page to load. Notice tests then wait for the notice fetch, report a
 * page state through finishPage to let the activity decide on the dialog, and inspect the latest
 * dialog or what its button did.
 */
package ir.sellator.appnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import site.SiteStub;

/** The start gate and the startup notice against the site stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SiteGateAndNoticeTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty session map and
     * no notice.
     */
    private final SiteStub site = new SiteStub();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startSite() throws Exception {
        site.start();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * A null session means no cookie at all. The cookie is set for the home URL, so it goes with
     * gate requests to that host, and the returned URL is the first page the gate chose.
     */
    private String launch(String session) {
        CookieManager.getInstance().removeAllCookies(null);
        if (session != null) {
            CookieManager.getInstance().setCookie(TestSupport.HOME_URL, SiteStub.SESSION_COOKIE + "=" + session);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String splash() {
        return ((TextView) activity.findViewById(R.id.splashMessage)).getText().toString();
    }

    private void waitForNoticeFetch() {
        // The activity keeps this flag private, so it is read by reflection; the dialog decision
        // needs the fetched notice.
        TestSupport.waitUntil(() -> ReflectionHelpers.<Boolean>getField(activity, "startupNoticeFetchFinished"));
    }

    @Test
    public void gateSendsEachSessionWhereItsMembershipAllows() {
        assertEquals(TestSupport.PANEL_URL, launch(null));
        assertEquals("برای ادامه وارد حساب شوید…", splash());
        // An id not in the server's map gives tier null, so logged_in is false and the result
        // matches having no cookie.
        assertEquals(TestSupport.PANEL_URL, launch("forged-session"));

        // A new session starts free: logged in but vip_active false, so the gate sends it to the
        // VIP purchase page.
        String session = site.newSession();
        assertEquals(TestSupport.VIP_URL, launch(session));
        assertEquals("اشتراک فعال پیدا نشد؛ انتقال به خرید اشتراک…", splash());

        site.setTier(session, "vip");
        assertEquals(TestSupport.HOME_URL, launch(session));
        assertTrue(splash().startsWith("اشتراک VIP فعال است"));

        site.setTier(session, "vip_pro");
        launch(session);
        assertTrue(splash().startsWith("اشتراک VIP Pro فعال است"));

        // With the server down the gate request fails, and the app still lands on the panel,
        // keeping its checking message. The stop in @After copes with the null server.
        site.stop();
        assertEquals(TestSupport.PANEL_URL, launch(session));
        assertEquals("در حال بررسی وضعیت اشتراک…", splash());
    }

    @Test
    public void gateFallsBackToTheRestRouteForm() {
        // Paths under /wp-json/ now get 404, so landing on the VIP page needs a gate answer that
        // comes only through ?rest_route=.
        site.setPrettyRoutes(false);
        assertEquals(TestSupport.VIP_URL, launch(site.newSession()));
    }

    @Test
    public void freeNoticeShowsOnceAndItsButtonOpensASitePage() throws Exception {
        String target = "https://portal-site.example/vip/?plan=gold";
        site.setNotice(new JSONObject().put("id", "spring").put("audience", "free").put("show_mode", "once_per_notice")
                .put("type", "discount").put("title", "تخفیف").put("message", "پیام").put("button_text", "خرید")
                .put("button_url", target).put("dismissible", true));
        String session = site.newSession();
        launch(session);
        waitForNoticeFetch();
        // Reporting state "free" on the VIP page is what leads the activity to show the notice.
        TestSupport.finishPage(webView, TestSupport.VIP_URL, "free");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TestSupport.findText(dialog.getWindow().getDecorView(), "خرید").performClick();
        assertEquals(target, shadowOf(webView).getLastLoadedUrl());

        // Same session and notice id with once_per_notice: the latest dialog being the old one
        // means no new dialog was created.
        launch(session);
        waitForNoticeFetch();
        TestSupport.finishPage(webView, TestSupport.VIP_URL, "free");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * This notice has no id and audience "all", so any fresh session gets the dialog.
     */
    private void clickNoticeButton(String url) throws Exception {
        site.setNotice(new JSONObject().put("audience", "all").put("title", "نسخه").put("button_text", "برو").put("button_url", url));
        launch(site.newSession());
        waitForNoticeFetch();
        TestSupport.finishPage(webView, TestSupport.VIP_URL, "free");
        TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "برو").performClick();
    }

    @Test
    public void noticeButtonDownloadsAnApkOrOpensAnotherApp() throws Exception {
        // An .apk link is queued as a download whose filename is the URL's last path segment and
        // whose type is the package archive MIME.
        clickNoticeButton("https://portal-site.example/app/SellaTor-1.0.17.apk");
        SellaTorDownloadTask apk = SellaTorDownloadStore.list(activity).get(0);
        assertEquals("SellaTor-1.0.17.apk", apk.filename);
        assertEquals("application/vnd.android.package-archive", apk.mime);

        clickNoticeButton("https://t.me/sellator");
        // A link off the site host is handed to another app as a started activity carrying that
        // URL.
        assertEquals("https://t.me/sellator", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noticeWaitsForItsOwnAudience() throws Exception {
        site.setNotice(new JSONObject().put("id", "vip-only").put("audience", "vip").put("message", "برای VIP"));
        String session = site.newSession();
        launch(session);
        waitForNoticeFetch();
        TestSupport.finishPage(webView, TestSupport.VIP_URL, "free");
        // No dialog exists in this test, so a vip-audience notice is held back for a free session.
        assertEquals(null, ShadowDialog.getLatestDialog());

        site.setTier(session, "vip");
        launch(session);
        waitForNoticeFetch();
        // The page state is "unknown" here, yet the dialog shows once the session's tier is vip.
        TestSupport.finishPage(webView, TestSupport.HOME_URL, "unknown");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
