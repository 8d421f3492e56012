package cn.fenmerex.jcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The static cache (J2), in-app preview (J9) and download (J10) of hub files. */
public class FilesAndCacheTest extends JcodeTestBase {
  private static String body(WebResourceResponse response) throws IOException {
    try (InputStream in = response.getData(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      in.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  @Test public void shellAndVersionedFilesComeFromDiskWhenTheHubIsDown() throws Exception {
    hub();
    MainActivity activity = launch();
    WebResourceResponse fresh = client(activity).shouldInterceptRequest(web(activity), request(CHAT, "GET", true, false));
    assertEquals("FRESH", fresh.getResponseHeaders().get("X-Jcode-Cache"));
    assertTrue(body(fresh).contains("id=\"app\""));
    String script = "https://hub.example/static/app.js?v=1";
    assertNotNull(client(activity).shouldInterceptRequest(web(activity), request(script, "GET", false, false)));
    assertNull(client(activity).shouldInterceptRequest(web(activity), request(CHAT, "POST", true, false)));
    assertNull(client(activity).shouldInterceptRequest(web(activity), request("https://relay.example/chat", "GET", true, false)));

    stopHub();
    try {
      WebResourceResponse cached = client(activity).shouldInterceptRequest(web(activity), request(CHAT, "GET", true, false));
      assertTrue(body(cached).contains("id=\"app\""));
      WebResourceResponse js = client(activity).shouldInterceptRequest(web(activity), request(script, "GET", false, false));
      assertEquals("HIT", js.getResponseHeaders().get("X-Jcode-Cache"));
      assertTrue(body(js).contains("data-session-id"));
      // 重新连接 drops the shell, so with the hub still down there is nothing to serve.
      client(activity).onReceivedError(web(activity), request(CHAT, "GET", true, false), null);
      ((LinearLayout) field(activity, "errorPane")).getChildAt(2).performClick();
      assertNull(client(activity).shouldInterceptRequest(web(activity), request(CHAT, "GET", true, false)));
    } finally {
      hub();
    }
  }

  private FilePreviewActivity preview(MainActivity activity, String name) throws Exception {
    String url = "https://hub.example/api/files/" + name;
    assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), request(url, "GET", true, true)));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(FilePreviewActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(url, intent.getStringExtra("preview_url"));
    FilePreviewActivity preview = Robolectric.buildActivity(FilePreviewActivity.class, intent).setup().get();
    FrameLayout body = (FrameLayout) field(preview, "body");
    waitFor("preview of " + name, 10, () -> !texts(body).equals("正在加载…\n"));
    return preview;
  }

  @Test public void previewShowsTextAndImagesFetchedWithTheToken() throws Exception {
    hub();
    NotifyStore.setToken(app(), TOKEN);
    MainActivity activity = launch();
    FilePreviewActivity text = preview(activity, "report.txt");
    assertTrue(texts((View) field(text, "body")).contains("All 42 checks passed."));
    assertEquals("report.txt\n", texts((View) field(text, "nameText")));
    FrameLayout image = (FrameLayout) field(preview(activity, "logo.png"), "body");
    assertNotNull(((ImageView) image.getChildAt(0)).getDrawable());
  }

  @Test public void previewWithoutATokenShowsTheHttpError() throws Exception {
    hub();
    MainActivity activity = launch();
    assertEquals("无法打开文件（HTTP 401）\n", texts((View) field(preview(activity, "report.txt"), "body")));
  }

  @Test public void downloadEnqueuesASafeNameWithTheBearerToken() throws Exception {
    NotifyStore.setToken(app(), TOKEN);
    MainActivity activity = launch();
    bridge(activity, "onDownloadFile", "https://hub.example/api/files/a:b.txt?download=1", "");
    DownloadManager.Request request = shadowOf(app().getSystemService(DownloadManager.class)).getRequest(0);
    assertEquals("a_b.txt", shadowOf(request).getTitle().toString());
    assertEquals("text/plain", shadowOf(request).getMimeType().toString());
    assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Authorization", "Bearer " + TOKEN)));
  }
}
