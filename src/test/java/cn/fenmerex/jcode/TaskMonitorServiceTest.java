package cn.fenmerex.jcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The background monitor (J14, J15, J17) against the stand-in hub and relay. */
public class TaskMonitorServiceTest extends JcodeTestBase {
  @Before public void hubRunning() throws Exception {
    hub();
  }

  /** Starts the monitor with the hub's token and waits for the connection and the baseline. */
  private TaskMonitorService connected() throws Exception {
    NotifyStore.setToken(app(), TOKEN);
    TaskMonitorService service = startMonitor(TaskMonitorService.ACTION_START);
    waitFor("connected", 10, NotifyStore::isConnected);
    waitFor("baseline", 10, () -> NotifyStore.getRecentLogs().contains("基线同步完成"));
    return service;
  }

  private Notification bannerFor(String text) throws InterruptedException {
    waitFor("banner " + text, 12, () -> banners().stream().anyMatch(n -> text(n).contains(text)));
    return banners().stream().filter(n -> text(n).contains(text)).findFirst().get();
  }

  @Test public void finishedTurnBannersOnceAndUserStopDisables() throws Exception {
    TaskMonitorService service = connected();
    assertEquals("后台监听中（已连接工作台）", NotifyStore.getStatusText());
    hub().command("start frames Build");
    hub().command("delta frames ok");
    hub().command("done frames");
    Notification banner = bannerFor("《Build》：ok");
    assertEquals("Jcode 回复完成", title(banner));
    assertEquals("frames", shadowOf(banner.contentIntent).getSavedIntent().getStringExtra("open_session_id"));
    Thread.sleep(4000); // a poll runs every 3 s in the background
    idle();
    assertEquals("the poll does not alert again", 1, banners().size());
    assertTrue(shadowOf(notifications()).getAllNotifications().stream()
        .anyMatch(n -> TaskMonitorService.CHANNEL_MONITOR.equals(n.getChannelId())));

    service.onStartCommand(new Intent(TaskMonitorService.ACTION_STOP).putExtra(TaskMonitorService.EXTRA_USER_DISABLED, true), 0, 2);
    idle();
    assertFalse(NotifyStore.isEnabled(app()));
    assertEquals("已关闭", NotifyStore.getStatusText());
  }

  @Test public void pollFindsAReplySentWithoutFrames() throws Exception {
    hub().command("reply older Old answer");
    Thread.sleep(5);
    hub().command("reply newer1 a");
    Thread.sleep(5);
    hub().command("reply newer2 b");
    connected();
    NotifyStore.setActiveSessionId("older");
    hub().command("reply polled Report ready");
    assertEquals("Jcode 回复完成", title(bannerFor("《新对话》：Report ready")));
    Thread.sleep(4000);
    idle();
    for (Notification n : banners()) assertFalse("an opened old session is not new", text(n).contains("Old answer"));
  }

  @Test public void errorsAndApprovalsAlert() throws Exception {
    connected();
    hub().command("bridge pc1 Office proj");
    hub().command("start failing Deploy");
    hub().command("error failing disk full");
    assertEquals("任务异常结束", title(bannerFor("《Deploy》：disk full")));
    hub().command("approve failing shell");
    assertEquals("等待确认本地命令", title(bannerFor("《Deploy》等待你确认执行 shell")));
  }

  @Test public void longTaskFilterSkipsAShortTurn() throws Exception {
    NotifyStore.setLongTaskOnly(app(), true);
    connected();
    hub().command("start short Quick");
    hub().command("done short");
    waitFor("skip", 10, () -> NotifyStore.getRecentLogs().contains("跳过短任务"));
    assertTrue(banners().isEmpty());
  }

  @Test public void foregroundAlertOpensTheSession() throws Exception {
    NotifyStore.setToken(app(), TOKEN);
    MainActivity activity = launch();
    pageFinished(activity);
    connected();
    hub().command("start fg Refactor");
    hub().command("done fg");
    waitFor("dialog", 12, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Jcode 回复完成", shadowOf(dialog).getTitle().toString());
    assertTrue(banners().isEmpty());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(lastJs(activity).endsWith("(\"open-session\",\"fg\",\"\")"));
  }

  @Test public void authErrorClearsTheTokenAndStops() throws Exception {
    NotifyStore.setToken(app(), "wrong-token");
    TaskMonitorService service = startMonitor(TaskMonitorService.ACTION_START);
    waitFor("token cleared", 10, () -> NotifyStore.getToken(app()).isEmpty());
    waitFor("stopped", 5, () -> shadowOf(service).isStoppedBySelf());
    assertEquals("登录已过期，请重新登录", NotifyStore.getStatusText());
  }

  @Test public void testBannersNowAndAfterTheDelay() throws Exception {
    startMonitor(TaskMonitorService.ACTION_TEST_POPUP);
    assertEquals("Jcode · 电脑任务已完成", title(banners().get(0)));
    startMonitor(new Intent(TaskMonitorService.ACTION_TEST_DELAYED).putExtra("delay_sec", 1L));
    assertEquals(1, banners().size());
    waitFor("delayed banner", 5, () -> banners().size() == 2);
  }
}
