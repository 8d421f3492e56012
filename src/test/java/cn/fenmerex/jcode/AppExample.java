package cn.fenmerex.jcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app in its host: not part of the test run (surefire's default includes skip it), no
 * assertions. Start the stand-in first, then run
 *   mvn -q test -Dtest=AppExample -Dtoken=TOKEN -Dseconds=60
 * It launches MainActivity with the real classes and does only the host's part: the WebView's chat
 * request through the app's WebViewClient, the page events, the token through the JcodeAndroid
 * bridge as the page's login would, and the services Android would start from the app's intents.
 * It prints what the screen, dialogs, toasts and notifications show while stand-in commands are typed.
 */
public class AppExample extends JcodeTestBase {
  private final long started = System.nanoTime();
  private ServiceController<TaskMonitorService> monitor;
  private String screen = "";
  private int toasts = 0;
  private AlertDialog dialog;
  private final Set<Notification> notified = new HashSet<>();
  private String ongoingText = "";

  private void print(String line) {
    System.out.printf("[%6.1fs] %s%n", (System.nanoTime() - started) / 1e9, line);
  }

  @Test public void run() throws Exception {
    String token = System.getProperty("token", TOKEN);
    long seconds = Long.getLong("seconds", 60);
    MainActivity activity = launch();
    WebResourceResponse page = client(activity).shouldInterceptRequest(web(activity), request(CHAT, "GET", true, false));
    if (page == null) {
      print("page: " + CHAT + " could not be loaded");
      client(activity).onReceivedError(web(activity), request(CHAT, "GET", true, false), null);
    } else {
      print("page: " + CHAT + " " + page.getStatusCode() + " (" + page.getResponseHeaders().get("X-Jcode-Cache") + ")");
      client(activity).onPageCommitVisible(web(activity), CHAT);
      client(activity).onPageFinished(web(activity), CHAT);
      print("page: login as the page would, JcodeAndroid.onAuthToken(…)");
      bridge(activity, "onAuthToken", token);
    }
    long end = System.currentTimeMillis() + seconds * 1000;
    boolean background = false;
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      Thread.sleep(100);
      services();
      report(activity);
      if (!background && System.nanoTime() - started > 5_000_000_000L) {
        background = true;
        toBackground();
        print("host: the app goes to the background, so finished turns come as banners");
      }
    }
    if (monitor != null) monitor.destroy();
  }

  /** Starts and stops TaskMonitorService as Android would for the intents the app sent. */
  private void services() {
    for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
      print("host: start service " + intent.getAction());
      if (monitor == null) monitor = Robolectric.buildService(TaskMonitorService.class, intent).create();
      monitor.withIntent(intent).startCommand(0, 1);
    }
    boolean stopped = shadowOf(app()).getNextStoppedService() != null;
    if (monitor != null && (stopped || shadowOf(monitor.get()).isStoppedBySelf())) {
      print("host: stop service");
      monitor.destroy();
      monitor = null;
    }
  }

  private void report(MainActivity activity) throws Exception {
    View bell = (View) field(activity, "notifyButton");
    String now = "top bar: " + texts((View) field(activity, "brandTitle")).trim() + " | "
        + texts((View) field(activity, "targetText")).trim() + " | " + bell.getContentDescription();
    View error = (View) field(activity, "errorPane");
    if (error.getVisibility() == View.VISIBLE) now += "\n           error pane: " + texts(error).replace('\n', ' ');
    View banner = (View) field(activity, "bannerPane");
    if (banner.getVisibility() == View.VISIBLE) now += "\n           in-app banner: " + texts(banner).replace('\n', ' ');
    if (!now.equals(screen)) print(screen = now);
    if (toasts < ShadowToast.shownToastCount()) {
      toasts = ShadowToast.shownToastCount();
      print("toast: " + ShadowToast.getTextOfLatestToast());
    }
    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
    if (latest != null && latest != dialog) {
      dialog = latest;
      CharSequence message = shadowOf(latest).getMessage();
      print("dialog: " + shadowOf(latest).getTitle() + (message == null || message.length() == 0 ? "" : " — " + message));
    }
    for (Notification n : shadowOf(notifications()).getAllNotifications()) {
      boolean ongoing = TaskMonitorService.CHANNEL_MONITOR.equals(n.getChannelId());
      if (ongoing ? !text(n).equals(ongoingText) : notified.add(n)) {
        if (ongoing) ongoingText = text(n);
        print("notification [" + n.getChannelId() + "]: " + title(n) + " — " + text(n));
      }
    }
  }
}
