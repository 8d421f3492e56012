/*
 * Checks the hub for a newer build of the app and installs it. checkForUpdates fetches LATEST off
 * the main thread and compares its version_code with the installed one; a newer build is offered
 * in a dialog, and a manual check also reports "up to date" and failures. The APK is downloaded
 * into the cache dir and written into a PackageInstaller session, whose result comes back to a
 * receiver registered here. Without the permission to install packages the file is kept as
 * pending and the unknown-sources settings page is opened; onResume calls
 * resumePendingInstallIfPermitted to go on once it is granted. destroy() drops later results.
 */
package cn.fenmerex.jcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {
  private static final String LATEST = "https://hub.example/api/app/latest";
  private static final String ACTION_INSTALL_STATUS = "cn.fenmerex.jcode.action.INSTALL_STATUS";
  private static final int TIMEOUT_MS = 15000;

  private final Activity activity;
  /** 已下载、等待「安装未知应用」授权后再安装的 APK。 */
  private File pendingApk;
  private volatile boolean destroyed = false;

  private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (destroyed) return;
      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        // The system hands back its confirmation screen, which the app has to start itself.
        @SuppressWarnings("deprecation")
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) {
          try { activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
          catch (ActivityNotFoundException error) { toast("无法打开安装确认界面"); }
        }
      } else if (status != PackageInstaller.STATUS_SUCCESS) {
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        toast("安装失败" + (message == null || message.isEmpty() ? "" : "：" + message));
      }
    }
  };

  public AppUpdater(Activity activity) {
    this.activity = activity;
    IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
    if (Build.VERSION.SDK_INT >= 33) {
      activity.registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      activity.registerReceiver(installReceiver, filter);
    }
  }

  public static String getCurrentVersionName(Context context) {
    try {
      String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      return name == null ? "?" : name;
    } catch (PackageManager.NameNotFoundException error) {
      return "?";
    }
  }

  private long currentVersionCode() {
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      return info.getLongVersionCode();
    } catch (PackageManager.NameNotFoundException error) {
      return 0;
    }
  }

  /** manual 为 true 时（用户点击检查），「已是最新」与失败也给出提示。 */
  public void checkForUpdates(boolean manual) {
    if (destroyed) return;
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        conn = open(LATEST);
        int code = conn.getResponseCode();
        // 404 means the hub has published no build yet.
        if (code == 404) { onUi(() -> { if (manual) upToDate(); }); return; }
        if (code != 200) throw new IOException("HTTP " + code);
        JSONObject latest = new JSONObject(new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8));
        long versionCode = latest.getLong("version_code");
        String versionName = latest.optString("version_name", String.valueOf(versionCode));
        String notes = latest.optString("notes", "");
        String apkUrl = new URL(new URL(LATEST), latest.getString("apk_url")).toString();
        onUi(() -> {
          if (versionCode > currentVersionCode()) offer(versionName, notes, apkUrl);
          else if (manual) upToDate();
        });
      } catch (IOException | JSONException | RuntimeException error) {
        onUi(() -> { if (manual) toast("检查更新失败，请稍后重试"); });
      } finally {
        if (conn != null) conn.disconnect();
      }
    }, "JcodeUpdateCheck").start();
  }

  private void upToDate() {
    toast("已是最新版本（v" + getCurrentVersionName(activity) + "）");
  }

  private void offer(String versionName, String notes, String apkUrl) {
    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        .setTitle("发现新版本 v" + versionName)
        .setMessage(notes.isEmpty() ? "是否立即更新？" : notes)
        .setPositiveButton("立即更新", (d, w) -> download(apkUrl))
        .setNegativeButton("稍后", null)
        .show();
  }

  private void download(String apkUrl) {
    toast("正在下载新版本…");
    new Thread(() -> {
      File apk = new File(activity.getCacheDir(), "jcode-update.apk");
      HttpURLConnection conn = null;
      try {
        conn = open(apkUrl);
        if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
          copy(in, out);
        }
        onUi(() -> install(apk));
      } catch (IOException error) {
        apk.delete();
        onUi(() -> toast("下载失败，请稍后重试"));
      } finally {
        if (conn != null) conn.disconnect();
      }
    }, "JcodeUpdateDownload").start();
  }

  /** 回到前台时：若已下载且现已允许安装，继续安装。 */
  public void resumePendingInstallIfPermitted() {
    if (destroyed || pendingApk == null) return;
    if (!activity.getPackageManager().canRequestPackageInstalls()) return;
    File apk = pendingApk;
    pendingApk = null;
    install(apk);
  }

  private void install(File apk) {
    if (destroyed) return;
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      pendingApk = apk;
      toast("请允许 Jcode 安装应用，返回后将自动继续安装");
      try {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())));
      } catch (ActivityNotFoundException error) {
        toast("请在系统设置中允许 Jcode 安装未知应用");
      }
      return;
    }
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    try {
      int sessionId = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        try (InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite("jcode.apk", 0, apk.length())) {
          copy(in, out);
          session.fsync(out);
        }
        // The installer fills in the status extras, so the PendingIntent must stay mutable.
        PendingIntent status = PendingIntent.getBroadcast(activity, sessionId,
            new Intent(ACTION_INSTALL_STATUS).setPackage(activity.getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        session.commit(status.getIntentSender());
      }
    } catch (IOException | RuntimeException error) {
      toast("安装失败，请稍后重试");
    }
  }

  /** 停止接收安装结果；之后的检查与下载结果都会被丢弃。 */
  public void destroy() {
    if (destroyed) return;
    destroyed = true;
    try { activity.unregisterReceiver(installReceiver); } catch (IllegalArgumentException ignored) {}
  }

  private static HttpURLConnection open(String url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(TIMEOUT_MS);
    conn.setReadTimeout(TIMEOUT_MS);
    return conn;
  }

  private void onUi(Runnable action) {
    activity.runOnUiThread(() -> {
      if (!destroyed && !activity.isFinishing() && !activity.isDestroyed()) action.run();
    });
  }

  private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }

  private static byte[] readAll(InputStream in) throws IOException {
    try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      copy(input, out);
      return out.toByteArray();
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
  }
}
