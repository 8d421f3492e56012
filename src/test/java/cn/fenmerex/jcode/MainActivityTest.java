package cn.fenmerex.jcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs that run through MainActivity alone: J1, J3 to J8, J11 to J13 and J15. */
public class MainActivityTest extends JcodeTestBase {
  @Test public void launchShowsTopBarAndLoadsChat() throws Exception {
    MainActivity activity = launch();
    assertEquals(activity.getString(R.string.brand), ((TextView) field(activity, "brandTitle")).getText().toString());
    assertEquals("工作区 ▾", ((Button) field(activity, "targetText")).getText().toString());
    assertEquals(CHAT, shadowOf(web(activity)).getLastLoadedUrl());
  }

  @Test public void loadErrorShowsPaneAndRetryReloadsAndReconnects() throws Exception {
    NotifyStore.setToken(app(), TOKEN);
    MainActivity activity = launch();
    client(activity).onReceivedError(web(activity), request(CHAT + "/x.png", "GET", false, false), null);
    LinearLayout pane = (LinearLayout) field(activity, "errorPane");
    assertEquals(View.GONE, pane.getVisibility());
    client(activity).onReceivedError(web(activity), request(CHAT, "GET", true, false), null);
    assertEquals(View.VISIBLE, pane.getVisibility());
    Button workspace = (Button) field(activity, "targetText");
    assertEquals("未连接", workspace.getText().toString());
    workspace.performClick();
    assertEquals("请先重新连接工作台", ShadowToast.getTextOfLatestToast());

    web(activity).loadUrl("https://hub.example/elsewhere");
    while (shadowOf(app()).getNextStartedService() != null) { }
    pane.getChildAt(2).performClick();
    assertEquals(View.GONE, pane.getVisibility());
    assertEquals(CHAT, shadowOf(web(activity)).getLastLoadedUrl());
    assertEquals(TaskMonitorService.ACTION_RECONNECT_NOW, shadowOf(app()).getNextStartedService().getAction());
  }

  @Test public void pageReadyWatchesThenOpensPendingSession() throws Exception {
    MainActivity activity = launch(new Intent(app(), MainActivity.class).putExtra("open_session_id", " s9 "));
    client(activity).onPageCommitVisible(web(activity), CHAT);
    assertTrue(lastJs(activity).endsWith("(\"watch\"," + org.json.JSONObject.quote((String) field(activity, "mobileStyles")) + ",\"\")"));
    pageFinished(activity);
    assertTrue(lastJs(activity).endsWith("(\"open-session\",\"s9\",\"\")"));
  }

  @Test public void sidebarAndBackKey() throws Exception {
    MainActivity activity = launch();
    ImageButton menu = (ImageButton) field(activity, "menuButton");
    menu.performClick();
    assertNull(lastJs(activity));
    pageFinished(activity);
    menu.performClick();
    assertTrue(lastJs(activity).contains("(\"toggle-sidebar\""));

    activity.onBackPressed();
    assertTrue(lastJs(activity).contains("(\"close-sidebar\""));
    jsResult(activity, "{\"closed\":true}");
    assertFalse(activity.isFinishing());
    shadowOf(web(activity)).setCanGoBack(true);
    activity.onBackPressed();
    jsResult(activity, "{\"closed\":false}");
    assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    shadowOf(web(activity)).setCanGoBack(false);
    activity.onBackPressed();
    jsResult(activity, "{\"closed\":false}");
    assertTrue(activity.isFinishing());
  }

  @Test public void workspacePickerFollowsThePageResults() throws Exception {
    MainActivity activity = launch();
    Button workspace = (Button) field(activity, "targetText");
    workspace.performClick();
    assertTrue(lastJs(activity).contains("(\"list\""));
    jsResult(activity, "{\"state\":\"login\"}");
    assertEquals("请先登录 Jcode，再选择工作区", ShadowToast.getTextOfLatestToast());

    workspace.performClick();
    jsResult(activity, "{\"state\":\"ready\",\"session\":\"s1\",\"choices\":["
        + "{\"id\":\"none\",\"label\":\"空挂载\",\"active\":false},"
        + "{\"id\":\"d1\",\"label\":\"PC · a\",\"active\":false},"
        + "{\"id\":\"d2\",\"label\":\"Mac · b\",\"active\":true}]}");
    AlertDialog mounts = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("工作区挂载 · Mac · b", mounts.getListView().getAdapter().getItem(0));
    assertEquals("空挂载 · 纯云端", mounts.getListView().getAdapter().getItem(1));
    assertEquals(0, mounts.getListView().getCheckedItemPosition());
    shadowOf(mounts).clickOnItem(0);
    idle();
    AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("选择挂载设备", shadowOf(devices).getTitle().toString());
    assertEquals(1, devices.getListView().getCheckedItemPosition());
    shadowOf(devices).clickOnItem(0);
    idle();
    assertTrue(lastJs(activity).endsWith("(\"select\",\"d1\",\"s1\")"));
    jsResult(activity, "{\"state\":\"changed\"}");
    assertEquals("设备或会话已变化，请重新选择工作区", ShadowToast.getTextOfLatestToast());

    workspace.performClick();
    jsResult(activity, "{\"state\":\"ready\",\"session\":\"s1\",\"choices\":[]}");
    assertEquals("请等待工作台载入，或在对话输入框的“＋”中选择设备", ShadowToast.getTextOfLatestToast());
  }

  @Test public void loginTokenStartsMonitorAndLogoutStopsIt() throws Exception {
    shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = launch();
    assertEquals("", bridge(activity, "getSavedAuthToken"));
    bridge(activity, "onAuthToken", " tok ");
    assertEquals("tok", NotifyStore.getToken(app()));
    assertEquals("tok", bridge(activity, "getSavedAuthToken"));
    web(activity).loadUrl("https://hub.example/elsewhere");
    assertEquals("", bridge(activity, "getSavedAuthToken"));
    web(activity).loadUrl(CHAT);
    assertEquals(TaskMonitorService.ACTION_START, shadowOf(app()).getNextStartedService().getAction());
    assertEquals(49, shadowOf(activity).getLastRequestedPermission().requestCode);
    ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
    assertEquals("开启后台任务完成提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

    ShadowAlertDialog.reset();
    bridge(activity, "onAuthToken", "tok2");
    ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
    assertNull("the guide shows once", ShadowAlertDialog.getLatestAlertDialog());

    bridge(activity, "onAuthToken", "");
    assertEquals("", NotifyStore.getToken(app()));
    assertEquals(TaskMonitorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    assertEquals("未登录", NotifyStore.getStatusText());
  }

  @Test public void statusFromAnotherThreadReachesTheBellAndDialog() throws Exception {
    NotifyStore.setToken(app(), TOKEN);
    MainActivity activity = launch();
    ImageButton bell = (ImageButton) field(activity, "notifyButton");
    bell.performClick();
    TextView status = (TextView) field(activity, "notifyDialogStatus");
    TextView logs = (TextView) field(activity, "notifyDialogLogs");
    Thread service = new Thread(() -> {
      NotifyStore.addLog("WS已连接");
      NotifyStore.updateStatus(true, "后台监听中（已连接工作台）");
    });
    service.start();
    service.join();
    assertFalse(status.getText().toString().contains("已连接工作台"));
    idle();
    assertTrue(bell.getContentDescription().toString().startsWith("任务完成提醒：后台监听中（已连接工作台）"));
    assertTrue(status.getText().toString().startsWith("当前状态：后台监听中（已连接工作台）"));
    assertTrue(logs.getText().toString().matches("(?s)最近监听日志：\n.*\\d\\d:\\d\\d:\\d\\d WS已连接$"));
  }

  @Test public void themeFromThePageRecoloursTheBar() throws Exception {
    MainActivity activity = launch();
    bridge(activity, "onThemeChanged", "light");
    assertEquals(Color.WHITE, ((ColorDrawable) ((View) field(activity, "rootLayout")).getBackground()).getColor());
    ImageButton menu = (ImageButton) field(activity, "menuButton");
    assertEquals(R.drawable.ic_menu_light, shadowOf(menu.getDrawable()).getCreatedFromResId());
  }

  @Test public void fileChooserHandsContentUrisToThePage() throws Exception {
    MainActivity activity = launch();
    Uri[][] picked = new Uri[1][];
    boolean[] called = {false};
    ValueCallback<Uri[]> callback = uris -> { called[0] = true; picked[0] = uris; };
    WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
    WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
    chrome.onShowFileChooser(web(activity), callback, multiple);
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
    assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
    clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/x")));
    clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
    Intent result = new Intent();
    result.setClipData(clip);
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
    assertEquals(2, picked[0].length);
    assertEquals("content://docs/2", picked[0][1].toString());

    called[0] = false;
    chrome.onShowFileChooser(web(activity), callback, multiple);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(called[0]);
    assertNull(picked[0]);
  }

  @Test public void outsideLinksOpenOnlyWithAGesture() throws Exception {
    MainActivity activity = launch();
    String link = "https://example.org/docs";
    assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request(link, "GET", true, false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request(link, "GET", true, true)));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(link, view.getDataString());
    assertFalse(client(activity).shouldOverrideUrlLoading(web(activity), request(CHAT + "?s=1", "GET", true, true)));
  }

  @Test public void reminderSettingsAreStoredAndActedOn() throws Exception {
    NotifyStore.setToken(app(), TOKEN);
    MainActivity activity = launch();
    ImageButton bell = (ImageButton) field(activity, "notifyButton");
    bell.performClick();
    assertEquals("后台横幅提醒设置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    LinearLayout layout = (LinearLayout) ((TextView) field(activity, "notifyDialogStatus")).getParent();
    ((Switch) layout.getChildAt(1)).setChecked(false);
    assertFalse(NotifyStore.isEnabled(app()));
    assertEquals(TaskMonitorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    ((Switch) layout.getChildAt(2)).setChecked(true);
    assertTrue(NotifyStore.isLongTaskOnly(app()));
    assertTrue(((Button) layout.getChildAt(7)).getText().toString().contains("v1.0"));

    while (shadowOf(app()).getNextStartedService() != null) { }
    bell.performLongClick();
    assertTrue(NotifyStore.isEnabled(app()));
    assertEquals("已开启任务完成提醒（适合跑长任务）", ShadowToast.getTextOfLatestToast());
    assertEquals(TaskMonitorService.ACTION_START, shadowOf(app()).getNextStartedService().getAction());

    activity.onRequestPermissionsResult(49, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("未授予通知权限，切到后台后无法弹出提醒", ShadowToast.getTextOfLatestToast());
  }

  @Test public void alertForTheSessionOnScreenShowsTheBanner() throws Exception {
    MainActivity activity = launch();
    pageFinished(activity);
    bridge(activity, "onActiveSession", "s1");
    NotifyStore.dispatchForegroundAlert("turn_done", "s1", "Jcode 回复完成", "《Build》：ok");
    idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(View.VISIBLE, ((View) field(activity, "bannerPane")).getVisibility());
    assertEquals("✓ Jcode 回复完成", ((TextView) field(activity, "bannerTitle")).getText().toString());
    assertTrue(lastJs(activity).endsWith("(\"refresh-current\",\"s1\",\"\")"));
  }
}
