/*
 * Runs the portal site inside one full-screen WebView and locks every site page outside a small
 * set of account paths until a membership check passes. onCreate builds the views, configures the
 * WebView and starts two background requests: a gate request whose answer picks the first page,
 * and a startup-notice fetch. The gate answer and a DOM check after each page load set
 * membershipUnlocked, gateFlowActive and startupNoticeAudience, which handleNavigation and the
 * back handler then read to send locked pages back to the panel. Downloads from the WebView,
 * notice buttons or file-host links go to the external app named by ADM_PACKAGE or ADM_PRO_PACKAGE
 * or, after name and MIME resolution, to SellaTorDownloadService. Injected CSS, a bundled script
 * and a token-checked JavaScript bridge adapt site pages, receive the window insets and copy
 * links.
 */
package ir.sellator.appnew;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * All state lives in instance fields that are read and written on the UI thread, except the
 * volatile flags that background threads and the JavaScript bridge also touch.
 */
public class MainActivity extends Activity {
    private static final String ADM_PACKAGE = "com.dv.adm";
    private static final String ADM_PRO_PACKAGE = "com.dv.adm.pay";
    /**
     * Gate targets: a VIP member lands on HOME_URL, a visitor who is not logged in or whose gate
     * check failed lands on PANEL_URL, and a logged-in member without a subscription lands on
     * VIP_URL.
     */
    private static final String HOME_URL = "https://portal-site.example/";
    private static final String PANEL_URL = "https://portal-site.example/panel/";
    private static final String VIP_URL = "https://portal-site.example/vip/";
    /**
     * Host compared by isSellaTorHost; the host itself and any subdomain of it count as the site.
     */
    private static final String SITE_HOST = "portal-site.example";
    /**
     * Appended to the WebView's default user agent and sent as the full User-Agent on the gate and
     * notice requests.
     */
    private static final String APP_USER_AGENT = "SellaTorApp/1.0.16 Android";
    private static final String APP_GATE_URL = "https://portal-site.example/wp-json/sellator-app/v1/gate";
    private static final String APP_VERSION = "1.0.16";
    /**
     * A second back press within this many milliseconds of the first closes the activity; presses
     * at 0 ms and 1500 ms exit, while presses at 0 ms and 3000 ms only show the hint toast again.
     */
    private static final long BACK_EXIT_WINDOW_MS = 2200L;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell their callers
     * apart.
     */
    private static final int FILE_CHOOSER_REQUEST = 4101;
    private static final int STORAGE_PERMISSION_REQUEST = 4102;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 4103;

    /**
     * SharedPreferences file that holds one "seen_" + notice id boolean for each notice shown in
     * once_per_notice mode.
     */
    private static final String NOTICE_PREFS = "sellator_app_notices";
    private static final String STARTUP_NOTICE_URL = "https://portal-site.example/wp-json/sellator-app/v1/startup-notice";

    private FrameLayout rootContainer;
    private WebView webView;
    private ProgressBar pageProgress;
    private View offlinePanel;
    private View notFoundPanel;
    private View splashOverlay;
    private TextView splashMessage;
    private FrameLayout fullScreenContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * At most one file-chooser callback is pending; each one must get exactly one onReceiveValue,
     * which happens on the activity result, on replacement by a newer chooser, or in onDestroy.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Holds a download while the storage permission prompt is open; onRequestPermissionsResult
     * queues it on grant and clears it either way, and a second download started before the answer
     * replaces it.
     */
    private PendingDownload pendingDownload;

    /**
     * Default-deny membership lock. Site pages outside the gate stay blocked until the gate
     * endpoint or an account page reports an active VIP or VIP Pro subscription.
     */
    private boolean membershipUnlocked = false;
    /**
     * True while the user is still being walked through panel, login or VIP pages; the first
     * active result on an account page then triggers one redirect to HOME_URL.
     */
    private boolean gateFlowActive = true;
    /**
     * Set just before HOME_URL is loaded so that onPageFinished for the home page wipes the back
     * stack and back cannot return to gate pages.
     */
    private boolean clearHistoryAfterHome = false;
    /**
     * Set by onReceivedHttpError for a main-frame 404, reset in onPageStarted, and read in
     * onPageFinished to show the not-found panel.
     */
    private boolean mainFrame404 = false;
    /**
     * Page to reload from the not-found panel; loadInsideApp and onPageStarted keep it current and
     * it survives recreation through the saved instance state.
     */
    private String lastRequestedUrl = PANEL_URL;
    /**
     * Together these stop overlapping notice fetches and any fetch after one has succeeded.
     */
    private volatile boolean startupNoticeRequestInFlight = false;
    private volatile boolean startupNoticeFetchFinished = false;
    /**
     * Stays null until a fetch succeeds with a configured notice; startupNoticePresentedThisLaunch
     * then allows at most one presentation per activity instance.
     */
    private JSONObject pendingStartupNotice = null;
    private boolean startupNoticePresentedThisLaunch = false;
    /**
     * Counts failed fetches so that at most two retries follow the first attempt.
     */
    private int startupNoticeRetryCount = 0;
    /**
     * Holds "unknown", "vip" or "free"; a notice is only presented once this is "vip" or "free".
     */
    private String startupNoticeAudience = "unknown";

    /**
     * Random per activity instance, substituted into the bundled script; every bridge call must
     * pass it back exactly.
     */
    private final String nativeBridgeToken = UUID.randomUUID().toString();
    /**
     * Recomputed on each page start, commit and finish as whether the main frame is a site URL;
     * volatile because bridge calls read it off the UI thread.
     */
    private volatile boolean nativeBridgeAllowed = false;
    private long lastBackPressedAt = 0L;
    /**
     * The bundled script after placeholder substitution, built once and reused for every page.
     */
    private String appEnhancementScript = null;
    /**
     * Window insets converted to density-independent pixels, published to pages as CSS custom
     * properties and compared so unchanged values are not sent again.
     */
    private int nativeSafeTopCssPx = 0;
    private int nativeSafeRightCssPx = 0;
    private int nativeSafeBottomCssPx = 0;
    private int nativeSafeLeftCssPx = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView, and the edge-to-edge window
        // flags are set before the layout is inflated.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        configureEdgeToEdgeWindow();
        setContentView(R.layout.activity_main);
        applyAppSystemBarsMode();
        // Restarts the download service right away if an earlier session left unfinished tasks in
        // the store.
        resumePendingDownloadsIfNeeded();
        // From Android 13 back gestures reach handleBackNavigation through the dispatcher;
        // onBackPressed covers older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBackNavigation
            );
        }

        rootContainer = findViewById(R.id.rootContainer);
        webView = findViewById(R.id.webView);
        pageProgress = findViewById(R.id.pageProgress);
        offlinePanel = findViewById(R.id.offlinePanel);
        notFoundPanel = findViewById(R.id.notFoundPanel);
        splashOverlay = findViewById(R.id.splashOverlay);
        splashMessage = findViewById(R.id.splashMessage);
        fullScreenContainer = findViewById(R.id.fullScreenContainer);
        // Needs rootContainer, so it runs only after the views are looked up.
        installSafeAreaInsetsBridge();

        TextView retryButton = findViewById(R.id.retryButton);
        TextView notFoundRetryButton = findViewById(R.id.notFoundRetryButton);
        TextView notFoundHomeButton = findViewById(R.id.notFoundHomeButton);
        retryButton.setOnClickListener(v -> retryCurrentPage());
        notFoundRetryButton.setOnClickListener(v -> retryNotFoundPage());
        notFoundHomeButton.setOnClickListener(v -> handleBackFromNotFound());

        // The clients, the bridge and the cookie settings must be in place before any page is
        // restored or loaded.
        configureWebView();
        // Starts the notice fetch now so it runs in parallel with the gate request; the notice
        // waits until an audience is known.
        prefetchStartupNotice();
        if (savedInstanceState != null) {
            // Every outcome of resolveStartupGate later calls loadInsideApp, so a restored page
            // only shows until the gate answers.
            webView.restoreState(savedInstanceState);
        }

        // Reconfirm membership on every launch.
        membershipUnlocked = false;
        gateFlowActive = true;
        showGateSplash("در حال بررسی حساب و اشتراک…");
        // The gate request runs on its own thread; until it answers, the splash stays up and no
        // page is loaded except a restored one.
        resolveStartupGate();
    }

    private void resolveStartupGate() {
        // Cookies are read on the UI thread before the thread starts and forwarded, so the server
        // sees the login session the WebView holds.
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(HOME_URL);

        new Thread(() -> {
            // The REST path is tried first, then the same route through the rest_route query form;
            // the first endpoint that answers 2xx with success=true wins and the loop breaks.
            String[] endpoints = new String[] {
                    APP_GATE_URL + "?platform=android&app_version=" + APP_VERSION,
                    "https://portal-site.example/?rest_route=%2Fsellator-app%2Fv1%2Fgate&platform=android&app_version=" + APP_VERSION
            };
            boolean resolved = false;
            boolean loggedIn = false;
            boolean vipActive = false;
            String tier = "free";

            for (String endpoint : endpoints) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(endpoint);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Cache-Control", "no-store");
                    connection.setRequestProperty("User-Agent", APP_USER_AGENT);
                    connection.setRequestProperty("X-SellaTor-App-Version", APP_VERSION);
                    // The Cookie header is only sent when the WebView holds non-blank cookies for
                    // HOME_URL.
                    if (cookies != null && !cookies.trim().isEmpty()) {
                        connection.setRequestProperty("Cookie", cookies);
                    }

                    int status = connection.getResponseCode();
                    // On a non-2xx status the error stream is read instead; the body is read in
                    // both cases, but only a 2xx body is parsed.
                    InputStream stream = status >= 200 && status < 300
                            ? connection.getInputStream()
                            : connection.getErrorStream();
                    StringBuilder response = new StringBuilder();
                    if (stream != null) {
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                        }
                    }

                    if (status < 200 || status >= 300) {
                        Log.w("SellaTorGate", "Gate HTTP " + status + " from " + endpoint);
                        continue;
                    }

                    // A body that is not JSON throws, lands in the catch below and moves the loop
                    // on to the next endpoint.
                    JSONObject json = new JSONObject(response.toString());
                    if (!json.optBoolean("success", false)) {
                        Log.w("SellaTorGate", "Gate API success=false reason="
                                + json.optString("reason", "unknown"));
                        continue;
                    }

                    resolved = true;
                    loggedIn = json.optBoolean("logged_in", false);
                    // vip_active only counts when logged_in is also true, so success=true,
                    // logged_in=false, vip_active=true resolves to a visitor who is not logged in.
                    vipActive = loggedIn && json.optBoolean("vip_active", false);
                    // When the response has no tier, the default follows vipActive: "vip" for an
                    // active member, "free" otherwise.
                    tier = json.optString("tier", vipActive ? "vip" : "free");
                    Log.i("SellaTorGate", "Gate resolved loggedIn=" + loggedIn
                            + " vipActive=" + vipActive + " tier=" + tier);
                    break;
                } catch (Exception error) {
                    Log.w("SellaTorGate", "App Gate endpoint failed: " + endpoint, error);
                } finally {
                    // Each attempt disconnects its own connection whether it succeeded, failed or
                    // was skipped.
                    if (connection != null) connection.disconnect();
                }
            }

            // Copies into final locals because the UI lambda can only capture effectively final
            // values.
            final boolean resolvedFinal = resolved;
            final boolean loggedInFinal = loggedIn;
            final boolean vipActiveFinal = vipActive;
            final String tierFinal = tier;
            runOnUiThread(() -> {
                // The activity may have closed while the request ran; touching views or the
                // WebView then is skipped.
                if (isFinishing() || isDestroyed()) return;
                // Four outcomes: no endpoint answered or the visitor is not logged in loads the
                // panel; an active VIP unlocks and loads home with history cleared; a logged-in
                // member without a subscription loads the VIP page with the audience set to free.
                if (!resolvedFinal) {
                    membershipUnlocked = false;
                    startupNoticeAudience = "unknown";
                    gateFlowActive = true;
                    showGateSplash("در حال بررسی وضعیت اشتراک…");
                    loadInsideApp(PANEL_URL);
                    return;
                }
                if (!loggedInFinal) {
                    membershipUnlocked = false;
                    startupNoticeAudience = "unknown";
                    gateFlowActive = true;
                    showGateSplash("برای ادامه وارد حساب شوید…");
                    loadInsideApp(PANEL_URL);
                    return;
                }
                if (vipActiveFinal) {
                    membershipUnlocked = true;
                    startupNoticeAudience = "vip";
                    gateFlowActive = false;
                    clearHistoryAfterHome = true;
                    // Only the exact tier "vip_pro" gets the Pro label; any other tier of an
                    // active member shows as VIP.
                    String label = "vip_pro".equals(tierFinal) ? "VIP Pro" : "VIP";
                    showGateSplash("اشتراک " + label + " فعال است؛ ورود به کره‌فا…");
                    loadInsideApp(HOME_URL);
                    return;
                }
                membershipUnlocked = false;
                startupNoticeAudience = "free";
                gateFlowActive = true;
                showGateSplash("اشتراک فعال پیدا نشد؛ انتقال به خرید اشتراک…");
                loadInsideApp(VIP_URL);
            });
        }, "SellaTor-App-Gate").start();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Media may start without a tap, and window.open calls reach onCreateWindow because
        // multiple windows are enabled.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The app token is appended to the stock user agent, so the site can recognise requests
        // coming from the app.
        settings.setUserAgentString(settings.getUserAgentString() + " " + APP_USER_AGENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView on top of the process-wide cookie
        // setting.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new SellaTorWebViewClient());
        webView.setWebChromeClient(new SellaTorChromeClient());
        // Exposed to every page as SellaTorAndroid; each method checks nativeBridgeAllowed and the
        // per-launch token before acting.
        webView.addJavascriptInterface(new SellaTorNativeBridge(), "SellaTorAndroid");
        webView.setDownloadListener(createDownloadListener());
        // A long press on a link opens the copy dialog; returning false leaves the WebView's own
        // long-press handling in place.
        webView.setOnLongClickListener(v -> handleWebViewLongPressCopy());
        webView.setBackgroundColor(0xFF0B0E13);
    }

    private boolean handleWebViewLongPressCopy() {
        // Only acts while a site page is in the main frame, and only for anchor hit types whose
        // extra is an http or https URL.
        if (webView == null || !nativeBridgeAllowed) return false;
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result == null) return false;
        int type = result.getType();
        if (type != WebView.HitTestResult.SRC_ANCHOR_TYPE
                && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        String url = result.getExtra();
        if (!isCopyableHttpLink(url)) return false;
        showCopySingleLinkDialog(url);
        return true;
    }

    /**
     * Accepts only http or https schemes and at most 256 * 1024 = 262144 characters, the same
     * length cap that copyText uses.
     */
    private boolean isCopyableHttpLink(String url) {
        if (url == null) return false;
        String clean = url.trim();
        if (clean.isEmpty() || clean.length() > 256 * 1024) return false;
        try {
            String scheme = Uri.parse(clean).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void showCopySingleLinkDialog(String url) {
        try {
            // A one-item list; picking it copies the URL, and any failure to build the dialog is
            // only logged.
            new AlertDialog.Builder(this)
                    .setTitle("لینک دانلود")
                    .setItems(new CharSequence[] { "کپی لینک" }, (dialog, which) -> copySingleLinkToClipboard(url))
                    .setNegativeButton("انصراف", null)
                    .show();
        } catch (Exception error) {
            Log.w("SellaTorClipboard", "Long-press link menu failed", error);
        }
    }

    private void copySingleLinkToClipboard(String url) {
        // Checks the URL again, so only http or https links ever reach the clipboard.
        if (!isCopyableHttpLink(url)) return;
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                toast("کپی لینک ناموفق بود.");
                return;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("SellaTor download link", url));
            toast("لینک کپی شد.");
        } catch (Exception error) {
            Log.w("SellaTorClipboard", "Cannot copy single link", error);
            toast("کپی لینک ناموفق بود.");
        }
    }

    private DownloadListener createDownloadListener() {
        // Blob and data URLs are rejected because they exist only inside the page and cannot be
        // fetched again by the app or the service.
        return (url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url == null || url.trim().isEmpty()) {
                toast("لینک دانلود نامعتبر است.");
                return;
            }
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                toast("این نوع دانلود مستقیم توسط صفحه پشتیبانی نمی‌شود.");
                return;
            }

            // Null arguments are replaced with defaults so later steps never see null user agent,
            // disposition or MIME type.
            String resolvedUserAgent = userAgent == null ? webView.getSettings().getUserAgentString() : userAgent;
            String resolvedDisposition = contentDisposition == null ? "" : contentDisposition;
            String resolvedMime = mimeType == null ? "application/octet-stream" : mimeType;
            startDownloadWithPermission(new PendingDownload(url, resolvedUserAgent, resolvedDisposition, resolvedMime));
        };
    }

    /**
     * The external app is tried first; only when no hand-off happens does the storage check and
     * the service queue run.
     */
    private void startDownloadWithPermission(PendingDownload download) {
        if (tryOpenDownloadInAdm(download)) {
            return;
        }
        // The runtime storage prompt is only issued on API 23 through 28; on every other version
        // the download is queued directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = download;
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST);
            return;
        }
        enqueueDownload(download);
    }

    /**
     * If the preference is enabled and an ADM build is installed, hand the original
     * file URL directly to ADM. Otherwise keep using SellaTor Native Download Manager V2.
     */
    private boolean tryOpenDownloadInAdm(PendingDownload download) {
        // The preference is read on every download, so changing it takes effect on the next link
        // without a restart.
        if (!DownloadPreferences.preferAdm(this) || download == null || download.url == null
                || download.url.trim().isEmpty()) {
            return false;
        }
        Uri source;
        try {
            source = Uri.parse(download.url);
        } catch (Exception error) {
            return false;
        }
        String scheme = source.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // The package in ADM_PACKAGE is preferred; ADM_PRO_PACKAGE is only used when the first is
        // not installed.
        String targetPackage = isPackageInstalled(ADM_PACKAGE)
                ? ADM_PACKAGE
                : (isPackageInstalled(ADM_PRO_PACKAGE) ? ADM_PRO_PACKAGE : null);
        if (targetPackage == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, source);
            intent.setPackage(targetPackage);
            // NEW_TASK starts the other app in its own task instead of on top of this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            toast("لینک دانلود به ADM ارسال شد.");
            return true;
        } catch (ActivityNotFoundException error) {
            return false;
        } catch (Exception error) {
            Log.w("SellaTor", "ADM hand-off failed; using SellaTor Native Download Manager V2 instead.", error);
            return false;
        }
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            // A missing package throws NameNotFoundException, which the catch turns into false.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Queues one download with the service after resolving its file name, MIME type, target folder
     * and source page.
     */
    private void enqueueDownload(PendingDownload download) {
        try {
            Uri uri = Uri.parse(download.url);
            String scheme = uri.getScheme();
            // The scheme is checked again because this is also reached from the storage permission
            // result and from notice and file-host links.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                toast("این لینک دانلود قابل پردازش نیست.");
                return;
            }

            String fileName = resolveDownloadFilename(download);
            String resolvedMimeType = resolveDownloadMimeType(fileName, download.mimeType);
            // The MIME type comes from the resolved file name, and gallery placement from both, so
            // the name must be resolved first.
            boolean galleryVideo = isGalleryVideo(fileName, resolvedMimeType);
            String sourceUrl = webView.getUrl();
            if (sourceUrl == null || sourceUrl.trim().isEmpty()) sourceUrl = HOME_URL;
            String sourceTitle = webView.getTitle();
            if (sourceTitle == null) sourceTitle = "";
            // Runs of whitespace in the page title collapse to single spaces and the result is cut
            // to 160 characters for the download record.
            sourceTitle = sourceTitle.replaceAll("\\s+", " ").trim();
            if (sourceTitle.length() > 160) sourceTitle = sourceTitle.substring(0, 160).trim();

            // The notification prompt is not awaited; the download is queued whatever the user
            // answers.
            requestDownloadNotificationPermissionIfNeeded();
            SellaTorDownloadService.enqueue(
                    this,
                    download.url,
                    fileName,
                    resolvedMimeType,
                    download.userAgent,
                    sourceUrl,
                    sourceTitle,
                    galleryVideo
            );
            // The toast names the folder that matches the gallery decision passed to the service.
            if (galleryVideo) {
                toast("دانلود شروع شد: " + fileName + "\nمحل ذخیره: Gallery · Movies/SellaTor");
            } else {
                toast("دانلود شروع شد: " + fileName + "\nمحل ذخیره: Downloads/SellaTor");
            }
        } catch (Exception error) {
            toast("شروع دانلود ناموفق بود: " + safeMessage(error));
        }
    }

    /**
     * Restarts the download service when the persisted queue still holds unfinished tasks.
     */
    private void resumePendingDownloadsIfNeeded() {
        // One kick is enough for the whole queue, so the loop stops at the first unfinished task;
        // a failure reading the store is ignored so startup goes on.
        try {
            for (SellaTorDownloadTask task : SellaTorDownloadStore.list(this)) {
                if (task.state == SellaTorDownloadTask.QUEUED
                        || task.state == SellaTorDownloadTask.RUNNING
                        || task.state == SellaTorDownloadTask.WAITING_NETWORK
                        || task.state == SellaTorDownloadTask.WAITING_WIFI) {
                    SellaTorDownloadService.kick(this);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void requestDownloadNotificationPermissionIfNeeded() {
        // The notification permission only exists from Android 13, and the prompt is skipped once
        // it has been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        try {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST);
        } catch (Exception ignored) {
        }
    }

    private String resolveDownloadFilename(PendingDownload download) {
        if (download == null) return "SellaTor-download";

        // Filename sources in priority order: the decoded "p" stream payload, the URL's last path
        // segment, Content-Disposition, URLUtil's guess, and finally "SellaTor-download" with an
        // extension from the MIME type. Each source must pass hasUsefulFilename.
        String original = filenameFromSellaTorStreamUrl(download.url);
        if (hasUsefulFilename(original)) return original;

        String urlName = filenameFromDownloadUrl(download.url);
        if (hasUsefulFilename(urlName)) return urlName;

        String disposition = filenameFromContentDisposition(download.contentDisposition);
        if (hasUsefulFilename(disposition)) return disposition;

        String safeMime = download.mimeType == null ? "application/octet-stream" : download.mimeType;
        String safeUrl = download.url == null ? "" : download.url;
        String safeDisposition = download.contentDisposition == null ? "" : download.contentDisposition;
        String fallback = sanitizeDownloadFilename(URLUtil.guessFileName(safeUrl, safeDisposition, safeMime));
        if (hasUsefulFilename(fallback)) return fallback;

        // Last resort: for example, a MIME type of application/pdf turns the base name into
        // SellaTor-download.pdf.
        String typed = ensureExtensionFromMime("SellaTor-download", download.mimeType);
        return typed.isEmpty() ? "SellaTor-download" : typed;
    }

    /**
     * Takes the file name from the "p" query parameter, decoded as URL-safe Base64; any parse or
     * decode failure returns null so the next source is tried.
     */
    private String filenameFromSellaTorStreamUrl(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        try {
            Uri uri = Uri.parse(url);
            String protectedPayload = uri.getQueryParameter("p");
            if (protectedPayload == null || protectedPayload.trim().isEmpty()) return null;

            // Maps the URL-safe alphabet back to standard Base64 and restores the stripped
            // padding; a payload of length 10 has 10 % 4 = 2, so "==" is added to reach 12.
            String base64 = protectedPayload.trim().replace('-', '+').replace('_', '/');
            int padding = base64.length() % 4;
            if (padding != 0) base64 += "====".substring(padding);

            byte[] decoded;
            try {
                decoded = Base64.decode(base64, Base64.DEFAULT);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
            String payload = new String(decoded, StandardCharsets.UTF_8).trim();
            if (payload.isEmpty()) return null;

            // Backslashes count as separators too, and only the part after the last one is kept; a
            // decoded value of folder/sub/clip.mp4 yields clip.mp4.
            String normalized = payload.replace('\\', '/');
            int slash = normalized.lastIndexOf('/');
            if (slash >= 0) payload = normalized.substring(slash + 1);

            payload = sanitizeDownloadFilename(payload);
            return payload.isEmpty() ? null : payload;
        } catch (Exception ignored) {
            return null;
        }
    }

    private String filenameFromDownloadUrl(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (path == null || path.trim().isEmpty()) return null;
            String last = uri.getLastPathSegment();
            if (last == null || last.trim().isEmpty()) return null;
            last = Uri.decode(last.trim());
            String lower = last.toLowerCase(Locale.US);
            // Names such as download or anything ending in .php are endpoint names, not file
            // names, so they yield null.
            if (lower.equals("sellator-stream.php") || lower.equals("download") || lower.endsWith(".php")) return null;
            last = sanitizeDownloadFilename(last);
            return last.isEmpty() ? null : last;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries the RFC 5987 filename* form before the plain filename form, returning the first name
     * that survives sanitizing.
     */
    private String filenameFromContentDisposition(String disposition) {
        if (disposition == null || disposition.trim().isEmpty()) return null;
        try {
            String value = disposition.trim();
            // For attachment; filename*=UTF-8''na%C3%AFve.txt the group is na%C3%AFve.txt, which
            // URL-decodes to naïve.txt; a malformed escape throws and the outer catch returns
            // null.
            Matcher extendedMatcher = Pattern.compile("(?i)filename\\*\\s*=\\s*(?:UTF-8''|utf-8'')?([^;]+)")
                    .matcher(value);
            if (extendedMatcher.find()) {
                String encoded = extendedMatcher.group(1).trim().replaceAll("^\\\"|\\\"$", "");
                String decoded = URLDecoder.decode(encoded, "UTF-8");
                decoded = sanitizeDownloadFilename(decoded);
                if (!decoded.isEmpty()) return decoded;
            }

            // For filename="a b.zip" the quoted group gives a b.zip; for filename=a.zip; size=3
            // the unquoted group stops at the semicolon and gives a.zip.
            Matcher matcher = Pattern.compile("(?i)filename\\s*=\\s*(?:\\\"([^\\\"]+)\\\"|([^;]+))")
                    .matcher(value);
            if (matcher.find()) {
                String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                name = sanitizeDownloadFilename(name);
                if (!name.isEmpty()) return name;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Rejects empty and generic results, case-insensitively, so resolveDownloadFilename moves on;
     * for example file.bin and Download are both rejected.
     */
    private boolean hasUsefulFilename(String name) {
        if (name == null) return false;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return false;
        String lower = trimmed.toLowerCase(Locale.US);
        return !lower.equals("download")
                && !lower.equals("sellator-download")
                && !lower.endsWith(".php")
                && !lower.endsWith(".bin");
    }

    /**
     * Known extensions win over the server's MIME type, then the platform's extension map, then
     * the server type without parameters, then application/octet-stream.
     */
    private String resolveDownloadMimeType(String fileName, String fallbackMimeType) {
        String extension = "";
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            // A dot in the last position gives no extension, so "movie." falls through to the
            // later sources.
            if (dot >= 0 && dot < fileName.length() - 1) {
                extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            }
        }
        switch (extension) {
            case "mp4":
                return "video/mp4";
            case "m4v":
                return "video/x-m4v";
            case "mkv":
                return "video/mp4";
            case "webm":
                return "video/webm";
            case "mov":
                return "video/quicktime";
            case "mp3":
                return "audio/mpeg";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "wav":
                return "audio/wav";
            case "flac":
                return "audio/flac";
            case "ogg":
                return "audio/ogg";
            case "zip":
                return "application/zip";
            case "rar":
                return "application/vnd.rar";
            case "srt":
                return "application/x-subrip";
            case "ass":
            case "ssa":
                return "text/plain";
            case "vtt":
                return "text/vtt";
            default:
                break;
        }

        String guessed = extension.isEmpty()
                ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (guessed != null && !guessed.trim().isEmpty()) return guessed;
        if (fallbackMimeType != null && !fallbackMimeType.trim().isEmpty()) {
            // Parameters are dropped, so text/plain; charset=utf-8 becomes text/plain.
            String cleanMime = fallbackMimeType.split(";", 2)[0].trim();
            if (!cleanMime.isEmpty()) return cleanMime;
        }
        return "application/octet-stream";
    }

    /**
     * A video MIME type or one of the listed video extensions sends the file to the gallery path
     * instead of the downloads folder.
     */
    private boolean isGalleryVideo(String fileName, String mimeType) {
        String mime = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.US);
        if (mime.startsWith("video/")) return true;
        if (fileName == null) return false;
        String lower = fileName.trim().toLowerCase(Locale.US);
        return lower.endsWith(".mp4")
                || lower.endsWith(".mkv")
                || lower.endsWith(".webm")
                || lower.endsWith(".m4v")
                || lower.endsWith(".mov")
                || lower.endsWith(".avi")
                || lower.endsWith(".3gp")
                || lower.endsWith(".ts")
                || lower.endsWith(".flv");
    }

    private String ensureExtensionFromMime(String safeName, String mimeType) {
        String name = sanitizeDownloadFilename(safeName);
        if (name.isEmpty()) name = "SellaTor-download";
        // A dot after the first character counts as an existing extension; a leading-dot name such
        // as .hidden still gets one added.
        if (name.lastIndexOf('.') > 0) return name;

        String clean = mimeType == null ? "" : mimeType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(clean);
        // A missing or bin extension leaves the name bare, since hasUsefulFilename would reject a
        // .bin name anyway.
        if (ext == null || ext.trim().isEmpty() || "bin".equalsIgnoreCase(ext)) return name;
        return name + "." + ext;
    }

    /**
     * Replaces path separators and reserved characters with underscores and control whitespace
     * with spaces, so a name can never point into another folder; empty input returns an empty
     * string, which callers treat as no name.
     */
    private String sanitizeDownloadFilename(String value) {
        if (value == null) return "";
        String safeName = value
                .replace('\\', '_')
                .replace('/', '_')
                .replace(':', '_')
                .replace('*', '_')
                .replace('?', '_')
                .replace('"', '_')
                .replace('<', '_')
                .replace('>', '_')
                .replace('|', '_')
                .replaceAll("[\\r\\n\\t]", " ")
                .trim();
        // Trailing dots are removed one at a time, so a name made only of dots ends up empty.
        while (safeName.endsWith(".")) {
            safeName = safeName.substring(0, safeName.length() - 1).trim();
        }
        // Names over 220 characters are cut while keeping an extension of up to 12 characters with
        // its dot; a 300-character name ending in .mp4 keeps its first 216 characters plus .mp4
        // for a total of 220.
        if (safeName.length() > 220) {
            int dot = safeName.lastIndexOf('.');
            String ext = (dot > 0 && safeName.length() - dot <= 12) ? safeName.substring(dot) : "";
            safeName = safeName.substring(0, Math.max(1, 220 - ext.length())).trim() + ext;
        }
        return safeName;
    }

    private void inspectLoadedPage(WebView view, String loadedUrl) {
        // The script reports 404 for the site's not-found template, active or free for the
        // membership classes on account widgets, and unknown otherwise or on any error.
        final String script = "(function(){try{"
                + "var nf=document.querySelector('.not-found-page .error-code');"
                + "if(nf&&String(nf.textContent||'').trim()==='404')return '404';"
                + "var active=document.querySelector('.kf-account-usercard.is-vip,.kf-account-usercard.is-pro,"
                + ".kf-account-homehero.is-vip,.kf-account-homehero.is-pro,"
                + ".kf-account-membership-strip.is-vip,.kf-account-membership-strip.is-pro');"
                + "if(active)return 'active';"
                + "var free=document.querySelector('.kf-account-usercard.is-free,.kf-account-homehero.is-free,"
                + ".kf-account-membership-strip.is-free');"
                + "if(free)return 'free';"
                + "return 'unknown';"
                + "}catch(e){return 'unknown';}})()";

        // The callback runs on the UI thread with the result encoded as JSON, which
        // normalizeJsString unwraps before the comparisons.
        view.evaluateJavascript(script, value -> {
            String state = normalizeJsString(value);
            if ("404".equals(state)) {
                showNotFound();
                return;
            }

            // Reaching the login page always relocks membership and clears the audience, so a
            // logout cannot leave the app unlocked.
            if (isLoginUrl(loadedUrl)) {
                membershipUnlocked = false;
                startupNoticeAudience = "unknown";
                hideSplash();
                return;
            }

            // Only the panel and VIP pages can change the membership state; their DOM is taken as
            // the current truth.
            if (isAccountAreaUrl(loadedUrl)) {
                if ("active".equals(state)) {
                    membershipUnlocked = true;
                    startupNoticeAudience = "vip";
                    // The redirect to home happens only once per gate flow; later visits to the
                    // panel while unlocked just hide the splash.
                    if (gateFlowActive) {
                        gateFlowActive = false;
                        if (!isHomeUrl(loadedUrl)) {
                            showGateSplash("اشتراک فعال است؛ ورود به کره‌فا…");
                            clearHistoryAfterHome = true;
                            loadInsideApp(HOME_URL);
                            return;
                        }
                    }
                    hideSplash();
                    return;
                }
                // A free account is locked again and sent to the VIP page unless it is already
                // there, in which case the splash hides and a free-audience notice may show.
                if ("free".equals(state)) {
                    membershipUnlocked = false;
                    startupNoticeAudience = "free";
                    gateFlowActive = true;
                    if (isVipUrl(loadedUrl)) {
                        hideSplash();
                        maybeCheckStartupNotice("free");
                        return;
                    }
                    showGateSplash("اشتراک فعال پیدا نشد؛ انتقال به خرید اشتراک…");
                    loadInsideApp(VIP_URL);
                    return;
                }
                // An unknown state on the VIP page leaves membership as it was and only shows a
                // notice if the audience is already free.
                if (isVipUrl(loadedUrl)) {
                    hideSplash();
                    if ("free".equals(startupNoticeAudience)) maybeCheckStartupNotice("free");
                    return;
                }
            }

            // Any page reached while unlocked hides the splash and may show the VIP notice.
            if (membershipUnlocked) {
                hideSplash();
                maybeCheckStartupNotice("vip");
                return;
            }

            // A locked site page outside the allowed paths, for example a page that was restored
            // or reached by redirect, is replaced with the panel.
            if (isSellaTorUrl(loadedUrl) && !isGateAllowedUrl(loadedUrl)) {
                showGateSplash("برای ادامه، اشتراک حساب بررسی می‌شود…");
                loadInsideApp(PANEL_URL);
                return;
            }
            hideSplash();
        });
    }


    /**
     * Called on commit and again on finish: each call sets the root class and the four inset
     * properties, while the style element's id keeps it from being appended twice.
     */
    private void injectAppModeCss(WebView view) {
        if (view == null) return;
        // The stylesheet hides the site footer, pads the header, account pages and bottom
        // navigation by the native insets on narrow screens, and narrows the login layout to one
        // column.
        String safeAreaJs = "(function(){try{"
                + "document.documentElement.classList.add('sellator-android-app');"
                + "document.documentElement.style.setProperty('--kf-native-safe-top','"
                + nativeSafeTopCssPx + "px');"
                + "document.documentElement.style.setProperty('--kf-native-safe-right','"
                + nativeSafeRightCssPx + "px');"
                + "document.documentElement.style.setProperty('--kf-native-safe-bottom','"
                + nativeSafeBottomCssPx + "px');"
                + "document.documentElement.style.setProperty('--kf-native-safe-left','"
                + nativeSafeLeftCssPx + "px');"
                + "if(!document.getElementById('sellator-android-app-style')){"
                + "var s=document.createElement('style');s.id='sellator-android-app-style';"
                + "s.textContent='footer.site-footer,.site-footer{display:none!important} "
                + "@media(max-width:820px){.sellator-android-app .site-header{padding-top:var(--kf-native-safe-top,0px)!important;height:auto!important} "
                + ".sellator-android-app .site-header .kf-container{width:auto!important;margin-left:max(9px,var(--kf-native-safe-left,0px))!important;margin-right:max(9px,var(--kf-native-safe-right,0px))!important} "
                + "body.kf-panel-body .kf-account-page{padding-top:max(10px,var(--kf-native-safe-top,0px))!important} "
                + "body.kf-panel-body .kf-account-mobile-head{top:max(8px,var(--kf-native-safe-top,0px))!important}} "
                + "@media(max-width:760px){.sellator-android-app .mobile-bottom-nav{right:max(9px,var(--kf-native-safe-right,0px))!important;left:max(9px,var(--kf-native-safe-left,0px))!important;bottom:max(8px,env(safe-area-inset-bottom,8px),var(--kf-native-safe-bottom,0px))!important} "
                + "body:not(.kf-auth-route):not(.kf2-auth-route){padding-bottom:calc(var(--mobile-nav-h,68px) + max(env(safe-area-inset-bottom,0px),var(--kf-native-safe-bottom,0px)) + 12px)!important}} "
                + "body.kf-auth-route .kf-auth-promo,body.kf2-auth-route .kf-auth-promo{display:none!important} "
                + "body.kf-auth-route .kf-auth-shell,body.kf-auth-route .kf-auth-shell--compact,"
                + "body.kf2-auth-route .kf-auth-shell,body.kf2-auth-route .kf-auth-shell--compact{grid-template-columns:1fr!important;max-width:620px!important} "
                + "body.kf-auth-route .kf-auth-page,body.kf2-auth-route .kf-auth-page{padding-top:max(26px,var(--kf-native-safe-top,0px))!important;padding-bottom:max(24px,var(--kf-native-safe-bottom,0px))!important}';"
                + "(document.head||document.documentElement).appendChild(s);}"
                + "}catch(e){}})()";
        view.evaluateJavascript(safeAreaJs, null);
    }

    private void injectAppEnhancements(WebView view) {
        try {
            if (view == null) return;
            // The script is built on first use; if the asset is missing or blank nothing is cached
            // and the next page load tries again.
            if (appEnhancementScript == null) {
                String js = readAssetUtf8("sellator-app.js");
                String css = readAssetUtf8("sellator-app.css");
                if (js == null || js.trim().isEmpty()) return;
                if (css == null) css = "";
                // Both values go through JSONObject.quote, so the placeholders become valid
                // JavaScript string literals whatever the CSS contains.
                appEnhancementScript = js
                        .replace("__SELLATOR_BRIDGE_TOKEN__", JSONObject.quote(nativeBridgeToken))
                        .replace("__SELLATOR_APP_CSS__", JSONObject.quote(css));
            }
            // Evaluated on each commit and each finish, so a typical page load runs it twice.
            view.evaluateJavascript(appEnhancementScript, null);
        } catch (Exception error) {
            Log.w("SellaTorAppUI", "App-only WebView enhancement failed", error);
        }
    }

    private String readAssetUtf8(String assetName) {
        if (assetName == null || assetName.trim().isEmpty()) return null;
        try (InputStream input = getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
            return out.toString();
        } catch (Exception error) {
            Log.w("SellaTorAppUI", "Cannot read app asset: " + assetName, error);
            return null;
        }
    }

    /**
     * Records the audience, makes sure a fetch has run or is running, and presents the notice if
     * it already arrived; whichever of page inspection or fetch completes last ends up showing it.
     */
    private void maybeCheckStartupNotice(String audience) {
        if ("vip".equals(audience) || "free".equals(audience)) startupNoticeAudience = audience;
        prefetchStartupNotice();
        maybePresentStartupNotice();
    }

    private void prefetchStartupNotice() {
        // Returns at once after a successful fetch or while one is in flight, so repeated page
        // loads do not start more requests.
        if (startupNoticeFetchFinished || startupNoticeRequestInFlight) return;
        startupNoticeRequestInFlight = true;
        new Thread(() -> {
            // Both endpoints ask for audience=unknown; maybePresentStartupNotice matches the
            // notice's own audience field against the local audience.
            String[] endpoints = new String[] {
                    STARTUP_NOTICE_URL + "?platform=android&app_version=" + APP_VERSION + "&audience=unknown",
                    "https://portal-site.example/?rest_route=%2Fsellator-app%2Fv1%2Fstartup-notice&platform=android&app_version=" + APP_VERSION + "&audience=unknown"
            };
            JSONObject notice = null;
            boolean succeeded = false;
            Exception lastError = null;
            for (String endpoint : endpoints) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(endpoint);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(12000);
                    // Unlike the gate request, caching is allowed here, and max-age=60 lets a
                    // response up to a minute old be reused.
                    connection.setUseCaches(true);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Cache-Control", "max-age=60");
                    connection.setRequestProperty("User-Agent", APP_USER_AGENT);
                    connection.setRequestProperty("X-SellaTor-App-Version", APP_VERSION);

                    int status = connection.getResponseCode();
                    InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                    StringBuilder response = new StringBuilder();
                    if (stream != null) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) response.append(line);
                        }
                    }
                    if (status < 200 || status >= 300) {
                        Log.w("SellaTorNotice", "Notice HTTP " + status + " from " + endpoint + " body=" + response.substring(0, Math.min(response.length(), 300)));
                        continue;
                    }
                    JSONObject json = new JSONObject(response.toString());
                    if (json.optBoolean("success", false)) {
                        succeeded = true;
                        boolean active = json.optBoolean("active", false);
                        // configured_active is used when present; otherwise the active flag
                        // decides whether the notice object is taken.
                        boolean configured = json.has("configured_active") ? json.optBoolean("configured_active", false) : active;
                        if (configured) {
                            notice = json.optJSONObject("notice");
                        }
                        Log.i("SellaTorNotice", "Notice API version=" + json.optString("version", "?") + " active=" + active
                                + " configured=" + configured + " reason=" + json.optString("reason", "legacy")
                                + " notice=" + (notice != null));
                        // A successful response ends the fetch even without a notice, so nothing
                        // is shown and no retry follows.
                        break;
                    }
                    Log.w("SellaTorNotice", "Notice API success=false");
                } catch (Exception error) {
                    lastError = error;
                    Log.w("SellaTorNotice", "Startup notice endpoint failed: " + endpoint, error);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            final JSONObject finalNotice = notice;
            final boolean finalSucceeded = succeeded;
            final Exception finalLastError = lastError;
            runOnUiThread(() -> {
                // Cleared before any retry is posted so the delayed call can pass the in-flight
                // guard.
                startupNoticeRequestInFlight = false;
                if (finalSucceeded) {
                    startupNoticeFetchFinished = true;
                    startupNoticeRetryCount = 0;
                    pendingStartupNotice = finalNotice;
                    maybePresentStartupNotice();
                    return;
                }
                // Up to two retries are posted, 1200 ms after the first failure and 2400 ms after
                // the second; after a third failure nothing more is tried this launch.
                if (startupNoticeRetryCount < 2 && !isFinishing()) {
                    startupNoticeRetryCount++;
                    long delay = 1200L * startupNoticeRetryCount;
                    webView.postDelayed(this::prefetchStartupNotice, delay);
                    return;
                }
                if (finalLastError != null) {
                    Log.w("SellaTorNotice", "Startup notice unavailable after retries", finalLastError);
                }
            });
        }, "SellaTor-Startup-Notice").start();
    }

    private void maybePresentStartupNotice() {
        // Needs a fetched notice, a known audience and a matching target audience, where "all"
        // matches both vip and free.
        if (startupNoticePresentedThisLaunch || pendingStartupNotice == null) return;
        if (!"vip".equals(startupNoticeAudience) && !"free".equals(startupNoticeAudience)) return;
        String targetAudience = pendingStartupNotice.optString("audience", "all");
        if (!"all".equals(targetAudience) && !startupNoticeAudience.equals(targetAudience)) return;
        String id = pendingStartupNotice.optString("id", "").trim();
        String showMode = pendingStartupNotice.optString("show_mode", "every_launch");
        // A notice already seen in once_per_notice mode is marked as handled without showing, so
        // it is not checked again this launch.
        if ("once_per_notice".equals(showMode) && !id.isEmpty() && isNoticeSeen(id)) {
            startupNoticePresentedThisLaunch = true;
            return;
        }
        // Set before showing, so showStartupNotice returning early for an empty notice still
        // counts as presented.
        startupNoticePresentedThisLaunch = true;
        showStartupNotice(pendingStartupNotice);
    }

    private boolean isNoticeSeen(String id) {
        if (id == null || id.trim().isEmpty()) return false;
        return getSharedPreferences(NOTICE_PREFS, MODE_PRIVATE).getBoolean("seen_" + id, false);
    }

    private void markNoticeSeen(String id) {
        if (id == null || id.trim().isEmpty()) return;
        getSharedPreferences(NOTICE_PREFS, MODE_PRIVATE).edit().putBoolean("seen_" + id, true).apply();
    }

    /**
     * Builds the notice dialog in code as a right-to-left card with a type badge, a title, an
     * optional message and up to two buttons.
     */
    private void showStartupNotice(JSONObject notice) {
        if (notice == null || isFinishing()) return;
        String id = notice.optString("id", "").trim();
        String showMode = notice.optString("show_mode", "every_launch");
        String type = notice.optString("type", "info");
        String title = notice.optString("title", "").trim();
        String message = notice.optString("message", "").trim();
        String buttonText = notice.optString("button_text", "").trim();
        String buttonUrl = notice.optString("button_url", "").trim();
        boolean dismissible = notice.optBoolean("dismissible", true);
        if (title.isEmpty() && message.isEmpty()) return;
        // Checked again because this can be reached with a notice that was marked seen after
        // pendingStartupNotice was set.
        if ("once_per_notice".equals(showMode) && !id.isEmpty() && isNoticeSeen(id)) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // dismissible decides whether back and taps outside close the dialog, and whether the
        // later button exists.
        dialog.setCancelable(dismissible);
        dialog.setCanceledOnTouchOutside(dismissible);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.END);
        card.setPadding(dp(22), dp(22), dp(22), dp(20));
        card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.rgb(21, 26, 34));
        cardBg.setCornerRadius(dp(22));
        cardBg.setStroke(dp(1), Color.rgb(48, 57, 70));
        card.setBackground(cardBg);

        TextView badge = new TextView(this);
        badge.setText(startupNoticeTypeLabel(type));
        badge.setTextColor(startupNoticeAccent(type));
        badge.setTextSize(12f);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(12), dp(6), dp(12), dp(6));
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(Color.rgb(35, 41, 51));
        badgeBg.setCornerRadius(dp(100));
        badge.setBackground(badgeBg);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        badgeParams.gravity = Gravity.END;
        card.addView(badge, badgeParams);

        TextView titleView = new TextView(this);
        titleView.setText(title.isEmpty() ? startupNoticeFallbackTitle(type) : title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.RIGHT);
        titleView.setPadding(0, dp(16), 0, 0);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        card.addView(titleView, titleParams);

        if (!message.isEmpty()) {
            TextView messageView = new TextView(this);
            messageView.setText(message);
            messageView.setTextColor(Color.rgb(211, 215, 222));
            messageView.setTextSize(14.5f);
            messageView.setLineSpacing(0f, 1.25f);
            messageView.setGravity(Gravity.RIGHT);
            messageView.setPadding(0, dp(12), 0, 0);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            card.addView(messageView, messageParams);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        actions.setPadding(0, dp(22), 0, 0);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The action button only appears when a button URL is given; without button text it uses a
        // default label.
        if (!buttonUrl.isEmpty()) {
            TextView primary = new TextView(this);
            primary.setText(buttonText.isEmpty() ? "مشاهده" : buttonText);
            primary.setTextColor(Color.WHITE);
            primary.setTextSize(14f);
            primary.setTypeface(Typeface.DEFAULT_BOLD);
            primary.setGravity(Gravity.CENTER);
            primary.setPadding(dp(18), dp(12), dp(18), dp(12));
            GradientDrawable primaryBg = new GradientDrawable();
            primaryBg.setColor(startupNoticeAccent(type));
            primaryBg.setCornerRadius(dp(13));
            primary.setBackground(primaryBg);
            primary.setOnClickListener(v -> {
                // In once_per_notice mode the notice is marked seen before the action runs, so it
                // will not come back on a later launch.
                if ("once_per_notice".equals(showMode)) markNoticeSeen(id);
                dialog.dismiss();
                handleStartupNoticeAction(buttonUrl);
            });
            actions.addView(primary);
        }

        if (dismissible) {
            TextView later = new TextView(this);
            later.setText("بعداً");
            later.setTextColor(Color.rgb(185, 192, 202));
            later.setTextSize(14f);
            later.setTypeface(Typeface.DEFAULT_BOLD);
            later.setGravity(Gravity.CENTER);
            later.setPadding(dp(16), dp(12), dp(16), dp(12));
            later.setOnClickListener(v -> {
                if ("once_per_notice".equals(showMode)) markNoticeSeen(id);
                dialog.dismiss();
            });
            actions.addView(later);
        }
        if (actions.getChildCount() > 0) card.addView(actions, actionsParams);

        dialog.setContentView(card);
        // Closing by back or outside tap marks the notice seen only when it is dismissible; the
        // app's bar mode is reapplied afterwards.
        dialog.setOnDismissListener(d -> {
            if (dismissible && "once_per_notice".equals(showMode)) markNoticeSeen(id);
            applyAppSystemBarsMode();
        });
        dialog.show();
        // The window is sized after show, when the dialog's window is fully set up.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            // The card is the screen width minus 32 dp, capped at 520 dp; a 1080-pixel screen at
            // density 2.75 gives min(1080 - 88, 1430) = 992 pixels.
            int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(520));
            params.width = width;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.72f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    private String startupNoticeTypeLabel(String type) {
        if ("update".equals(type)) return "آپدیت اپ";
        if ("discount".equals(type)) return "پیشنهاد ویژه";
        if ("important".equals(type)) return "مهم";
        return "اعلان کره‌فا";
    }

    private String startupNoticeFallbackTitle(String type) {
        if ("update".equals(type)) return "نسخه جدید آماده است";
        if ("discount".equals(type)) return "پیشنهاد ویژه کره‌فا";
        if ("important".equals(type)) return "اطلاعیه مهم";
        return "اطلاعیه کره‌فا";
    }

    /**
     * Discount notices use amber and info notices blue; every other type, including update and
     * important, uses red.
     */
    private int startupNoticeAccent(String type) {
        if ("discount".equals(type)) return Color.rgb(245, 166, 35);
        if ("info".equals(type)) return Color.rgb(82, 118, 255);
        return Color.rgb(229, 57, 53);
    }

    /**
     * Routes a notice button: an http or https link to an .apk goes to the download flow, a site
     * link loads in the app, other http links and other schemes open externally, and a link with
     * no scheme is ignored.
     */
    private void handleStartupNoticeAction(String buttonUrl) {
        if (buttonUrl == null || buttonUrl.trim().isEmpty()) return;
        String safeUrl = buttonUrl.trim();
        try {
            Uri uri = Uri.parse(safeUrl);
            String scheme = uri.getScheme();
            if (scheme == null) return;
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
                // The APK gets the Android package MIME type explicitly instead of relying on the
                // server.
                if (path.endsWith(".apk")) {
                    PendingDownload download = new PendingDownload(
                            safeUrl,
                            webView.getSettings().getUserAgentString(),
                            "",
                            "application/vnd.android.package-archive"
                    );
                    startDownloadWithPermission(download);
                    return;
                }
                if (isSellaTorHost(uri.getHost())) {
                    loadInsideApp(safeUrl);
                } else {
                    openExternal(uri);
                }
            } else {
                openExternal(uri);
            }
        } catch (Exception error) {
            toast("باز کردن لینک اعلان ممکن نیست.");
        }
    }

    /**
     * Converts density-independent pixels to pixels; dp(22) at density 3 is 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns true when the app has handled or dropped the URL and false when the WebView should
     * load it itself; empty input is dropped, and unparsable or scheme-less input is left to the
     * WebView.
     */
    private boolean handleNavigation(String url) {
        if (url == null) return true;
        String cleanUrl = url.trim();
        if (cleanUrl.isEmpty()) return true;

        Uri uri;
        try {
            uri = Uri.parse(cleanUrl);
        } catch (Exception ignored) {
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.US);

        if (scheme.equals("http") || scheme.equals("https")) {
            String host = uri.getHost();
            if (host != null) {
                String h = host.toLowerCase(Locale.US);
                // Download-mode links on the file host go straight to the download flow.
                if (("files-host.example".equals(h) || h.endsWith(".files-host.example"))
                        && "download".equalsIgnoreCase(uri.getQueryParameter("mode"))) {
                    PendingDownload download = new PendingDownload(
                            cleanUrl,
                            webView.getSettings().getUserAgentString(),
                            "",
                            "application/octet-stream"
                    );
                    startDownloadWithPermission(download);
                    return true;
                }
                // The listed social, video and store hosts, with their subdomains, always open
                // outside the app.
                if (h.equals("t.me") || h.endsWith(".t.me") || h.equals("telegram.me") || h.endsWith(".telegram.me")
                        || h.equals("instagram.com") || h.endsWith(".instagram.com")
                        || h.equals("youtube.com") || h.endsWith(".youtube.com")
                        || h.equals("youtu.be")
                        || h.equals("play.google.com")) {
                    openExternal(uri);
                    return true;
                }
                // Site pages outside the gate-allowed paths stay blocked until membership is unlocked.
                if (isSellaTorHost(h) && !membershipUnlocked && !isGateAllowedUrl(cleanUrl)) {
                    gateFlowActive = true;
                    showGateSplash("در حال بررسی حساب و اشتراک…");
                    loadInsideApp(PANEL_URL);
                    return true;
                }
                // Every other http or https URL, including other hosts, loads inside the WebView.
                return false;
            }
            return false;
        }

        if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("sms") || scheme.equals("tg")
                || scheme.equals("market") || scheme.equals("whatsapp")) {
            openExternal(uri);
            return true;
        }

        // Intent URLs get the browsable category and lose any explicit component and selector, so
        // they resolve like a normal link; if nothing resolves, an http or https
        // browser_fallback_url loads inside the app instead.
        if (scheme.equals("intent")) {
            try {
                Intent intent = Intent.parseUri(cleanUrl, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null && !fallback.trim().isEmpty() && isHttpOrHttpsUrl(fallback)) {
                    loadInsideApp(fallback.trim());
                }
                return true;
            } catch (Exception ignored) {
                toast("باز کردن این لینک ممکن نیست.");
                return true;
            }
        }

        // Any other scheme is left to the WebView.
        return false;
    }

    private boolean isHttpOrHttpsUrl(String url) {
        if (url == null) return false;
        try {
            String scheme = Uri.parse(url.trim()).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isGateAllowedUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // URLs on other hosts count as allowed; the gate only restricts site pages.
            if (host == null || !isSellaTorHost(host)) return true;
            String path = uri.getPath();
            if (path == null) path = "/";
            path = path.toLowerCase(Locale.US);
            // Only these exact paths, case-insensitively, stay open while locked; /Panel/ is
            // allowed but /panel/orders is not.
            return path.equals("/login") || path.equals("/login/")
                    || path.equals("/panel") || path.equals("/panel/")
                    || path.equals("/vip") || path.equals("/vip/")
                    || path.equals("/wp-login.php")
                    || path.equals("/wp-admin/admin-post.php")
                    || path.equals("/wp-admin/admin-ajax.php");
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isSellaTorUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            return isSellaTorHost(Uri.parse(url).getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isSellaTorHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        // Matches the host or a real subdomain of it: shop.portal-site.example matches, while
        // notportal-site.example does not because a dot must come before the suffix.
        return host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST);
    }

    private boolean isHomeUrl(String url) {
        return urlPathEquals(url, "/");
    }

    private boolean isPanelUrl(String url) {
        return urlPathEquals(url, "/panel") || urlPathEquals(url, "/panel/");
    }

    private boolean isVipUrl(String url) {
        return urlPathEquals(url, "/vip") || urlPathEquals(url, "/vip/");
    }

    private boolean isLoginUrl(String url) {
        return urlPathEquals(url, "/login") || urlPathEquals(url, "/login/");
    }

    private boolean isAccountAreaUrl(String url) {
        return isPanelUrl(url) || isVipUrl(url);
    }

    /**
     * Requires a site host and an exact, case-insensitive path with no trailing-slash handling,
     * which is why callers pass both forms.
     */
    private boolean urlPathEquals(String url, String expectedPath) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            if (!isSellaTorHost(uri.getHost())) return false;
            return expectedPath.equalsIgnoreCase(uri.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * evaluateJavascript returns a JSON value, so the string "\"404\"" becomes 404; a JavaScript
     * null comes back as the word null and matches no state.
     */
    private String normalizeJsString(String value) {
        if (value == null) return "";
        String out = value.trim();
        if (out.length() >= 2 && out.startsWith("\"") && out.endsWith("\"")) {
            out = out.substring(1, out.length() - 1);
        }
        return out.replace("\\\"", "\"").replace("\\n", "\n");
    }

    private void loadInsideApp(String url) {
        if (url == null || url.trim().isEmpty()) return;
        // Recorded before loading so the not-found retry can reload this URL even if the page
        // never starts.
        lastRequestedUrl = url;
        webView.loadUrl(url);
    }

    private void openExternal(Uri uri) {
        try {
            // With no app to handle the URI, the user gets a toast instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            toast("برنامه مناسب برای باز کردن این لینک نصب نیست.");
        }
    }

    private void retryCurrentPage() {
        offlinePanel.setVisibility(View.GONE);
        notFoundPanel.setVisibility(View.GONE);
        // The splash goes up before the network check; with no connection showOffline hides it
        // again and shows the offline panel.
        showGateSplash("در حال اتصال دوباره…");
        if (!hasNetworkConnection()) {
            showOffline();
            return;
        }
        String current = webView.getUrl();
        // Falls back to the panel when the WebView has no URL yet, for example after the very
        // first load failed.
        if (current == null || current.trim().isEmpty()) current = PANEL_URL;
        loadInsideApp(current);
    }

    private void retryNotFoundPage() {
        notFoundPanel.setVisibility(View.GONE);
        showGateSplash("در حال بررسی صفحه…");
        // Uses lastRequestedUrl because onPageStarted and loadInsideApp keep it pointing at the
        // page that returned 404.
        String target = lastRequestedUrl == null || lastRequestedUrl.trim().isEmpty() ? PANEL_URL : lastRequestedUrl;
        loadInsideApp(target);
    }

    private void handleBackFromNotFound() {
        notFoundPanel.setVisibility(View.GONE);
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no history, an unlocked member goes home and anyone else goes to the panel.
            loadInsideApp(membershipUnlocked ? HOME_URL : PANEL_URL);
        }
    }

    private boolean hasNetworkConnection() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // When connectivity cannot be determined the device is treated as online, so the load
            // is attempted and any failure then shows the offline panel.
            if (manager == null) return true;
            @SuppressWarnings("deprecation")
            NetworkInfo active = manager.getActiveNetworkInfo();
            return active != null && active.isConnected();
        } catch (Exception ignored) {
            return true;
        }
    }

    private void showOffline() {
        // Posted to the UI thread because WebView callbacks may call this; the offline and
        // not-found panels are never shown together.
        runOnUiThread(() -> {
            pageProgress.setVisibility(View.GONE);
            hideSplashImmediately();
            notFoundPanel.setVisibility(View.GONE);
            offlinePanel.setVisibility(View.VISIBLE);
        });
    }

    private void showNotFound() {
        runOnUiThread(() -> {
            pageProgress.setVisibility(View.GONE);
            hideSplashImmediately();
            offlinePanel.setVisibility(View.GONE);
            notFoundPanel.setVisibility(View.VISIBLE);
        });
    }

    private void showGateSplash(String message) {
        if (splashMessage != null && message != null && !message.trim().isEmpty()) {
            splashMessage.setText(message);
        }
        // Cancelling a running fade keeps its end action from hiding the splash that is being
        // shown now, since that action only runs when the animation ends normally.
        splashOverlay.animate().cancel();
        splashOverlay.setAlpha(1f);
        splashOverlay.setVisibility(View.VISIBLE);
    }

    private void hideSplash() {
        // Fades out over 220 ms and restores alpha 1 once hidden, so the next showGateSplash
        // starts fully opaque.
        if (splashOverlay.getVisibility() != View.VISIBLE) return;
        splashOverlay.animate().alpha(0f).setDuration(220).withEndAction(() -> {
            splashOverlay.setVisibility(View.GONE);
            splashOverlay.setAlpha(1f);
        }).start();
    }

    private void hideSplashImmediately() {
        splashOverlay.animate().cancel();
        splashOverlay.setVisibility(View.GONE);
        splashOverlay.setAlpha(1f);
    }

    /** Lets the app draw edge-to-edge behind the status and navigation bars. */
    private void configureEdgeToEdgeWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // From Android 9 the layout extends into display cutouts on the short screen edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        // Android 11 and later use setDecorFitsSystemWindows; older versions need the equivalent
        // layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    /**
     * Converts the system bar and display cutout insets to CSS pixels and publishes them
     * to SellaTor pages as custom properties.
     */
    private void installSafeAreaInsetsBridge() {
        if (rootContainer == null) return;
        rootContainer.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // On Android 11 and later the status bar, navigation bar and cutout insets are
            // combined; older versions take the larger of the system window insets and the
            // cutout's safe insets on each side.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.statusBars()
                                | WindowInsets.Type.navigationBars()
                                | WindowInsets.Type.displayCutout()
                );
                left = bars.left;
                top = bars.top;
                right = bars.right;
                bottom = bars.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                    left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                    top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                    right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                    bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
                }
            }
            updateNativeSafeArea(left, top, right, bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Forces a first inset pass, so the values are known before the first page is injected.
        rootContainer.requestApplyInsets();
    }

    private void updateNativeSafeArea(int leftPx, int topPx, int rightPx, int bottomPx) {
        float density = getResources().getDisplayMetrics().density;
        if (density <= 0f) density = 1f;
        // Converts pixels to CSS pixels; a 96-pixel status bar at density 3 becomes 32px, and
        // negative results are clamped to 0.
        int left = Math.max(0, Math.round(leftPx / density));
        int top = Math.max(0, Math.round(topPx / density));
        int right = Math.max(0, Math.round(rightPx / density));
        int bottom = Math.max(0, Math.round(bottomPx / density));
        // When all four values are unchanged nothing is republished to the page.
        if (left == nativeSafeLeftCssPx && top == nativeSafeTopCssPx
                && right == nativeSafeRightCssPx && bottom == nativeSafeBottomCssPx) return;
        nativeSafeLeftCssPx = left;
        nativeSafeTopCssPx = top;
        nativeSafeRightCssPx = right;
        nativeSafeBottomCssPx = bottom;
        publishSafeAreaToWeb();
    }

    private void publishSafeAreaToWeb() {
        // Only site pages receive the values; pages loaded later get them from injectAppModeCss.
        if (webView == null || !isSellaTorUrl(webView.getUrl())) return;
        String safeAreaJs = "(function(){try{var r=document.documentElement;if(!r)return;"
                + "r.style.setProperty('--kf-native-safe-top','" + nativeSafeTopCssPx + "px');"
                + "r.style.setProperty('--kf-native-safe-right','" + nativeSafeRightCssPx + "px');"
                + "r.style.setProperty('--kf-native-safe-bottom','" + nativeSafeBottomCssPx + "px');"
                + "r.style.setProperty('--kf-native-safe-left','" + nativeSafeLeftCssPx + "px');"
                + "}catch(e){}})()";
        webView.evaluateJavascript(safeAreaJs, null);
    }

    private WindowInsetsController getInsetsControllerSafely() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            Window window = getWindow();
            if (window == null) return null;
            // peekDecorView does not create the decor view, so this returns null before the window
            // exists rather than forcing it.
            View decor = window.peekDecorView();
            if (decor == null) return null;
            return decor.getWindowInsetsController();
        } catch (RuntimeException error) {
            Log.w("SellaTorInsets", "InsetsController not ready yet", error);
            return null;
        }
    }

    private void applySystemBarIconAppearance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getInsetsControllerSafely();
            if (controller != null) {
                // The mask covers only the status bar flag, so the navigation bar appearance is
                // left untouched.
                controller.setSystemBarsAppearance(
                        lightSystemBarIcons ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6 to 10 toggle the light status bar flag on the decor view; older versions
            // have no light icons and do nothing.
            View decor = getWindow().getDecorView();
            int visibility = decor.getSystemUiVisibility();
            if (lightSystemBarIcons) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(visibility);
        }
    }

    /**
     * Set through the bridge by the page and applied by both the appearance and bar-mode methods.
     */
    private boolean lightSystemBarIcons = false;

    private void applyAppSystemBarsMode() {
        // Keep the app drawing behind both bars on every Android version.
        configureEdgeToEdgeWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getInsetsControllerSafely();
            if (controller != null) {
                // The status bar stays visible while the navigation bar is hidden until the user
                // swipes.
                controller.show(WindowInsets.Type.statusBars());
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Before Android 11 the same effect uses immersive-sticky flags, adding the light
            // status flag only when light icons are requested on Android 6 or later.
            int flags = lightSystemBarIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        applySystemBarIconAppearance();
    }

    /**
     * Hides every system bar for full-screen video; a swipe shows them only briefly.
     */
    private void enterImmersiveMode() {
        configureEdgeToEdgeWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getInsetsControllerSafely();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    private void hideCustomView() {
        if (customView == null) return;
        // Undoes onShowCustomView in reverse and tells the WebView through the callback that full
        // screen has ended, then releases the keep-on flag and the forced landscape.
        fullScreenContainer.removeAllViews();
        fullScreenContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        applyAppSystemBarsMode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) return;

        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // A multi-select result arrives in ClipData; a single pick arrives through getData; a
            // cancel leaves results null, which tells the page nothing was chosen.
            if (clipData != null && clipData.getItemCount() > 0) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[] { data.getData() };
            }
        }
        // The callback is answered exactly once and then dropped, so the next chooser can start.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // Notifications are optional. Downloads continue even when the user declines this prompt.
            return;
        }
        if (requestCode != STORAGE_PERMISSION_REQUEST) return;

        // A grant queues the parked download; a denial drops it with a toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingDownload != null) enqueueDownload(pendingDownload);
        } else {
            toast("برای ذخیره دانلود در این نسخه اندروید، دسترسی حافظه لازم است.");
        }
        pendingDownload = null;
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * Back closes things in order: full-screen video, the offline panel, the not-found panel,
     * WebView history, then sends an unlocked member home or a locked site page to the panel, and
     * only then uses the double-press exit.
     */
    private void handleBackNavigation() {
        if (customView != null) {
            hideCustomView();
            return;
        }
        if (offlinePanel.getVisibility() == View.VISIBLE) {
            offlinePanel.setVisibility(View.GONE);
            return;
        }
        if (notFoundPanel.getVisibility() == View.VISIBLE) {
            handleBackFromNotFound();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }

        String current = webView.getUrl();
        // Home has no history after clearHistoryAfterHome, so back from any other unlocked page
        // returns there first.
        if (membershipUnlocked && current != null && !isHomeUrl(current)) {
            clearHistoryAfterHome = true;
            loadInsideApp(HOME_URL);
            return;
        }
        if (!membershipUnlocked && current != null && isSellaTorUrl(current) && !isGateAllowedUrl(current)) {
            loadInsideApp(PANEL_URL);
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastBackPressedAt > BACK_EXIT_WINDOW_MS) {
            lastBackPressedAt = now;
            toast("برای خروج از SellaTor دوباره دکمه بازگشت را بزنید.");
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The system can restore the bars while the activity is in the background, so the matching
        // mode is reapplied on resume and on regaining focus.
        if (customView == null) {
            applyAppSystemBarsMode();
        } else {
            enterImmersiveMode();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        if (customView == null) {
            applyAppSystemBarsMode();
        } else {
            enterImmersiveMode();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView's back stack and lastRequestedUrl are saved; onRestoreInstanceState runs
        // after onCreate and puts the URL back.
        webView.saveState(outState);
        outState.putString("lastRequestedUrl", lastRequestedUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String restored = savedInstanceState.getString("lastRequestedUrl");
        if (restored != null && !restored.trim().isEmpty()) lastRequestedUrl = restored;
    }

    @Override
    protected void onDestroy() {
        // A pending file chooser is answered with null, so the page is not left waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            // Loading about:blank and clearing history before destroy stops any page activity
            // first.
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        // Destroys popup WebViews that onCreateWindow added and that never navigated or closed;
        // the main WebView was already handled above.
        for (int i = rootContainer.getChildCount() - 1; i >= 0; i--) {
            View child = rootContainer.getChildAt(i);
            if (child instanceof WebView && child != webView) ((WebView) child).destroy();
        }
        super.onDestroy();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private String safeMessage(Exception error) {
        String message = error.getMessage();
        // Falls back to a generic message when the exception has none.
        return message == null || message.trim().isEmpty() ? "خطای نامشخص" : message;
    }

    /**
     * Immutable set of the values a download needs, carried through the permission prompt and the
     * external hand-off.
     */
    private static final class PendingDownload {
        final String url;
        final String userAgent;
        final String contentDisposition;
        final String mimeType;

        PendingDownload(String url, String userAgent, String contentDisposition, String mimeType) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }
    }

    private final class SellaTorNativeBridge {
        @JavascriptInterface
        public boolean setLightSystemBars(String token, boolean light) {
            // Every bridge method checks two things before acting. The current main frame must be
            // a site URL, and the caller must pass the per-launch token that was injected into
            // sellator-app.js. A page that lacks either gets false and nothing runs.
            if (!nativeBridgeAllowed || token == null || !nativeBridgeToken.equals(token)) return false;
            // Bridge calls arrive off the UI thread, so the window change is posted; the call
            // returns true as soon as it is accepted.
            runOnUiThread(() -> {
                lightSystemBarIcons = light;
                applySystemBarIconAppearance();
            });
            return true;
        }

        @JavascriptInterface
        public boolean openDownloads(String token) {
            if (!nativeBridgeAllowed || token == null || !nativeBridgeToken.equals(token)) return false;
            // Opens the downloads screen on the UI thread; a failure is logged and shown as a
            // toast.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(MainActivity.this, DownloadsActivity.class));
                } catch (Exception error) {
                    Log.w("SellaTorDownloads", "Cannot open downloads screen", error);
                    toast("باز کردن دانلودها ناموفق بود.");
                }
            });
            return true;
        }

        @JavascriptInterface
        public boolean copyText(String token, String text) {
            if (!nativeBridgeAllowed || token == null || !nativeBridgeToken.equals(token)) {
                return false;
            }
            // Blank text and text longer than 262144 characters are refused with false.
            if (text == null || text.trim().isEmpty() || text.length() > 256 * 1024) {
                return false;
            }
            try {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return false;
                clipboard.setPrimaryClip(ClipData.newPlainText("SellaTor links", text));
                return true;
            } catch (Exception error) {
                Log.w("SellaTorClipboard", "Native clipboard write failed", error);
                return false;
            }
        }
    }

    private final class SellaTorWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each navigation resets the 404 flag and both error panels and sets bridge access for
            // the new URL before any page script runs.
            mainFrame404 = false;
            offlinePanel.setVisibility(View.GONE);
            notFoundPanel.setVisibility(View.GONE);
            pageProgress.setVisibility(View.VISIBLE);
            nativeBridgeAllowed = isSellaTorUrl(url);
            if (url != null && !url.trim().isEmpty()) lastRequestedUrl = url;
            // Opening the login page relocks membership and restarts the gate flow.
            if (isLoginUrl(url)) {
                membershipUnlocked = false;
                gateFlowActive = true;
            }
            if (!membershipUnlocked && isPanelUrl(url)) {
                showGateSplash("در حال بررسی وضعیت اشتراک…");
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Injecting at commit styles the page as soon as it is first drawn instead of waiting
            // for all resources.
            nativeBridgeAllowed = isSellaTorUrl(url);
            injectAppModeCss(view);
            injectAppEnhancements(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Flushing writes cookies to storage, so the next launch's gate request can send the
            // current session.
            CookieManager.getInstance().flush();
            nativeBridgeAllowed = isSellaTorUrl(url);
            injectAppModeCss(view);
            injectAppEnhancements(view);
            offlinePanel.setVisibility(View.GONE);
            // The 404 check comes first, so a missing page neither clears history nor changes
            // membership.
            if (mainFrame404) {
                showNotFound();
                return;
            }
            // History is cleared only on the home page and only once for each request.
            if (clearHistoryAfterHome && isHomeUrl(url)) {
                view.clearHistory();
                clearHistoryAfterHome = false;
            }
            inspectLoadedPage(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleNavigation(uri == null ? "" : uri.toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleNavigation(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures show the offline panel; failing images or scripts are
            // ignored.
            if (request != null && request.isForMainFrame()) {
                showOffline();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String current = view == null ? null : view.getUrl();
            // On older versions there is no request object, so a failure counts as main-frame only
            // when its URL is the page's current URL.
            if (current != null && failingUrl != null && current.equals(failingUrl)) {
                showOffline();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only a main-frame 404 is recorded; onPageFinished then shows the not-found panel.
            if (request != null && request.isForMainFrame() && errorResponse != null
                    && errorResponse.getStatusCode() == 404) {
                mainFrame404 = true;
            }
        }
    }

    private final class SellaTorChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            pageProgress.setProgress(newProgress);
            // The bar hides at 100 percent and shows for any lower value.
            pageProgress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            // A chooser that is still open is answered with null before the new callback replaces
            // it.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = callback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String[] params = fileChooserParams == null ? null : fileChooserParams.getAcceptTypes();
            java.util.List<String> mimeTypes = new java.util.ArrayList<>();
            if (params != null) {
                for (String value : params) {
                    if (value != null && !value.trim().isEmpty()) mimeTypes.add(value.trim());
                }
            }
            // One accepted type becomes the intent type; several go into EXTRA_MIME_TYPES with a
            // wildcard base type; none means any file.
            if (mimeTypes.size() == 1) {
                intent.setType(mimeTypes.get(0));
            } else {
                intent.setType("*/*");
                if (!mimeTypes.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
                }
            }
            if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            try {
                startActivityForResult(Intent.createChooser(intent, "انتخاب فایل برای SellaTor"), FILE_CHOOSER_REQUEST);
            } catch (ActivityNotFoundException error) {
                // Returning false after clearing the callback tells the WebView the chooser did
                // not open.
                filePathCallback = null;
                toast("برنامه‌ای برای انتخاب فایل پیدا نشد.");
                return false;
            }
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second full-screen request while one is showing is refused at once through its own
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            fullScreenContainer.removeAllViews();
            fullScreenContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            fullScreenContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            // The screen stays on and the orientation follows the sensor in landscape while video
            // is full screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            enterImmersiveMode();
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Popups get a hidden 1x1 WebView that only captures the first URL the new window
            // navigates to. That URL is routed through handleNavigation or loaded in the main
            // WebView, and the temporary view is then removed and destroyed; a popup closed first
            // is removed then, and one that never navigates goes with the activity.
            WebView tempWebView = new WebView(MainActivity.this);
            tempWebView.getSettings().setJavaScriptEnabled(true);
            tempWebView.getSettings().setDomStorageEnabled(true);
            tempWebView.setVisibility(View.INVISIBLE);
            rootContainer.addView(tempWebView, new FrameLayout.LayoutParams(1, 1));
            tempWebView.setWebViewClient(new WebViewClient() {
                private boolean route(String target) {
                    if (target == null || target.trim().isEmpty()) return true;
                    // A target that handleNavigation leaves to the WebView and that is http or
                    // https loads in the main WebView; the popup view is removed in every case.
                    if (!handleNavigation(target) && isHttpOrHttpsUrl(target)) loadInsideApp(target);
                    rootContainer.removeView(tempWebView);
                    tempWebView.destroy();
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView routeView, WebResourceRequest request) {
                    return route(request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView routeView, String target) {
                    return route(target);
                }
            });
            tempWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    rootContainer.removeView(tempWebView);
                    tempWebView.destroy();
                }
            });
            // Handing the new view back through the transport message is how the WebView completes
            // window creation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(tempWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Camera, microphone and other resources are granted in full only to site origins;
            // every other origin is denied.
            String host = request.getOrigin() == null ? null : request.getOrigin().getHost();
            if (host != null && isSellaTorHost(host)) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    }
}
