/*
 * Wraps one chat web page, served over HTTPS from a fixed host, in a native top bar, and connects
 * that page to native notification, file and theme features. onCreate builds the view tree,
 * configures the WebView and loads CHAT. When onPageFinished sees the chat URL it sets pageReady,
 * and from then on workspaceAction drives the page by evaluating workspace.js with an action name
 * such as watch, open-session, refresh-current, list, select or close-sidebar. The page calls back
 * through NativeBridge with the login token, the active session, the theme and file requests,
 * which feed NotifyStore and TaskMonitorService. NotifyStore in turn calls this activity as a
 * Listener to refresh the bell icon, the open settings dialog and the current session. State
 * shared across these paths: pageReady, pendingOpenSessionId, lastSyncedRefreshMs, the pending
 * upload callback and the dialog-bound TextViews.
 */
package cn.fenmerex.jcode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements NotifyStore.Listener {
  /**
   * isHub compares this value case-insensitively with the encoded authority, so a URL that adds a
   * port or user info to the host does not count as the hub.
   */
  private static final String HOST = "hub.example";
  private static final String CHAT = "https://" + HOST + "/chat";
  /**
   * Both request codes only have to differ from each other; onActivityResult and
   * onRequestPermissionsResult use them to ignore results meant for other requests.
   */
  private static final int PICK_FILES = 48;
  private static final int REQ_POST_NOTIFICATIONS = 49;
  private static final int DARK_BG = Color.rgb(14, 16, 21);
  private static final int LIGHT_BG = Color.rgb(255, 255, 255);
  /**
   * Pending file-chooser callback from the page, with at most one held at a time; every path that
   * replaces or drops it first passes null or the picked URIs to it.
   */
  private ValueCallback<Uri[]> upload;
  private WebView web;
  private ProgressBar progress;
  private TextView targetText;
  private LinearLayout errorPane, rootLayout, bannerPane;
  private FrameLayout contentFrame;
  private TextView errorText, bannerTitle, bannerBody;
  private ImageButton notifyButton, menuButton;
  private TextView brandTitle;
  private View topDivider;
  /**
   * Set only while the notification settings dialog is built and showing;
   * refreshNotifyDialogStatus writes into them only when they are non-null.
   */
  private TextView notifyDialogStatus, notifyDialogLogs;
  /**
   * Both assets are read once in onCreate; workspaceScript must evaluate to a function, because
   * workspaceAction wraps it in parentheses and calls it.
   */
  private String workspaceScript, mobileStyles;
  /**
   * An empty string means nothing is waiting; it is filled by a launch intent or an alert's view
   * button and cleared by tryOpenPendingSession.
   */
  private String pendingOpenSessionId = "";
  /**
   * Set to true only in onPageFinished for the chat URL; most page actions are skipped until then
   * because the injected script needs the loaded page.
   */
  private boolean pageReady = false;
  private boolean darkTheme = true;
  /**
   * Stays 0 until the first onPause, which lets onResume tell a cold start apart from a real
   * return from the background.
   */
  private long lastPausedAtMs = 0;
  /**
   * Time of the last refresh that actually ran; triggerSessionRefresh uses it to drop calls that
   * come within 900 ms of it.
   */
  private long lastSyncedRefreshMs = 0;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private AlertDialog activeAlertDialog;
  private AppUpdater appUpdater;
  private StaticAssetCache assetCache;

  /**
   * Kept as a single instance so removeCallbacks can cancel a pending auto-hide when the banner is
   * shown again, closed by hand, or the activity is destroyed.
   */
  private final Runnable hideBannerRunnable = () -> {
    if (bannerPane != null) bannerPane.setVisibility(View.GONE);
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    WebView.setWebContentsDebuggingEnabled(false);
    // Channels are created before any monitor start below, so notifications posted by the service
    // have a channel to go to.
    TaskMonitorService.ensureChannels(this);
    assetCache = new StaticAssetCache(this);
    // The cache is created and warmed before the WebView exists, because shouldInterceptRequest
    // asks it for every request from the first load on.
    assetCache.prewarmAsync();

    // 启动后稍候自检更新
    appUpdater = new AppUpdater(this);
    // The update check waits 1800 ms; the guard covers the activity finishing during that delay.
    mainHandler.postDelayed(() -> {
      if (!isFinishing() && !isDestroyed() && appUpdater != null) appUpdater.checkForUpdates(false);
    }, 1800);

    // 若已登录并开启后台监听，冷启动后尽早恢复后台服务，
    // 避免「已有 token、却没有任何监听」的静默中断。
    if (NotifyStore.isEnabled(this) && !NotifyStore.getToken(this).isEmpty()) {
      // A failure to start the service is swallowed so it cannot abort onCreate; onResume later
      // retries with reconnectNow when the connection is down.
      try { TaskMonitorService.startMonitor(this); } catch (RuntimeException ignored) {}
    }
    // readAsset throws IllegalStateException for a missing asset, so either file being absent
    // makes onCreate fail.
    workspaceScript = readAsset("workspace.js");
    mobileStyles = readAsset("mobile.css");

    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setBackgroundColor(DARK_BG);
    getWindow().setStatusBarColor(DARK_BG);
    getWindow().setNavigationBarColor(DARK_BG);
    // From API 35 the window is drawn edge to edge, so the root pads itself by the system bar,
    // display cutout and keyboard insets to keep the bar and the WebView out from under them;
    // returning CONSUMED stops the children from applying the same insets again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      rootLayout.setOnApplyWindowInsetsListener((v, insets) -> {
        android.graphics.Insets p = insets.getInsets(
            android.view.WindowInsets.Type.systemBars()
                | android.view.WindowInsets.Type.displayCutout()
                | android.view.WindowInsets.Type.ime());
        rootLayout.setPadding(p.left, p.top, p.right, p.bottom);
        return android.view.WindowInsets.CONSUMED;
      });
    }
    setContentView(rootLayout);

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(8), 0, dp(10), 0);
    rootLayout.addView(top, MATCH_PARENT, dp(50));

    menuButton = new ImageButton(this);
    menuButton.setBackgroundColor(Color.TRANSPARENT);
    menuButton.setImageResource(R.drawable.ic_menu_dark);
    menuButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    menuButton.setPadding(dp(8), dp(8), dp(8), dp(8));
    menuButton.setContentDescription("打开或关闭侧边栏");
    menuButton.setOnClickListener(v -> {
      // Taps before the page is ready do nothing, since the sidebar is toggled by the injected
      // script.
      if (pageReady && web != null) workspaceAction("toggle-sidebar", "", "", null);
    });
    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(dp(40), dp(40));
    mlp.setMarginEnd(dp(4));
    top.addView(menuButton, mlp);

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.ic_jcode);
    top.addView(logo, dp(26), dp(26));
    LinearLayout titleCol = new LinearLayout(this);
    titleCol.setOrientation(LinearLayout.VERTICAL);
    titleCol.setPadding(dp(6), 0, dp(4), 0);
    top.addView(titleCol, WRAP_CONTENT, WRAP_CONTENT);
    brandTitle = new TextView(this);
    brandTitle.setText(R.string.brand); brandTitle.setTextColor(Color.WHITE); brandTitle.setTextSize(17);
    // 安卓侧始终保持单行：宽屏下也不换行
    brandTitle.setSingleLine(true);
    brandTitle.setMaxLines(1);
    brandTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    titleCol.addView(brandTitle);
    // A zero-width view with weight 1 takes all spare width, pushing the bell and workspace
    // buttons to the end of the bar.
    top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

    notifyButton = new ImageButton(this);
    notifyButton.setBackgroundResource(R.drawable.workspace_button);
    notifyButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    notifyButton.setPadding(dp(9), dp(9), dp(9), dp(9));
    notifyButton.setContentDescription("任务完成提醒设置（长按可一键开关）");
    notifyButton.setOnClickListener(v -> openNotifySettings());
    notifyButton.setOnLongClickListener(v -> { toggleNotificationsQuick(); return true; });
    LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(dp(40), dp(40));
    nlp.setMarginEnd(dp(8));
    top.addView(notifyButton, nlp);

    Button targetButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
    targetButton.setText("工作区 ▾");
    targetButton.setTextColor(Color.rgb(191, 212, 252));
    targetButton.setTextSize(13.5f);
    // 按钮文字始终单行；同时按钮本身限制最大宽度（约屏宽 2/5），
    // 超出按钮内部按需显示省略号——宽/窄屏表现一致，永不折行撑高栏目。
    targetButton.setSingleLine(true);
    targetButton.setMaxLines(1);
    targetButton.setEllipsize(android.text.TextUtils.TruncateAt.END);
    // The cap is the smaller of 140 dp and two fifths of the screen width; for example at 720 px
    // wide and density 3, dp(140) is 420 and wsMax is 288, so the button is capped at 288 px.
    int wsMax = getResources().getDisplayMetrics().widthPixels * 2 / 5;
    targetButton.setMaxWidth(Math.min(dp(140), wsMax));
    targetButton.setPadding(dp(12), 0, dp(10), 0);
    targetButton.setBackgroundResource(R.drawable.workspace_button);
    targetButton.setContentDescription("选择工作区");
    targetButton.setOnClickListener(v -> openWorkspaces());
    // A Button is a TextView, so targetText is this button itself; onReceivedTitle and showError
    // relabel it.
    targetText = targetButton;
    top.addView(targetButton, WRAP_CONTENT, dp(40));

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    rootLayout.addView(progress, MATCH_PARENT, dp(2));

    topDivider = new View(this);
    topDivider.setBackgroundColor(Color.argb(22, 255, 255, 255));
    rootLayout.addView(topDivider, MATCH_PARENT, 1);

    contentFrame = new FrameLayout(this);
    contentFrame.setBackgroundColor(DARK_BG);
    // Height 0 with weight 1 lets the content frame take all height left under the bar, the
    // progress line and the divider.
    rootLayout.addView(contentFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    web = new WebView(this);
    web.setBackgroundColor(DARK_BG);
    // The renderer keeps important priority, and the false argument keeps that priority even while
    // the WebView is not visible.
    web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    // Children of the FrameLayout stack in the order they are added, so the banner and then the
    // full-size error pane are drawn above the WebView.
    contentFrame.addView(web);
    makeBannerPane(contentFrame);
    makeErrorPane(contentFrame);
    // Registered here and removed in onDestroy; from this point NotifyStore may call
    // onStatusChanged, onSessionSynced and onForegroundAlert.
    NotifyStore.addListener(this);
    updateNotifyButtonIcon();
    // The intent's session ID is taken before the first load, so it is already waiting when
    // onPageFinished calls tryOpenPendingSession.
    extractIntentSession(getIntent());
    configureWeb();
    web.loadUrl(CHAT);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this newest intent instead of the one the activity
    // was started with.
    setIntent(intent);
    extractIntentSession(intent);
    // If the page is already ready the session opens at once; otherwise it stays pending until
    // onPageFinished.
    tryOpenPendingSession();
  }

  @Override protected void onResume() {
    super.onResume();
    NotifyStore.setAppForeground(true);
    updateNotifyButtonIcon();
    // 切回前台时续传待完成的安装流程
    if (appUpdater != null) appUpdater.resumePendingInstallIfPermitted();
    // 切回前台：若后台连接已掉线，立刻重连一次
    if (NotifyStore.isEnabled(this) && !NotifyStore.getToken(this).isEmpty() && !NotifyStore.isConnected()) {
      TaskMonitorService.reconnectNow(this);
    }

    // 从后台切回前台时自动刷新当前会话并滚到最新。
    // 仅当真正从后台返回（暂停≥1秒）才刷；冷启动/首次加载不刷；有待打开通知则交给跳转流程。
    if (pageReady && lastPausedAtMs > 0
        && (System.currentTimeMillis() - lastPausedAtMs) >= 1000
        && pendingOpenSessionId.isEmpty() && web != null) {
      triggerSessionRefresh("");
      workspaceAction("scroll-bottom", "", "", null);
      // 稍后再补一次刷新与滚动
      mainHandler.postDelayed(() -> {
        if (NotifyStore.isAppForeground() && pageReady && pendingOpenSessionId.isEmpty() && web != null) {
          triggerSessionRefresh("");
          workspaceAction("scroll-bottom", "", "", null);
        }
      }, 1600);
    }
  }

  @Override protected void onPause() {
    // Marks the app as background before super, and records the pause time that onResume compares
    // against.
    NotifyStore.setAppForeground(false);
    lastPausedAtMs = System.currentTimeMillis();
    super.onPause();
  }

  /**
   * Blank or missing IDs leave any earlier pending ID in place; a valid ID is trimmed and its
   * extra removed, so the same intent seen again through getIntent does not reopen it.
   */
  private void extractIntentSession(Intent intent) {
    if (intent == null) return;
    String id = intent.getStringExtra(TaskMonitorService.EXTRA_SESSION_ID);
    if (id != null && !id.trim().isEmpty()) {
      pendingOpenSessionId = id.trim();
      intent.removeExtra(TaskMonitorService.EXTRA_SESSION_ID);
    }
  }

  /** 页面就绪后打开待绑定的任务会话（由通知点击/冷启动触发）。 */
  private void tryOpenPendingSession() {
    // The pending ID is cleared before the action runs, so each request opens its session at most
    // once even if this is called again.
    if (!pageReady || pendingOpenSessionId.isEmpty() || web == null) return;
    String sid = pendingOpenSessionId;
    pendingOpenSessionId = "";
    workspaceAction("open-session", sid, "", null);
  }

  /**
   * Converts dp to pixels with rounding; for example 14 dp at density 2.75 is 38.5, which rounds
   * to 39 px.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Reads the asset as UTF-8 line by line and rejoins it with '\n', so any line endings become
   * '\n' and the text always ends with one.
   */
  private String readAsset(String name) {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(getAssets().open(name), StandardCharsets.UTF_8))) {
      StringBuilder out = new StringBuilder();
      for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
      return out.toString();
    } catch (IOException error) { throw new IllegalStateException("Missing " + name, error); }
  }

  /**
   * Only HTTPS URLs whose encoded authority equals HOST, ignoring case, count as the hub; a null
   * URI gives false.
   */
  private static boolean isHub(Uri uri) {
    return uri != null && "https".equalsIgnoreCase(uri.getScheme())
        && HOST.equalsIgnoreCase(uri.getEncodedAuthority());
  }

  /**
   * Compares the path exactly, without the query, so a chat URL with a query string matches but
   * one with a trailing slash does not.
   */
  private static boolean isChat(Uri uri) { return isHub(uri) && "/chat".equals(uri.getEncodedPath()); }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  private void configureWeb() {
    // JavaScript and DOM storage are on for the chat page, while file, content and mixed HTTP
    // content are refused.
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Cookie setup failure is ignored; the page then still loads but its login may not persist.
    try {
      CookieManager cookies = CookieManager.getInstance();
      cookies.setAcceptCookie(true);
      cookies.setAcceptThirdPartyCookies(web, true);
    } catch (RuntimeException ignored) {}
    // The bridge is exposed to whatever page is loaded; the bridge's token, notifying and file
    // methods first check that the current URL is the chat page.
    web.addJavascriptInterface(new NativeBridge(), "JcodeAndroid");

    web.setWebViewClient(new WebViewClient() {
      // The asset cache either returns a response or null, and null falls through to the normal
      // network load.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (assetCache != null && request != null) {
          WebResourceResponse cached = assetCache.intercept(request.getUrl(), request.getMethod());
          if (cached != null) return cached;
        }
        return super.shouldInterceptRequest(view, request);
      }

      // The watch action runs both at commit and at finish, so the mobile styles apply as soon as
      // content is visible and again once the page has fully loaded.
      @Override public void onPageCommitVisible(WebView view, String url) {
        if (isChat(safeParse(url))) workspaceAction("watch", mobileStyles, "", null);
      }

      @Override public void onPageFinished(WebView view, String url) {
        if (isChat(safeParse(url))) {
          pageReady = true;
          workspaceAction("watch", mobileStyles, "", null);
          tryOpenPendingSession();
        }
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only top-level navigations are filtered; frames inside the page load normally.
        if (!request.isForMainFrame()) return false;
        Uri uri = request.getUrl();
        if (isChat(uri)) return false;
        // A hub file link opened by a user gesture previews in-app unless it has download=1, in
        // which case returning false lets the WebView fetch it and hand it to the
        // DownloadListener. The same link without a gesture is blocked by returning true.
        if (isHub(uri) && uri.getPath() != null && uri.getPath().startsWith("/api/files/")) {
          // 点击聊天内文件：在应用内 FilePreviewActivity 预览；仅显式下载意图走系统下载管理器。
          if (request.hasGesture()) {
            String dl = uri.getQueryParameter("download");
            if ("1".equals(dl)) return false; // 真正下载：交给 DownloadListener 经 DownloadManager
            openInAppPreview(uri, "");
          }
        } else if (request.hasGesture() && "https".equalsIgnoreCase(uri.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (ActivityNotFoundException error) { notice("未找到可打开此链接的浏览器"); }
        }
        return true;
      }

      // Only main-frame failures show the error pane; failed subresources such as images are
      // ignored.
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) showError("请检查网络连接，然后重试。");
      }

      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                WebResourceResponse response) {
        // Same main-frame rule for HTTP errors; the status code is shown in the message.
        if (request.isForMainFrame()) showError("工作台返回 HTTP " + response.getStatusCode() + "，请稍后重试。");
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onReceivedTitle(WebView view, String title) {
        // Maps the page title after the fixed prefix to the button label: the mobile workbench
        // title gives the default workspace label, a value starting with the empty-mount text
        // gives the empty-mount label, and anything else gives the mount label.
        if (title != null && title.startsWith("Jcode · ")) {
          String value = title.substring("Jcode · ".length());
          String button = "移动工作台".equals(value) ? "工作区 ▾" : (value.startsWith("空挂载") ? "空挂载 ▾" : "工作区挂载 ▾");
          targetText.setText(button);
          targetText.setContentDescription("选择工作区，当前" + value);
        }
      }

      @Override public void onProgressChanged(WebView view, int value) {
        // INVISIBLE rather than GONE keeps the 2 dp row in place, so the content below does not
        // shift when loading ends.
        progress.setProgress(value); progress.setVisibility(value < 100 ? View.VISIBLE : View.INVISIBLE);
      }

      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A still-pending callback from an earlier chooser is completed with null before being
        // replaced.
        if (upload != null) upload.onReceiveValue(null);
        upload = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Multiple selection is allowed only when the page asked for multiple files.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);
        try { startActivityForResult(intent, PICK_FILES); }
        catch (ActivityNotFoundException error) { upload.onReceiveValue(null); upload=null; notice("未找到系统文件选择器"); }
        return true;
      }
    });

    // 兜底：仅真正的 /api/files/ 下载意图走 DownloadManager；其余文件链接在应用内预览。
    web.setDownloadListener((url, agent, disposition, mime, length) -> {
      Uri uri = Uri.parse(url);
      if (isHub(uri) && uri.getPath() != null && uri.getPath().startsWith("/api/files/")
          && !"1".equals(uri.getQueryParameter("download"))) {
        // 非显式下载则按预览在应用内打开
        openInAppPreview(uri, "");
        return;
      }
      download(uri,"",disposition,mime);
    });
  }

  /** 在应用内预览本服务器文件。 */
  private void openInAppPreview(Uri uri, String filename) {
    Intent intent = new Intent(this, FilePreviewActivity.class)
        .putExtra("preview_url", uri.toString())
        .putExtra("preview_filename", filename == null ? "" : filename)
        .putExtra("preview_dark", darkTheme);
    startActivity(intent);
  }

  // ------------------------------------------------------------------
  // 通知 / 后台监听
  // ------------------------------------------------------------------

  /** 来自网页 JS 桥：同步登录 token；为空表示已登出。 */
  private void handleAuthToken(String token) {
    String value = token == null ? "" : token.trim();
    NotifyStore.setToken(this, value);
    if (value.isEmpty()) {
      TaskMonitorService.stopMonitor(this, false);
    } else if (NotifyStore.isEnabled(this)) {
      // 有效登录：若尚未授予通知权限且从未请求过，先请求一次（Android 13+ 运行时权限）；
      // 同时启动后台监听。
      if (!hasNotificationPermission() && !NotifyStore.hasPromptedPermission(this)) {
        NotifyStore.setPromptedPermission(this);
        requestNotificationPermission();
      }
      TaskMonitorService.startMonitor(this);
      // 首次检测到有效登录：弹出完整权限引导（横幅 + 后台/耗电设置）。
      if (!NotifyStore.hasSeenSetupGuide(this)) {
        NotifyStore.setSeenSetupGuide(this);
        // The setup guide is shown once ever, 800 ms later; the flag is stored first so repeated
        // token reports cannot queue it again.
        mainHandler.postDelayed(() -> showPermissionGuideDialog(), 800);
      }
    }
    updateNotifyButtonIcon();
  }

  private boolean hasNotificationPermission() {
    // Below API 33 there is no runtime notification permission, so it counts as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  /** 触发 Android 13+ 的通知运行时权限系统弹窗。 */
  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (hasNotificationPermission()) return;
    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
        REQ_POST_NOTIFICATIONS);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                   int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_POST_NOTIFICATIONS) return;
    // An empty result array, as when the request is cancelled, counts as denied and shows the
    // warning notice.
    boolean granted = grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
    if (granted && NotifyStore.isEnabled(this) && !NotifyStore.getToken(this).isEmpty()) {
      TaskMonitorService.startMonitor(this);
    } else if (!granted) {
      notice("未授予通知权限，切到后台后无法弹出提醒");
    }
    updateNotifyButtonIcon();
    refreshNotifyDialogStatus();
  }

  /** 长按铃铛：一键开/关任务完成提醒，并即时给出提示。 */
  private void toggleNotificationsQuick() {
    // Flips the stored switch and then acts on the old value: turning on asks for permission if
    // needed and starts the monitor only when a token exists; turning off stops the monitor.
    boolean on = NotifyStore.isEnabled(this);
    NotifyStore.setEnabled(this, !on);
    if (!on) {
      if (!hasNotificationPermission()) requestNotificationPermission();
      if (!NotifyStore.getToken(this).isEmpty()) TaskMonitorService.startMonitor(this);
      notice("已开启任务完成提醒（适合跑长任务）");
    } else {
      TaskMonitorService.stopMonitor(this, true);
      notice("已关闭任务完成提醒（短任务免打扰）");
    }
    updateNotifyButtonIcon();
    refreshNotifyDialogStatus();
  }
  /**
   * Recolors every native surface to match the page theme; null checks let it run before or after
   * the views exist.
   */
  private void applyNativeTheme(boolean dark) {
    darkTheme = dark;
    int bg = dark ? DARK_BG : LIGHT_BG;
    // 容器与页面同底色（#0E1015/#FFFFFF）；WebView 底色与主题同源。
    if (rootLayout != null) rootLayout.setBackgroundColor(bg);
    if (contentFrame != null) contentFrame.setBackgroundColor(bg);
    if (web != null) web.setBackgroundColor(bg);
    if (errorPane != null) errorPane.setBackgroundColor(bg);
    getWindow().setStatusBarColor(bg);
    getWindow().setNavigationBarColor(bg);
    // 状态栏/导航图标深浅：暗底白字、浅底深字（API 30+ 用 InsetsController；
    // 旧版本用兼容 flag）。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      android.view.WindowInsetsController ic = getWindow().getInsetsController();
      if (ic != null) {
        int mask = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The second argument is the mask of flags to change: dark passes 0 to clear both
        // light-bar flags and get light icons, while light passes the mask to set them and get
        // dark icons.
        ic.setSystemBarsAppearance(dark ? 0 : mask, mask);
      }
    } else {
      View decor = getWindow().getDecorView();
      @SuppressWarnings("deprecation")
      int flags = decor.getSystemUiVisibility();
      // Older APIs get the same effect by clearing or setting the light status and navigation bar
      // bits in the decor view's flags.
      flags = dark
          ? (flags & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                       | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))
          : (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                   | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
      decor.setSystemUiVisibility(flags);
    }
    if (brandTitle != null) {
      brandTitle.setTextColor(dark ? Color.rgb(245,247,250) : Color.rgb(17,24,39));
    }
    if (menuButton != null) {
      menuButton.setImageResource(dark ? R.drawable.ic_menu_dark : R.drawable.ic_menu_light);
    }
    if (topDivider != null) {
      topDivider.setBackgroundColor(dark ? Color.argb(23,255,255,255) : Color.argb(23,15,23,42));
    }
    int workspaceBg = dark ? R.drawable.workspace_button : R.drawable.workspace_button_light;
    if (targetText != null) {
      targetText.setBackgroundResource(workspaceBg);
      targetText.setTextColor(dark ? Color.rgb(191,212,252) : Color.rgb(0,122,255));
    }
    if (notifyButton != null) {
      notifyButton.setBackgroundResource(workspaceBg);
    }
    updateNotifyButtonIcon();
  }

  /**
   * The bell shows as active only when reminders are enabled, permission is granted and a token is
   * stored; the accessibility description carries the detailed status.
   */
  private void updateNotifyButtonIcon() {
    if (notifyButton == null) return;
    boolean active = NotifyStore.isEnabled(this) && hasNotificationPermission()
        && !NotifyStore.getToken(this).isEmpty();
    // 图标与无障碍描述同时表达开关状态
    int iconRes = darkTheme
        ? (active ? R.drawable.ic_bell_on : R.drawable.ic_bell_off)
        : (active ? R.drawable.ic_bell_on_light : R.drawable.ic_bell_off_light);
    notifyButton.setImageResource(iconRes);
    notifyButton.setContentDescription("任务完成提醒：" + computeReadableStatus());
  }

  /** 系统是否已允许本应用发出横幅通知（系统通知开关 + 通道重要性）。 */
  private boolean isChannelBannerReady() {
    // Notifications turned off for the app, or no NotificationManager, means not ready.
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null || !nm.areNotificationsEnabled()) return false;
    android.app.NotificationChannel channel = nm.getNotificationChannel(TaskMonitorService.CHANNEL_TASK_DONE);
    // A missing channel counts as ready; only an existing channel below IMPORTANCE_HIGH fails,
    // since that importance is what allows heads-up banners.
    if (channel != null && channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) return false;
    return true;
  }

  /** 电池白名单状态：未加入则进后台易被系统断开。 */
  private boolean isIgnoringBatteryOpt() {
    // True only when the package is exempt from battery optimization; a missing PowerManager gives
    // false.
    PowerManager pm = getSystemService(PowerManager.class);
    return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
  }

  /**
   * 给出「后台任务完成提醒」在当前机型上必须开启的额外权限说明。
   * 各 ROM（vivo/OPPO/小米/华为/一加 等）会拦截后台弹窗/进程存活，仅靠系统通知权限不够，
   * 需用户手动开启对应「自启动 / 后台高耗电 / 锁后台任务」等开关。此处按品牌给出针对性指引。
   */
  private String buildBrandPermissionGuide() {
    // Joins manufacturer and brand in lower case and checks the manufacturer groups in order, so
    // the first matching branch wins and any device matching none gets the generic text.
    String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    String brand = Build.BRAND == null ? "" : Build.BRAND;
    String tag = (maker + " " + brand).toLowerCase(java.util.Locale.US);
    if (tag.contains("vivo") || tag.contains("iqoo")) {
      return "【iQOO / vivo（OriginOS）必开设置】\n"
          + "1. 通知权限：开启「允许通知」与「悬浮/横幅通知」\n"
          + "2. 耗电/电池：改为「允许后台高耗电 / 无限制」（不要选智能控制）\n"
          + "3. 权限管理：开启「自启动」并允许后台联网\n"
          + "4. 最近任务：在多任务卡片顶部点「∨」或下拉，将 Jcode 锁定🔒";
    } else if (tag.contains("xiaomi") || tag.contains("redmi") || tag.contains("poco")) {
      return "【小米 / Redmi（HyperOS / MIUI）必开设置】\n"
          + "1. 通知管理：开启「悬浮通知」\n"
          + "2. 省电策略：改为「无限制」\n"
          + "3. 权限管理：开启「自启动」\n"
          + "4. 最近任务：长按 Jcode 卡片点击小锁🔒锁定后台";
    } else if (tag.contains("huawei") || tag.contains("honor")) {
      return "【华为 / 荣耀（HarmonyOS / MagicOS）必开设置】\n"
          + "1. 通知管理：开启「横幅通知」\n"
          + "2. 应用启动管理：关闭自动管理，开启「允许自启动 / 后台活动」\n"
          + "3. 最近任务：下拉 Jcode 卡片锁定🔒";
    } else if (tag.contains("oppo") || tag.contains("oneplus") || tag.contains("realme")) {
      return "【OPPO / 一加 / 真我（ColorOS）必开设置】\n"
          + "1. 通知管理：开启「横幅通知」\n"
          + "2. 耗电管理：开启「允许完全后台行为」与「允许自启动」\n"
          + "3. 最近任务：锁定🔒 Jcode 卡片";
    }
    return "【后台任务提醒必开权限】\n"
        + "1. 通知权限：开启「允许通知」及「顶部横幅 / 悬浮通知」\n"
        + "2. 电池 / 省电策略：设为「无限制 / 允许后台高耗电」\n"
        + "3. 权限管理：允许「自启动」与后台联网\n"
        + "4. 最近任务：建议锁定🔒 Jcode 卡片防止后台断连";
  }

  /** 权限就绪度清单（用于对话框内实时展示，帮用户确认每一项到底开没开）。 */
  private String buildPermissionChecklist() {
    // Battery exemption uses a circle instead of a cross, marking it as recommended rather than
    // required.
    boolean notif = hasNotificationPermission();
    boolean banner = isChannelBannerReady();
    boolean battery = isIgnoringBatteryOpt();
    StringBuilder sb = new StringBuilder();
    sb.append(notif ? "✓ " : "✗ ").append("系统通知权限：").append(notif ? "已开启" : "未开启");
    sb.append("\n").append(banner ? "✓ " : "✗ ").append("顶部横幅通道：").append(banner ? "已开启" : "未开启");
    sb.append("\n").append(battery ? "✓ " : "○ ").append("后台保活（忽略电池优化）：").append(battery ? "已放行" : "建议点下方开启");
    return sb.toString();
  }

  /**
   * 权限引导对话框：说明横幅通知能做什么 + 按品牌列出必开权限 + 后台/电池放行入口。
   * 首次检测到有效登录时自动弹出一次。
   */
  private void showPermissionGuideDialog() {
    // Needed because this runs from a delayed post and the activity may be finishing by then.
    if (isFinishing() || isDestroyed()) return;
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(24), dp(14), dp(24), dp(8));

    TextView intro = new TextView(this);
    intro.setTextColor(Color.WHITE);
    intro.setTextSize(14);
    intro.setLineSpacing(dp(3), 1f);
    intro.setText("为了在切回桌面、刷其他应用或锁屏时，能第一时间收到电脑任务完成的顶部横幅提醒，请按下方完成权限设置（之后随时可在顶部铃铛图标中查看）：");
    layout.addView(intro);

    // 按品牌给出必开权限步骤（各 ROM 拦截点不同）
    TextView guide = new TextView(this);
    guide.setTextColor(Color.rgb(191, 212, 252));
    guide.setTextSize(13);
    guide.setLineSpacing(dp(4), 1f);
    guide.setPadding(0, dp(12), 0, dp(4));
    guide.setText(buildBrandPermissionGuide());
    layout.addView(guide);

    ScrollView scroll = new ScrollView(this);
    scroll.addView(layout);

    // The content sits in a ScrollView so the long per-manufacturer text stays reachable on short
    // screens.
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("开启后台任务完成提醒")
        .setView(scroll)
        .setPositiveButton("去设后台/耗电权限", (d, w) -> openOemBackgroundSettings())
        .setNeutralButton("去设横幅通知", (d, w) -> openSystemNotificationSettings())
        .setNegativeButton("我知道了", null)
        .show();
  }

  /**
   * 直达应用详情页（含电池/后台/自启动入口）；小米系机型先尝试省电策略页。
   */
  private void openOemBackgroundSettings() {
    // Tries settings pages from most to least specific: the vendor power page for one manufacturer
    // group, then the app details page, then the battery optimization list, and finally only a
    // notice.
    String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    String brand = Build.BRAND == null ? "" : Build.BRAND;
    String tag = (maker + " " + brand).toLowerCase(java.util.Locale.US);
    // 小米/Redmi：尝试 MIUI/HyperOS 的省电策略直达页
    if (tag.contains("xiaomi") || tag.contains("redmi") || tag.contains("poco")) {
      // RuntimeException is caught rather than only ActivityNotFoundException, so a component that
      // exists but refuses to start also falls through to the generic page.
      try {
        Intent miui = new Intent();
        miui.setComponent(new ComponentName("com.miui.powerkeeper",
            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        miui.putExtra("package_name", getPackageName());
        miui.putExtra("package_label", "Jcode 交我码");
        startActivity(miui);
        notice("请选择「无限制」，防止切桌面后被系统断网");
        return;
      } catch (RuntimeException ignored) {
        // 机型差异，降级到通用详情页
      }
    }
    // 通用：应用详情页（用户在此找到「耗电管理/无限制」「自启动」与「后台活动」）
    try {
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName())));
      notice("请进入「耗电/省电策略」设为允许后台高耗电或无限制，并开启自启动");
      return;
    } catch (ActivityNotFoundException ignored) {
      // 无此页时尝试忽略电池优化入口
    }
    try {
      startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    } catch (ActivityNotFoundException error) {
      notice("请在系统设置 → 应用管理 → Jcode 中开启后台高耗电与自启动");
    }
  }

  /** 可读的后台监听状态（设置对话框展示，方便用户判断是否真在工作）。 */
  private String computeReadableStatus() {
    // The first failing check decides the text: for example enabled, permitted and banner-ready
    // but with no token gives the waiting-for-login text; only when all pass is the service status
    // shown, with a battery suffix.
    if (!NotifyStore.isEnabled(this)) return "已关闭";
    if (!hasNotificationPermission()) return "未开启系统通知权限";
    if (!isChannelBannerReady()) return "横幅权限未开启（请点系统横幅设置）";
    if (NotifyStore.getToken(this).isEmpty()) return "等待登录后自动开启";
    String status = NotifyStore.getStatusText();
    if (!isIgnoringBatteryOpt()) status = status + " · 建议开启后台保活";
    else status = status + " · 已保活";
    return status;
  }

  /**
   * Each view is updated only if the settings dialog currently holds it.
   */
  private void refreshNotifyDialogStatus() {
    if (notifyDialogStatus != null) {
      notifyDialogStatus.setText("当前状态：" + computeReadableStatus());
    }
    if (notifyDialogLogs != null) {
      notifyDialogLogs.setText("最近监听日志：\n" + NotifyStore.getRecentLogs());
    }
  }

  /**
   * Callback from NotifyStore whenever the connection state or log changes.
   */
  @Override public void onStatusChanged(boolean connected, String message) {
    // 状态/日志变化时刷新小铃铛与（打开时的）设置状态。
    updateNotifyButtonIcon();
    refreshNotifyDialogStatus();
  }

  /**
   * 后台会话同步线索：仅在前台且页面就绪时触发刷新。
   *  - 有 sessionId：与当前查看的会话一致时按其 ID 刷新。
   *  - sessionId 或当前会话为空：刷新当前显示会话。
   */
  @Override public void onSessionSynced(String sessionId) {
    if (isFinishing() || isDestroyed()) return;
    if (!NotifyStore.isAppForeground()) return;
    if (!pageReady || web == null) return;
    String activeKey = NotifyStore.getActiveSessionId();
    if (!(sessionId.isEmpty() || activeKey.isEmpty() || sessionId.equals(activeKey))) return;
    // 命中当前会话就按其 ID 刷新；否则按当前显示会话刷新
    triggerSessionRefresh(sessionId.equals(activeKey) ? sessionId : "");
  }

  /** 去抖调用页面的 refresh-current（900ms 内只触发一次）。 */
  private void triggerSessionRefresh(String sessionId) {
    // Debounce example: a refresh at 1000 ms blocks a call at 1500 ms, while a call at 1950 ms
    // runs because 950 is at least 900; skipped calls do not move the timestamp.
    long now = System.currentTimeMillis();
    if (now - lastSyncedRefreshMs < 900) return;
    lastSyncedRefreshMs = now;
    workspaceAction("refresh-current", sessionId, "", null);
  }

  /**
   * A finished turn in the session already on screen refreshes it directly, bypassing the
   * debounce, and shows the in-app banner. Any other alert replaces a still-showing earlier
   * dialog, so at most one alert dialog is visible, and its view button exists only when a session
   * ID was given.
   */
  @Override public void onForegroundAlert(String type, String sessionId, String title, String message) {
    if (isFinishing() || isDestroyed()) return;
    // app 打开在前台且正是该会话：使用 App 内横幅提示，不弹 dialog
    String activeSessionId = NotifyStore.getActiveSessionId();
    if (!sessionId.isEmpty() && sessionId.equals(activeSessionId) && "turn_done".equals(type)) {
      // 先刷新当前会话，再显示完成横幅
      if (pageReady && web != null) workspaceAction("refresh-current", sessionId, "", null);
      showInAppBanner(title, message);
      return;
    }
    if (activeAlertDialog != null && activeAlertDialog.isShowing()) activeAlertDialog.dismiss();
    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton("知道了", null);
    if (!sessionId.isEmpty()) {
      builder.setPositiveButton("查看结果", (d, w) -> {
        pendingOpenSessionId = sessionId;
        tryOpenPendingSession();
      });
    }
    activeAlertDialog = builder.show();
  }

  /**
   * The banner is built hidden, pinned to the top of the content frame with side margins, and only
   * shown by showInAppBanner.
   */
  private void makeBannerPane(FrameLayout host) {
    bannerPane = new LinearLayout(this);
    bannerPane.setOrientation(LinearLayout.HORIZONTAL);
    bannerPane.setGravity(Gravity.CENTER_VERTICAL);
    bannerPane.setPadding(dp(14), dp(12), dp(10), dp(12));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.rgb(28, 43, 66));
    bg.setStroke(dp(1), Color.rgb(74, 120, 196));
    bg.setCornerRadius(dp(14));
    bannerPane.setBackground(bg);
    bannerPane.setElevation(dp(6));
    bannerPane.setVisibility(View.GONE);

    LinearLayout text = new LinearLayout(this);
    text.setOrientation(LinearLayout.VERTICAL);
    bannerPane.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    bannerTitle = new TextView(this);
    bannerTitle.setTextColor(Color.rgb(191, 212, 252));
    bannerTitle.setTextSize(14);
    bannerTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    text.addView(bannerTitle);
    bannerBody = new TextView(this);
    bannerBody.setTextColor(Color.rgb(226, 232, 240));
    bannerBody.setTextSize(13);
    bannerBody.setMaxLines(2);
    bannerBody.setEllipsize(android.text.TextUtils.TruncateAt.END);
    bannerBody.setPadding(0, dp(2), 0, 0);
    text.addView(bannerBody);

    Button close = new Button(this, null, android.R.attr.borderlessButtonStyle);
    close.setText("关闭");
    close.setTextColor(Color.rgb(160, 190, 253));
    close.setTextSize(13);
    close.setMinWidth(dp(48));
    // Closing by hand also cancels the pending auto-hide so it cannot fire later.
    close.setOnClickListener(v -> { mainHandler.removeCallbacks(hideBannerRunnable); bannerPane.setVisibility(View.GONE); });
    bannerPane.addView(close, WRAP_CONTENT, dp(38));

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
    lp.setMargins(dp(12), dp(10), dp(12), 0);
    host.addView(bannerPane, lp);
  }

  /**
   * Newlines are flattened into spaces to fit the two-line body; each call restarts the 6000 ms
   * hide timer, so back-to-back alerts keep the banner up 6 s after the last one.
   */
  private void showInAppBanner(String title, String message) {
    if (bannerPane == null) return;
    bannerTitle.setText("✓ " + title);
    bannerBody.setText(message.replace('\n', ' '));
    bannerPane.setVisibility(View.VISIBLE);
    mainHandler.removeCallbacks(hideBannerRunnable);
    mainHandler.postDelayed(hideBannerRunnable, 6000);
  }

  /**
   * Builds a fresh dialog each time it is opened, rebinding notifyDialogStatus and
   * notifyDialogLogs to the new TextViews so status callbacks update this dialog.
   */
  private void openNotifySettings() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(24), dp(16), dp(24), dp(8));

    notifyDialogStatus = new TextView(this);
    notifyDialogStatus.setTextColor(Color.rgb(160, 190, 253));
    notifyDialogStatus.setTextSize(14);
    notifyDialogStatus.setPadding(0, 0, 0, dp(12));
    // At this point only the status view exists, so only it is filled; the call further down fills
    // the logs as well.
    refreshNotifyDialogStatus();
    layout.addView(notifyDialogStatus);

    Switch master = new Switch(this);
    master.setText("任务完成提醒总开关（长按顶栏铃铛可一键切换）");
    master.setTextColor(Color.WHITE);
    master.setTextSize(15);
    // Checked state is set before the listener is attached, so the initial value does not fire a
    // change.
    master.setChecked(NotifyStore.isEnabled(this));
    master.setPadding(0, dp(6), 0, dp(10));
    // Turning the switch on asks for permission if needed and starts the monitor only when logged
    // in; turning it off stops the monitor, and the icon and status update in both cases.
    master.setOnCheckedChangeListener((b, on) -> {
      NotifyStore.setEnabled(this, on);
      if (on) {
        // 未授予通知权限时补发授权弹窗，
        // 并启动后台监听（已有 token 时；若未登录则等登录自动开启）。
        if (!hasNotificationPermission()) requestNotificationPermission();
        if (!NotifyStore.getToken(this).isEmpty()) {
          TaskMonitorService.startMonitor(this);
        } else {
          notice("登录后将自动开始后台监听");
        }
      } else {
        TaskMonitorService.stopMonitor(this, true);
      }
      updateNotifyButtonIcon();
      refreshNotifyDialogStatus();
    });
    layout.addView(master);

    Switch longOnly = new Switch(this);
    longOnly.setText("仅长任务提醒（跳过 15 秒内短回复）");
    longOnly.setTextColor(Color.WHITE);
    longOnly.setTextSize(15);
    longOnly.setChecked(NotifyStore.isLongTaskOnly(this));
    longOnly.setPadding(0, dp(6), 0, dp(10));
    longOnly.setOnCheckedChangeListener((b, on) -> {
      // Only the stored preference changes here; the 15-second rule described by the label is not
      // applied in this method.
      NotifyStore.setLongTaskOnly(this, on);
      notice(on ? "已开启：仅耗时 ≥15 秒的长任务才弹窗" : "已关闭：所有任务完成后都会提醒");
    });
    layout.addView(longOnly);

    Switch fgNotify = new Switch(this);
    fgNotify.setText("应用打开在前台时也弹窗");
    fgNotify.setTextColor(Color.WHITE);
    fgNotify.setTextSize(15);
    fgNotify.setChecked(NotifyStore.isForegroundPopupEnabled(this));
    fgNotify.setPadding(0, dp(6), 0, dp(12));
    fgNotify.setOnCheckedChangeListener((b, on) -> {
      NotifyStore.setForegroundPopupEnabled(this, on);
    });
    layout.addView(fgNotify);

    // 权限就绪度清单：用户一眼看清每项是否开启
    TextView checklist = new TextView(this);
    checklist.setTextColor(Color.rgb(203, 213, 225));
    checklist.setTextSize(13);
    checklist.setLineSpacing(dp(3), 1f);
    checklist.setPadding(0, dp(4), 0, dp(10));
    checklist.setText(buildPermissionChecklist());
    layout.addView(checklist);

    // 各 ROM 必开权限说明：仅靠系统通知权限不够，还须手动给后台高耗电/自启动等
    TextView brandGuide = new TextView(this);
    brandGuide.setTextColor(Color.rgb(191, 212, 252));
    brandGuide.setTextSize(12.5f);
    brandGuide.setLineSpacing(dp(3), 1f);
    brandGuide.setText(buildBrandPermissionGuide());
    layout.addView(brandGuide);

    // 后台保活与各厂商自启动/耗电管理入口
    Button oemButton = new Button(this);
    oemButton.setText("去设置后台高耗电 / 自启动（防切桌面断网）");
    oemButton.setOnClickListener(v -> openOemBackgroundSettings());
    LinearLayout.LayoutParams obLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    obLp.topMargin = dp(12);
    layout.addView(oemButton, obLp);

    // 手动检查新版本（与启动时的自检共用同一 AppUpdater）
    Button updateButton = new Button(this);
    // The label shows the installed version name, and the button runs the same AppUpdater as the
    // startup check, with true for a user-started check.
    updateButton.setText("检查新版本（当前 v" + AppUpdater.getCurrentVersionName(this) + "）");
    updateButton.setOnClickListener(v -> { if (appUpdater != null) appUpdater.checkForUpdates(true); });
    LinearLayout.LayoutParams updLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    updLp.topMargin = dp(8);
    layout.addView(updateButton, updLp);

    notifyDialogLogs = new TextView(this);
    notifyDialogLogs.setTextColor(Color.rgb(148, 163, 184));
    notifyDialogLogs.setTextSize(11);
    notifyDialogLogs.setTypeface(Typeface.MONOSPACE);
    notifyDialogLogs.setPadding(0, dp(12), 0, 0);
    refreshNotifyDialogStatus();
    layout.addView(notifyDialogLogs);

    ScrollView scroll = new ScrollView(this);
    scroll.addView(layout);

    AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("后台横幅提醒设置")
        .setView(scroll)
        .setPositiveButton("系统横幅设置", (d, w) -> openSystemNotificationSettings())
        .setNegativeButton("关闭", null)
        .create();
    // On dismiss the fields are cleared only if they still point at this dialog's views, status
    // being the first child and logs the last, so a newer dialog's bindings survive.
    dialog.setOnDismissListener(d -> {
      if (notifyDialogStatus == layout.getChildAt(0)) notifyDialogStatus = null;
      if (notifyDialogLogs == layout.getChildAt(layout.getChildCount() - 1)) notifyDialogLogs = null;
    });
    dialog.show();
  }

  private void openSystemNotificationSettings() {
    // Channels are ensured first so the channel settings page has a channel to open; failing that
    // it falls back to the app-wide notification page and then to a notice.
    TaskMonitorService.ensureChannels(this);
    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
        .putExtra(Settings.EXTRA_CHANNEL_ID, TaskMonitorService.CHANNEL_TASK_DONE);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException error) {
      try {
        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
      } catch (ActivityNotFoundException ignored) {
        notice("请在系统设置中手动开启 Jcode 的通知权限");
      }
    }
  }

  /**
   * Only hub file paths are downloaded; other URLs just get a notice to use a browser.
   */
  private void download(Uri uri,String suggestedName,String disposition,String mime) {
    if (!isHub(uri) || uri.getPath()==null || !uri.getPath().startsWith("/api/files/")) {
      notice("请在浏览器中打开此下载"); return;
    }
    // A blank suggested name falls back to URLUtil.guessFileName on the URL without its query,
    // together with Content-Disposition and MIME type when given.
    String name = suggestedName == null || suggestedName.trim().isEmpty()
        ? URLUtil.guessFileName(uri.buildUpon().clearQuery().build().toString(), disposition, mime)
        : suggestedName.trim();
    // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
    // pipe and control characters with underscores; for example a/b:c.txt becomes a_b_c.txt.
    name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    // Names that end up empty, or are . or .., are replaced so the file never lands on a directory
    // entry.
    if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "Jcode-file";
    try {
      DownloadManager.Request request = new DownloadManager.Request(uri)
          .setTitle(name).setMimeType(FilePreviewActivity.guessMime(name))
          .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
          .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,name);
      String token = NotifyStore.getToken(this);
      // The stored login token is sent as a Bearer header so the system downloader can fetch files
      // the server guards; with no token the request goes unauthenticated.
      if (!token.isEmpty()) request.addRequestHeader("Authorization", "Bearer " + token);
      ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
      notice("已加入系统下载：" + name);
    } catch (RuntimeException error) { notice("系统下载不可用，请检查下载管理器"); }
  }

  /**
   * Multiple picks arrive as ClipData and a single pick as getData; only content URIs are kept,
   * and an empty list is sent as null, which tells the page that nothing was chosen.
   */
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code != PICK_FILES || upload == null) return;
    ArrayList<Uri> uris = new ArrayList<>();
    if (result == RESULT_OK && data != null) {
      if (data.getClipData() != null) {
        for (int i = 0; i < data.getClipData().getItemCount(); i++)
          addDocument(uris, data.getClipData().getItemAt(i).getUri());
      } else {
        addDocument(uris, data.getData());
      }
    }
    // The callback is always completed and cleared here once a pick result arrives for a pending
    // chooser, including cancellation.
    upload.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    upload = null;
  }

  private void addDocument(ArrayList<Uri> uris, Uri uri) {
    if (uri != null && "content".equals(uri.getScheme())) uris.add(uri);
  }

  /**
   * Full-size pane covering the WebView, hidden until showError.
   */
  private void makeErrorPane(FrameLayout host) {
    errorPane = new LinearLayout(this);
    errorPane.setOrientation(LinearLayout.VERTICAL);
    errorPane.setGravity(Gravity.CENTER);
    errorPane.setPadding(dp(24), 0, dp(24), 0);
    errorPane.setBackgroundColor(DARK_BG);
    errorPane.setVisibility(View.GONE);
    host.addView(errorPane, MATCH_PARENT, MATCH_PARENT);

    TextView title = new TextView(this);
    title.setText(R.string.unavailable);
    title.setTextSize(22);
    title.setTextColor(Color.WHITE);
    errorPane.addView(title);

    errorText = new TextView(this);
    errorText.setTextColor(Color.LTGRAY);
    errorText.setPadding(0, dp(12), 0, dp(16));
    errorPane.addView(errorText);

    Button retry = new Button(this);
    retry.setText("重新连接");
    // Retry hides the pane, drops the cached page shell so the reload fetches it again, reloads
    // the chat page, and reconnects the monitor when reminders are enabled and a token is stored.
    retry.setOnClickListener(v -> {
      errorPane.setVisibility(View.GONE);
      if (assetCache != null) assetCache.invalidateShell();
      web.loadUrl(CHAT);
      if (NotifyStore.isEnabled(this) && !NotifyStore.getToken(this).isEmpty()) {
        TaskMonitorService.reconnectNow(this);
      }
    });
    errorPane.addView(retry);
  }

  /**
   * Relabels the workspace button as disconnected; the pane stays until retry, and openWorkspaces
   * refuses to run while it is visible.
   */
  private void showError(String message) {
    targetText.setText("未连接");
    targetText.setContentDescription("工作区未连接");
    errorText.setText(message);
    errorPane.setVisibility(View.VISIBLE);
  }

  /**
   * Builds "(script)(action, value, session)" with each argument JSON-quoted, so any string is
   * passed as a literal; the callback receives the call's return value as a JSON-encoded string,
   * which callers parse.
   */
  private void workspaceAction(String action,String value,String session,ValueCallback<String> callback) {
    web.evaluateJavascript("(" + workspaceScript + ")(" + JSONObject.quote(action) + ","
        + JSONObject.quote(value) + "," + JSONObject.quote(session) + ")", callback);
  }

  private void openWorkspaces() {
    if (errorPane.getVisibility() == View.VISIBLE) { notice("请先重新连接工作台"); return; }
    // A login state, missing choices or an empty list stops with a notice; getString throws if
    // session is absent, and that lands in the loading notice.
    workspaceAction("list", "", "", result -> {
      try {
        JSONObject data = new JSONObject(result);
        if ("login".equals(data.optString("state"))) { notice("请先登录 Jcode，再选择工作区"); return; }
        JSONArray devices = data.optJSONArray("choices");
        if (devices == null || devices.length()==0) {
          notice("请等待工作台载入，或在对话输入框的“＋”中选择设备");
          return;
        }
        showWorkspaces(devices, data.getString("session"));
      } catch (JSONException error) { notice("工作台正在载入，请稍后再试"); }
    });
  }

  /**
   * The entry with ID none is kept out of the device lists, and only its active flag is used. For
   * example, none inactive, A labelled L1, and B labelled L2 and active give ids [A, B], checked
   * 1, and the mount option labelled with L2 preselected as choice 0.
   */
  private void showWorkspaces(JSONArray devices, String sessionId) throws JSONException {
    ArrayList<String> labels=new ArrayList<>();
    ArrayList<String> ids=new ArrayList<>();
    String activeLabel="";
    int checked=-1;
    boolean none=false;
    for(int i=0;i<devices.length();i++){
      JSONObject d=devices.getJSONObject(i);
      String id=d.getString("id");
      String label=d.getString("label");
      boolean active=d.optBoolean("active",false);
      if("none".equals(id)){
        if(active){ none=true; }
        continue;
      }
      if(active){ activeLabel=label; checked=ids.size(); }
      ids.add(id); labels.add(label);
    }
    String mount = ids.isEmpty() ? "工作区挂载（暂无在线设备）"
        : (activeLabel.isEmpty()
            ? ("工作区挂载（" + ids.size() + " 台设备可选）")
            : ("工作区挂载 · " + activeLabel));
    // Option 0 is the device mount and option 1 the cloud-only empty mount; choice marks the empty
    // mount when none is active, otherwise the mount if any device is active, otherwise nothing.
    String[] options={mount,"空挂载 · 纯云端"};
    // 选中项：空挂载为 1，已挂载设备为 0，否则不选
    int choice = none ? 1 : (checked >= 0 ? 0 : -1);
    LinearLayout head = new LinearLayout(this);
    head.setOrientation(LinearLayout.VERTICAL);
    head.setPadding(dp(24), dp(20), dp(24), dp(8));
    TextView title = new TextView(this);
    title.setText("选择工作区");
    title.setTextSize(20);
    title.setTextColor(Color.WHITE);
    head.addView(title);
    TextView desc = new TextView(this);
    desc.setPadding(0,dp(8),0,0);
    desc.setTextColor(Color.LTGRAY);
    desc.setText("「工作区挂载」可选择已连接的电脑设备；「空挂载」仅使用云端对话。");
    head.addView(desc);

    // Copied into a local that the lambda can capture, since checked is reassigned in the loop.
    int selected=checked;
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setCustomTitle(head)
        .setSingleChoiceItems(options, choice, (d,w) -> {
          d.dismiss();
          // Picking option 1 selects none at once; option 0 opens the device list with the active
          // device preselected.
          if(w==1){ selectWorkspaceDevice("none",sessionId); return; }
          showDevicePicker(labels,ids,selected,sessionId,devices);
        })
        .setNegativeButton("取消",null).show();
  }

  private void showDevicePicker(ArrayList<String> labels,ArrayList<String> ids,int selected,String sessionId,JSONArray devices){
    // With no devices the list is not shown, only a notice.
    if(ids.isEmpty()){ notice("当前暂无在线电脑，请先在电脑端登录同一账号并挂载项目目录"); return; }
    String[] items=labels.toArray(new String[0]);
    new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("选择挂载设备")
        .setSingleChoiceItems(items, selected, (d,w) -> {
          d.dismiss();
          selectWorkspaceDevice(ids.get(w),sessionId);
        })
        .setNeutralButton("返回",(d,w)->{ try{ showWorkspaces(devices,sessionId); }catch(JSONException ignored){} })
        .setNegativeButton("取消",null).show();
  }

  /**
   * Only a selected state is silent; any other state, or a result that fails to parse, shows the
   * changed-state notice.
   */
  private void selectWorkspaceDevice(String device,String sessionId){
    workspaceAction("select", device, sessionId, result -> {
      try {
        String state = new JSONObject(result).optString("state");
        if ("selected".equals(state)) return;
      } catch (JSONException ignored) {
        // 解析失败按未选中处理
      }
      notice("设备或会话已变化，请重新选择工作区");
    });
  }

  private void notice(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  /**
   * When the page is ready, back is handled asynchronously: the page closes an open sidebar and
   * reports closed, otherwise the callback falls back to WebView history and then to the default
   * back action.
   */
  @Override public void onBackPressed() {
    if (pageReady && web != null) {
      // WebView 无法感知安卓侧边栏是否展开；由页面自行判断：展开则关闭并消费返回。
      workspaceAction("close-sidebar", "", "", result -> {
        try {
          JSONObject data = new JSONObject(result);
          if (data.optBoolean("closed", false)) return; // 已关闭侧边栏，返回已被消费
        } catch (JSONException ignored) {
          // 解析失败按未消费处理
        }
        // 侧边栏未展开：WebView 历史回退，回退不了再退出应用
        if (web.canGoBack()) web.goBack(); else MainActivity.super.onBackPressed();
      });
      return;
    }
    if (web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  /**
   * Teardown order: stop receiving NotifyStore callbacks, cancel the banner timer, dismiss any
   * alert, complete a pending upload with null, then remove the bridge and detach the WebView
   * before destroying it.
   */
  @Override protected void onDestroy() {
    NotifyStore.setAppForeground(false); // 离开前台
    NotifyStore.removeListener(this);
    if (appUpdater != null) appUpdater.destroy();
    mainHandler.removeCallbacks(hideBannerRunnable);
    if (activeAlertDialog != null && activeAlertDialog.isShowing()) {
      activeAlertDialog.dismiss();
      activeAlertDialog = null;
    }
    if (upload != null) upload.onReceiveValue(null);
    upload = null;
    web.removeJavascriptInterface("JcodeAndroid");
    ((FrameLayout) web.getParent()).removeView(web);
    web.destroy();
    super.onDestroy();
  }

  /**
   * Returns null for null, empty or unparseable input, and isHub and isChat treat null as false.
   */
  private static Uri safeParse(String value) {
    try { return value == null || value.isEmpty() ? null : Uri.parse(value); }
    catch (RuntimeException error) { return null; }
  }

  /**
   * Methods called from page JavaScript; they run on a WebView background thread, so any work
   * touching views or activity state is posted with runOnUiThread and rechecks there that the chat
   * page is loaded.
   */
  private final class NativeBridge {
    @JavascriptInterface
    public String getSavedAuthToken() {
      // The token is handed only to the chat page; the URL is read on the UI thread.
      java.util.concurrent.FutureTask<Boolean> onChat = new java.util.concurrent.FutureTask<>(
          () -> web != null && isChat(safeParse(web.getUrl())));
      runOnUiThread(onChat);
      try { return onChat.get() ? NotifyStore.getToken(MainActivity.this) : ""; }
      catch (Exception error) { return ""; }
    }

    @JavascriptInterface
    public void onAuthToken(String token) {
      // A non-blank token flushes cookies to storage before handleAuthToken, so the session
      // survives a process restart.
      runOnUiThread(() -> {
        if (web != null && isChat(safeParse(web.getUrl()))) {
          if (token != null && !token.trim().isEmpty()) {
            // 确保 WebView Cookie 尽快落盘，进程重启后可无感重登
            try { CookieManager.getInstance().flush(); } catch (RuntimeException ignored) {}
          }
          handleAuthToken(token);
        }
      });
    }

    /** 网页同步当前正在查看的任务会话 ID。 */
    @JavascriptInterface
    public void onActiveSession(String sessionId) {
      runOnUiThread(() -> {
        // Records which session the page is showing; onSessionSynced and onForegroundAlert compare
        // against it.
        if (web != null && isChat(safeParse(web.getUrl()))) NotifyStore.setActiveSessionId(sessionId);
      });
    }

    @JavascriptInterface
    public void onThemeChanged(String theme) {
      runOnUiThread(() -> {
        // Any theme other than light, in any case and including null, is treated as dark.
        if (web != null && isChat(safeParse(web.getUrl()))) applyNativeTheme(!"light".equalsIgnoreCase(theme));
      });
    }

    @JavascriptInterface
    public void onPreviewFile(String url, String filename) {
      runOnUiThread(() -> {
        // Blank URLs and anything outside the hub's file path are ignored without a notice.
        if (web == null || !isChat(safeParse(web.getUrl())) || url == null || url.trim().isEmpty()) return;
        Uri uri = safeParse(url.trim());
        if (isHub(uri) && uri.getPath() != null && uri.getPath().startsWith("/api/files/")) {
          openInAppPreview(uri, filename);
        }
      });
    }

    @JavascriptInterface
    public void onDownloadFile(String url, String filename) {
      runOnUiThread(() -> {
        if (web == null || !isChat(safeParse(web.getUrl())) || url == null || url.trim().isEmpty()) return;
        Uri uri = safeParse(url.trim());
        if (isHub(uri) && uri.getPath() != null && uri.getPath().startsWith("/api/files/")) {
          // The page's file name becomes the suggested name; disposition and MIME are null, so
          // guessFileName only has the URL when that name is blank.
          download(uri, filename, null, null);
        }
      });
    }
  }
}
