package cn.fenmerex.jcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** App update (J16) from the settings dialog against the stand-in's release. */
public class AppUpdaterTest extends JcodeTestBase {
  @Test public void newerReleaseIsDownloadedAndInstalledOncePermitted() throws Exception {
    hub();
    MainActivity activity = launch();
    ((android.view.View) field(activity, "notifyButton")).performClick();
    LinearLayout settings = (LinearLayout) ((TextView) field(activity, "notifyDialogStatus")).getParent();
    Button check = (Button) settings.getChildAt(7);
    check.performClick();
    waitFor("up to date", 10, () -> "已是最新版本（v1.0）".equals(ShadowToast.getTextOfLatestToast()));

    byte[] apk = "APK-BYTES-1.1".getBytes(StandardCharsets.UTF_8);
    File file = File.createTempFile("jcode", ".apk");
    Files.write(file.toPath(), apk);
    hub().command("release 2 1.1 " + file.getAbsolutePath());
    check.performClick();
    waitFor("offer", 10, () -> ShadowAlertDialog.getLatestAlertDialog() != null
        && "发现新版本 v1.1".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Jcode v1.1", shadowOf(offer).getMessage().toString());
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent[] opened = new Intent[1];
    waitFor("settings", 10, () -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened[0].getAction());
    assertEquals("package:cn.fenmerex.jcode", opened[0].getDataString());
    assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "jcode-update.apk").toPath()));

    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    assertEquals(0, installer.getAllSessions().size());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    pauseAndResume();
    assertEquals(1, installer.getAllSessions().size());
    shadowOf(installer).setSessionFails(installer.getAllSessions().get(0).getSessionId());
    idle();
    assertEquals("安装失败", ShadowToast.getTextOfLatestToast());
  }
}
