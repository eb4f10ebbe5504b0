/*
 * Robolectric tests that drive MainActivity through the WebViewClient, WebChromeClient, download
 * listener and long-click listener it puts on its WebView. They cover link routing, membership
 * redirects, page downloads, launch-time service starts, file choosing, fullscreen video, web
 * permissions, back handling, the offline and not-found panels, safe-area insets and state
 * restore. launch builds a fresh resumed activity before each test and waits until the WebView
 * last loaded PANEL_URL, the starting point of most assertions. Helpers build a main-frame
 * request, fake a lost connection, and take the data of the next activity started outside the app.
 */
package ir.sellator.appnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's own jobs, through its WebViewClient and WebChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Kept so a test can save the instance state of this same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
        // The clients are read from the shadow, so tests call them directly, as the WebView would.
        client = web.getWebViewClient();
        chrome = web.getWebChromeClient();
        // No site runs here, so the gate ends on the panel.
        TestSupport.waitUntil(() -> TestSupport.PANEL_URL.equals(web.getLastLoadedUrl()));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Consumes the next started activity, so each call sees a new one; returns null when none is
     * queued.
     */
    private String nextOutside() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * A main-frame GET with a user gesture and no headers, as a plain link tap produces.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A connect error on the panel's main frame. Idling runs any work the error posted, so the
     * offline panel is settled before the test looks.
     */
    private void loseConnection() {
        client.onReceivedError(webView, mainFrame(TestSupport.PANEL_URL), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "offline"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fixed user agent and content length 0; each test picks the URL, disposition and server
     * type.
     */
    private void download(String url, String disposition, String mime) {
        web.getDownloadListener().onDownloadStart(url, "UA", disposition, mime, 0);
    }

    @Test
    public void linksAreRoutedByHostAndScheme() {
        // A file URL on an unknown host is taken over and stored as a download task, not loaded as
        // a page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.files-host.example/get?id=9&mode=download"));
        assertEquals("https://cdn.files-host.example/get?id=9&mode=download", SellaTorDownloadStore.list(activity).get(0).url);
        // Outside hosts and the tel and mailto schemes each start an outside activity with the
        // exact URL.
        for (String outside : new String[] {"https://t.me/sellator", "https://www.instagram.com/sellator",
                "https://youtube.com/watch?v=1", "https://play.google.com/store", "tel:+98123", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            assertEquals(outside, nextOutside());
        }
        // A host that merely ends with the same letters as an outside host stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://nott.me/x"));
        // The site's login, panel and VIP pages load in the WebView.
        for (String open : new String[] {"https://portal-site.example/login/", TestSupport.PANEL_URL, "https://portal-site.example/vip"}) {
            assertFalse(client.shouldOverrideUrlLoading(webView, open));
        }
        // A site page asked for before any active membership is redirected to the panel.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("https://portal-site.example/movies/1")));
        assertEquals(TestSupport.PANEL_URL, web.getLastLoadedUrl());

        // An intent URL whose scheme nothing handles falls back to its browser_fallback_url,
        // percent-decoded and loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://x#Intent;scheme=nothing;S.browser_fallback_url=https%3A%2F%2Fhelp.example%2Fapp;end"));
        assertEquals("https://help.example/app", web.getLastLoadedUrl());
    }

    @Test
    public void popupFirstUrlIsRoutedLikeALink() {
        // The transport travels in the message's obj, and the chrome client fills in the popup
        // WebView it creates.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        FrameLayout root = activity.findViewById(R.id.rootContainer);
        assertEquals(root, popup.getParent());

        // The popup's first URL is routed like a link: the outside one opens outside, and the
        // popup is detached.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://t.me/sellator");
        assertEquals("https://t.me/sellator", nextOutside());
        assertNull(popup.getParent());
    }

    @Test
    public void loadedPagesAreCheckedAgainstTheMembership() {
        // A site page that finishes with an unknown membership sends the WebView back to the
        // panel.
        TestSupport.finishPage(webView, "https://portal-site.example/movies/", "unknown");
        assertEquals(TestSupport.PANEL_URL, web.getLastLoadedUrl());

        // A free membership on the panel leads to the VIP page. Once on the VIP page, a second
        // free report does not reload anything, so about:blank stays last.
        TestSupport.finishPage(webView, TestSupport.PANEL_URL, "free");
        assertEquals(TestSupport.VIP_URL, web.getLastLoadedUrl());
        webView.loadUrl("about:blank");
        TestSupport.finishPage(webView, TestSupport.VIP_URL, "free");
        assertEquals("about:blank", web.getLastLoadedUrl());

        // Active on the panel leads home and opens site pages; a second active report on the panel
        // leaves the last load alone.
        TestSupport.finishPage(webView, TestSupport.PANEL_URL, "active");
        assertEquals(TestSupport.HOME_URL, web.getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal-site.example/movies/"));
        webView.loadUrl("about:blank");
        TestSupport.finishPage(webView, TestSupport.PANEL_URL, "active");
        assertEquals("about:blank", web.getLastLoadedUrl());

        // After the login page finishes, site pages are intercepted again even though it reported
        // active.
        TestSupport.finishPage(webView, "https://portal-site.example/login/", "active");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal-site.example/movies/"));

        // A 404 result shows the not-found panel.
        TestSupport.finishPage(webView, "https://portal-site.example/missing/", "404");
        assertEquals(View.VISIBLE, visibility(R.id.notFoundPanel));
    }

    @Test
    public void pageDownloadsAreRefusedHandedToAdmOrEnqueuedWithTheirName() {
        // A blank URL is refused with one message; blob and data URLs get another, and no task is
        // stored for any of them.
        download(" ", "", null);
        assertEquals("لینک دانلود نامعتبر است.", ShadowToast.getTextOfLatestToast());
        download("blob:https://portal-site.example/1", "", null);
        download("data:text/plain,hi", "", null);
        assertEquals("این نوع دانلود مستقیم توسط صفحه پشتیبانی نمی‌شود.", ShadowToast.getTextOfLatestToast());
        assertTrue(SellaTorDownloadStore.list(activity).isEmpty());

        // URL-safe base64 with no padding or wrapping, as the stream URL carries it. Only the last
        // segment after either separator becomes the name.
        String payload = Base64.encodeToString("movies\\2024/Big Film.mkv".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The cases cover a name from the stream payload with its type chosen from the name, an
        // extension in the path, an RFC 5987 filename* in percent-encoded UTF-8, and a quoted
        // filename whose server type loses its parameters.
        String[][] cases = {
                // url, Content-Disposition, server type -> name, type
                {"https://files-host.example/sellator-stream.php?p=" + payload, "", "application/octet-stream", "Big Film.mkv", "video/mp4"},
                {"https://files-host.example/music/song.mp3?x=1", "", null, "song.mp3", "audio/mpeg"},
                {"https://files-host.example/download", "attachment; filename*=UTF-8''%D9%81%DB%8C%D9%84%D9%85.zip", null, "فیلم.zip", "application/zip"},
                {"https://files-host.example/get.php", "attachment; filename=\"report.pdf\"", "application/pdf; q=1", "report.pdf", "application/pdf"},
        };
        for (String[] c : cases) {
            download(c[0], c[1], c[2]);
            SellaTorDownloadTask task = SellaTorDownloadStore.list(activity).get(0);
            assertEquals(c[3], task.filename);
            assertEquals(c[4], task.mime);
            // The video flag follows the mime prefix, and the referer is the panel page the
            // WebView is on.
            assertEquals(c[4].startsWith("video/"), task.video);
            assertEquals(TestSupport.PANEL_URL, task.referer);
            // Each case removes its task, so list(0) is always the task just made.
            SellaTorDownloadStore.remove(activity, task.id);
        }

        // Once a package with this name is installed, a download goes to it as an activity with
        // the URL, and nothing is stored.
        android.content.pm.PackageInfo adm = new android.content.pm.PackageInfo();
        adm.packageName = "com.dv.adm.pay";
        shadowOf(activity.getPackageManager()).installPackage(adm);
        download("https://files-host.example/a.zip", "", null);
        Intent handOff = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dv.adm.pay", handOff.getPackage());
        assertEquals("https://files-host.example/a.zip", handOff.getDataString());
        assertTrue(SellaTorDownloadStore.list(activity).isEmpty());
    }

    @Test
    public void onlyUnfinishedTasksStartTheServiceAtLaunch() {
        SellaTorDownloadTask task = new SellaTorDownloadTask();
        task.id = "t";
        task.state = SellaTorDownloadTask.SUCCESS;
        SellaTorDownloadStore.upsert(activity, task);
        // Drains the services the first activity started, so the assert below sees only the new
        // activity's.
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) { }
        // A store with only a finished task starts no service at launch; a task waiting for Wi-Fi
        // does.
        Robolectric.buildActivity(MainActivity.class).create();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        task.state = SellaTorDownloadTask.WAITING_WIFI;
        SellaTorDownloadStore.upsert(activity, task);
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(SellaTorDownloadService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void longPressOnASiteLinkCopiesIt() {
        // The current page is a site page, so a long press on an anchor opens a dialog whose first
        // item copies the link.
        TestSupport.commitPage(webView, TestSupport.HOME_URL);
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://files-host.example/f.zip"));
        assertTrue(web.getOnLongClickListener().onLongClick(webView));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://files-host.example/f.zip", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void fileChooserAnswersEachPageExactlyOnce() {
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // A second chooser request answers the first callback with null at once and keeps only the
        // second waiting.
        assertTrue(chrome.onShowFileChooser(webView, first::add, null));
        assertTrue(chrome.onShowFileChooser(webView, second::add, null));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri picked = Uri.parse("content://media/external/images/media/5");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with data delivers an array holding just the picked URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, second.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(webView, cancelled::add, null);
        // A cancel delivers null, and the earlier callback is not called again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
        assertEquals(1, second.size());
    }

    @Test
    public void fullscreenVideoShowsOnceAndBackLeavesIt() {
        List<String> hidden = new ArrayList<>();
        View video = new View(activity);
        // While one view is shown, a second one is refused by calling its own hide callback at
        // once.
        chrome.onShowCustomView(video, () -> hidden.add("first"));
        assertEquals(View.VISIBLE, visibility(R.id.fullScreenContainer));
        assertEquals(View.GONE, webView.getVisibility());
        // Fullscreen video asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        chrome.onShowCustomView(new View(activity), () -> hidden.add("second"));
        assertEquals(Collections.singletonList("second"), hidden);

        // Back leaves fullscreen and calls the first view's hide callback, without finishing the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.fullScreenContainer));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(List.of("second", "first"), hidden);
        assertFalse(activity.isFinishing());
    }

    /**
     * Records which answer was given during the call; "none" means neither grant nor deny ran at
     * once.
     */
    private String answer(String origin) {
        String[] result = {"none"};
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { result[0] = "granted"; }
            public void deny() { result[0] = "denied"; }
        });
        return result[0];
    }

    @Test
    public void webPermissionsGoToSiteOriginsOnly() {
        // A subdomain of the site is granted, while a host that only ends with the site's letters
        // is denied.
        assertEquals("granted", answer("https://live.portal-site.example/"));
        assertEquals("denied", answer("https://evilportal-site.example/"));
    }

    @Test
    public void backClosesPanelsThenHistoryThenLeavesOnTheSecondPress() {
        loseConnection();
        assertEquals(View.VISIBLE, visibility(R.id.offlinePanel));
        // Back first closes an open panel.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.offlinePanel));

        web.setCanGoBack(true);
        // Back then steps back through WebView history when there is any.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);

        webView.loadUrl("https://portal-site.example/movies/");
        // With no history, back on a site page returns to the panel. There, the first back does
        // not finish; the second one does.
        activity.onBackPressed();
        assertEquals(TestSupport.PANEL_URL, web.getLastLoadedUrl());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineAndNotFoundPanelsRetryAndGoHome() {
        loseConnection();
        // Retry hides the offline panel, and the last loaded URL stays about:blank.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, visibility(R.id.offlinePanel));
        assertEquals("about:blank", web.getLastLoadedUrl());

        String missing = "https://portal-site.example/vip/old-plan";
        // A 404 on a page's main frame, between page start and page finish, shows the not-found
        // panel.
        client.onPageStarted(webView, missing, null);
        client.onReceivedHttpError(webView, mainFrame(missing), new WebResourceResponse("text/html", "utf-8", 404, "Not Found",
                Collections.emptyMap(), null));
        client.onPageFinished(webView, missing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.notFoundPanel));
        webView.loadUrl("about:blank");
        // Retry on the not-found panel loads the failed URL again, the one last reported by
        // onPageStarted.
        activity.findViewById(R.id.notFoundRetryButton).performClick();
        assertEquals(missing, web.getLastLoadedUrl());

        activity.findViewById(R.id.notFoundPanel).setVisibility(View.VISIBLE);
        // Home hides the panel and loads the panel URL.
        activity.findViewById(R.id.notFoundHomeButton).performClick();
        assertEquals(View.GONE, visibility(R.id.notFoundPanel));
        assertEquals(TestSupport.PANEL_URL, web.getLastLoadedUrl());
    }

    /**
     * Only the status-bar top inset is set, in pixels.
     */
    private void applyInsets(int top) {
        activity.findViewById(R.id.rootContainer).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, top, 0, 0)).build());
    }

    @Test
    public void safeAreaInsetsReachSitePagesOnly() {
        float density = activity.getResources().getDisplayMetrics().density;
        // 24 dp in pixels must reach the page as 24px, so the pixel value is divided by the
        // density again.
        applyInsets(Math.round(24 * density));
        assertTrue(web.getLastEvaluatedJavascript().contains("'--kf-native-safe-top','24px'"));

        // On a page outside the site, a new inset is not sent, and the last script still says
        // 24px.
        webView.loadUrl("https://other.example/");
        applyInsets(Math.round(30 * density));
        assertTrue(web.getLastEvaluatedJavascript().contains("'--kf-native-safe-top','24px'"));
    }

    @Test
    public void lastRequestedUrlSurvivesSaveAndRestore() {
        // onPageStarted records the requested URL, which the saved state keeps.
        client.onPageStarted(webView, "https://portal-site.example/vip/plan", null);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // The restored activity's retry button loads the URL from the saved state.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(state).start().restoreInstanceState(state).get();
        restored.findViewById(R.id.notFoundRetryButton).performClick();
        assertEquals("https://portal-site.example/vip/plan", shadowOf((WebView) restored.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
