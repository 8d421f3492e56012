/*
 * Shows one hub file inside the app, opened by MainActivity.openInAppPreview. The URL comes in the
 * preview_url extra and is fetched on a background thread with the stored login token as a Bearer
 * header. Images are decoded into an ImageView, text types go into a scrolling monospace TextView,
 * and anything else, an HTTP error or a failed fetch is shown as a message. A top bar holds the
 * back button and the file name; preview_dark picks the colours.
 */
package cn.fenmerex.jcode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FilePreviewActivity extends Activity {
  private static final int DARK_BG = Color.rgb(14, 16, 21);
  private static final int LIGHT_BG = Color.rgb(255, 255, 255);
  private static final int TIMEOUT_MS = 15000;
  private static final Map<String, String> MIME_BY_EXT = new HashMap<>();

  static {
    String[][] table = {
        {"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
        {"webp", "image/webp"}, {"bmp", "image/bmp"}, {"svg", "image/svg+xml"},
        {"pdf", "application/pdf"}, {"json", "application/json"}, {"zip", "application/zip"},
        {"txt", "text/plain"}, {"md", "text/markdown"}, {"log", "text/plain"}, {"csv", "text/csv"},
        {"html", "text/html"}, {"htm", "text/html"}, {"css", "text/css"}, {"xml", "text/xml"},
        {"js", "text/javascript"}, {"ts", "text/plain"}, {"java", "text/plain"}, {"kt", "text/plain"},
        {"py", "text/plain"}, {"sh", "text/plain"}, {"c", "text/plain"}, {"h", "text/plain"},
        {"cpp", "text/plain"}, {"go", "text/plain"}, {"rs", "text/plain"}, {"yml", "text/plain"},
        {"yaml", "text/plain"}, {"toml", "text/plain"}, {"ini", "text/plain"}, {"sql", "text/plain"},
    };
    for (String[] row : table) MIME_BY_EXT.put(row[0], row[1]);
  }

  private boolean dark;
  private TextView nameText;
  private FrameLayout body;

  /** 按扩展名（不区分大小写）猜测 MIME；未知为 application/octet-stream。 */
  static String guessMime(String name) {
    String n = name == null ? "" : name.trim().toLowerCase(Locale.US);
    int dot = n.lastIndexOf('.');
    String mime = dot >= 0 ? MIME_BY_EXT.get(n.substring(dot + 1)) : null;
    return mime == null ? "application/octet-stream" : mime;
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    String url = getIntent().getStringExtra("preview_url");
    String filename = getIntent().getStringExtra("preview_filename");
    dark = getIntent().getBooleanExtra("preview_dark", true);
    int bg = dark ? DARK_BG : LIGHT_BG;
    getWindow().setStatusBarColor(bg);
    getWindow().setNavigationBarColor(bg);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(bg);
    // Pads for the API 35 edge-to-edge insets, as MainActivity does.
    if (android.os.Build.VERSION.SDK_INT >= 35) {
      root.setOnApplyWindowInsetsListener((v, insets) -> {
        android.graphics.Insets p = insets.getInsets(android.view.WindowInsets.Type.systemBars()
            | android.view.WindowInsets.Type.displayCutout());
        root.setPadding(p.left, p.top, p.right, p.bottom);
        return android.view.WindowInsets.CONSUMED;
      });
    }
    setContentView(root);

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(4), 0, dp(12), 0);
    root.addView(bar, MATCH_PARENT, dp(50));
    Button back = new Button(this, null, android.R.attr.borderlessButtonStyle);
    back.setText("返回");
    back.setTextColor(dark ? Color.rgb(191, 212, 252) : Color.rgb(0, 122, 255));
    back.setOnClickListener(v -> finish());
    bar.addView(back, WRAP_CONTENT, dp(40));
    nameText = new TextView(this);
    nameText.setTextColor(dark ? Color.rgb(245, 247, 250) : Color.rgb(17, 24, 39));
    nameText.setTextSize(16);
    nameText.setSingleLine(true);
    nameText.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
    nameText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    nameText.setText(filename == null ? "" : filename.trim());
    bar.addView(nameText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

    body = new FrameLayout(this);
    root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    showMessage("正在加载…");

    if (url == null || url.trim().isEmpty()) { showMessage("没有可预览的文件"); return; }
    String given = filename == null ? "" : filename.trim();
    new Thread(() -> load(url.trim(), given), "JcodeFilePreview").start();
  }

  /** 后台线程：带登录 token 拉取文件，再回主线程展示。 */
  private void load(String url, String filename) {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      String token = NotifyStore.getToken(this);
      if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) {
        post(() -> showMessage("无法打开文件（HTTP " + code + "）"));
        return;
      }
      String type = conn.getContentType();
      String name = filename.isEmpty()
          ? URLUtil.guessFileName(url, conn.getHeaderField("Content-Disposition"), type) : filename;
      String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
      if (mime.isEmpty() || "application/octet-stream".equals(mime)) mime = guessMime(name);
      byte[] data = readAll(conn.getInputStream());
      String finalMime = mime;
      post(() -> show(name, finalMime, data));
    } catch (IOException | RuntimeException error) {
      post(() -> showMessage("文件加载失败，请检查网络后重试"));
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private void show(String name, String mime, byte[] data) {
    nameText.setText(name);
    if (mime.startsWith("image/")) {
      Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
      if (bitmap == null) { showMessage("无法显示此图片"); return; }
      ImageView image = new ImageView(this);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setImageBitmap(bitmap);
      body.removeAllViews();
      body.addView(image, MATCH_PARENT, MATCH_PARENT);
    } else if (isText(mime)) {
      TextView text = new TextView(this);
      text.setTypeface(Typeface.MONOSPACE);
      text.setTextSize(13);
      text.setTextIsSelectable(true);
      text.setTextColor(dark ? Color.rgb(226, 232, 240) : Color.rgb(17, 24, 39));
      text.setPadding(dp(12), dp(12), dp(12), dp(12));
      text.setText(new String(data, StandardCharsets.UTF_8));
      HorizontalScrollView wide = new HorizontalScrollView(this);
      wide.addView(text);
      ScrollView scroll = new ScrollView(this);
      scroll.addView(wide);
      body.removeAllViews();
      body.addView(scroll, MATCH_PARENT, MATCH_PARENT);
    } else {
      showMessage("暂不支持预览此类型文件（" + mime + "），请使用下载");
    }
  }

  private static boolean isText(String mime) {
    return mime.startsWith("text/") || mime.equals("application/json")
        || mime.equals("application/javascript") || mime.equals("application/xml");
  }

  private void showMessage(String message) {
    TextView text = new TextView(this);
    text.setGravity(Gravity.CENTER);
    text.setPadding(dp(24), 0, dp(24), 0);
    text.setTextColor(dark ? Color.LTGRAY : Color.DKGRAY);
    text.setText(message);
    body.removeAllViews();
    body.addView(text, MATCH_PARENT, MATCH_PARENT);
  }

  private void post(Runnable action) {
    runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) action.run(); });
  }

  private static byte[] readAll(InputStream in) throws IOException {
    try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      for (int n; (n = input.read(buf)) != -1; ) out.write(buf, 0, n);
      return out.toByteArray();
    }
  }

  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
