package cn.fenmerex.jcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.HubStub;

/** Shared helpers: the in-process stand-in hub, MainActivity as the host builds it, and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class JcodeTestBase {
  static final String TOKEN = "test-token";
  static final String CHAT = "https://hub.example/chat";
  private static HubStub hub;
  private final List<ActivityController<?>> activities = new ArrayList<>();
  private final List<ServiceController<?>> services = new ArrayList<>();

  /** The stand-in, started once per run (and again after a test stopped it). */
  static synchronized HubStub hub() throws Exception {
    if (hub == null) hub = HubStub.start(TOKEN, 443, "stubs");
    return hub;
  }

  static synchronized void stopHub() throws Exception {
    if (hub != null) hub.stop();
    hub = null;
  }

  Application app() { return RuntimeEnvironment.getApplication(); }

  @Before public void grantNotifications() {
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After public void tearDown() {
    for (ServiceController<?> c : services) c.destroy();
    for (ActivityController<?> c : activities) c.destroy();
    NotifyStore.setActiveSessionId("");
    NotifyStore.updateStatus(false, "未启动");
    try {
      Field logs = NotifyStore.class.getDeclaredField("LOGS");
      logs.setAccessible(true);
      ((java.util.Collection<?>) logs.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    idle();
  }

  MainActivity launch() { return launch(new Intent(app(), MainActivity.class)); }

  MainActivity launch(Intent intent) {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activities.add(c);
    return c.get();
  }

  /** Sends the last launched activity to the background, as the home key does. */
  void toBackground() { activities.get(activities.size() - 1).pause().stop(); }

  /** Pauses and resumes the last launched activity, as coming back from another screen. */
  void pauseAndResume() { activities.get(activities.size() - 1).pause().resume(); }

  /** Every TextView text under the view, joined by newlines. */
  static String texts(android.view.View view) {
    if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
    StringBuilder out = new StringBuilder();
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
    }
    return out.toString();
  }

  TaskMonitorService startMonitor(String action) { return startMonitor(new Intent().setAction(action)); }

  TaskMonitorService startMonitor(Intent intent) {
    ServiceController<TaskMonitorService> c = Robolectric.buildService(TaskMonitorService.class,
        intent.setClass(app(), TaskMonitorService.class)).create();
    services.add(c);
    c.startCommand(0, 1);
    return c.get();
  }

  /** Heads-up banners posted so far (the ongoing monitor notification left out). */
  List<Notification> banners() {
    List<Notification> out = new ArrayList<>();
    for (Notification n : shadowOf(notifications()).getAllNotifications()) {
      if (TaskMonitorService.CHANNEL_TASK_DONE.equals(n.getChannelId())) out.add(n);
    }
    return out;
  }

  static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

  static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until the condition holds, failing after the given seconds. */
  static void waitFor(String what, double seconds, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + (long) (seconds * 1000);
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  static WebView web(MainActivity activity) throws Exception { return (WebView) field(activity, "web"); }

  static Object field(Object target, String name) throws Exception {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  static WebViewClient client(MainActivity activity) throws Exception {
    return shadowOf(web(activity)).getWebViewClient();
  }

  static void pageFinished(MainActivity activity) throws Exception {
    client(activity).onPageFinished(web(activity), CHAT);
  }

  /** Calls a JcodeAndroid method as the page would, then runs what it posted. */
  static Object bridge(MainActivity activity, String method, String... args) throws Exception {
    Object bridge = shadowOf(web(activity)).getJavascriptInterface("JcodeAndroid");
    Class<?>[] types = new Class<?>[args.length];
    java.util.Arrays.fill(types, String.class);
    Method m = bridge.getClass().getMethod(method, types);
    m.setAccessible(true);
    Object result = m.invoke(bridge, (Object[]) args);
    idle();
    return result;
  }

  static String lastJs(MainActivity activity) throws Exception {
    return shadowOf(web(activity)).getLastEvaluatedJavascript();
  }

  /** Hands the page's JSON result to the callback of the last evaluated script. */
  static void jsResult(MainActivity activity, String json) throws Exception {
    shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    idle();
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  NotificationManager notifications() { return app().getSystemService(NotificationManager.class); }
}
