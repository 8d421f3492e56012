/*
 * Serves selected GET requests for one HTTPS host from a disk cache, so a WebView can answer them
 * without its own network stack. intercept narrows a request to the chat shell, versioned static
 * files or the logo. It then fetches through fetchAndStore or reads through readCache, and both
 * paths end in buildResponse with the whole body held in memory. All instances share one
 * two-thread background pool, while each instance owns the cache directory it creates. Cache files
 * are named by a SHA-256 hash of path plus query, so any key maps to a fixed-length file name.
 */
package cn.fenmerex.jcode;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * 在 WebViewClient.shouldInterceptRequest() 里做磁盘静态缓存：
 * - /chat：强制 no-cache，每次拉取最新，失败时回退磁盘缓存
 * - /static/*：带 ?v=ver 时用磁盘缓存
 * - /static/logo.svg：先回缓存，再后台更新
 */
public final class StaticAssetCache {
    private static final String HOST = "hub.example";
    private static final String CACHE_DIR_NAME = "jcode_static_cache_v2";
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 12000;
    /**
     * Bodies and cache files larger than 2,097,152 bytes are rejected rather than truncated, both
     * on download and on read.
     */
    private static final int MAX_CACHE_BYTES = 2 * 1024 * 1024;
    private static final int SHELL_TIMEOUT_MS = 2500;

    /**
     * Static, so every instance queues its prewarm and logo-refresh tasks on the same two threads.
     */
    private static final ExecutorService BG = Executors.newFixedThreadPool(2);

    private final File cacheDir;

    public StaticAssetCache(Context context) {
        // The application context's cache directory is used, so the folder does not depend on the
        // Context passed in; if it cannot be created, later writes fail inside writeCache and are
        // dropped.
        cacheDir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR_NAME);
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    /**
     * Runs off the caller's thread: resolves HOST first so later connections can skip the lookup,
     * then downloads the shell into the cache; any failure leaves the cache as it was.
     */
    public void prewarmAsync() {
        BG.execute(() -> {
            try {
                // DNS 预热
                InetAddress.getAllByName(HOST);
            } catch (Exception ignored) {
            }
            // 预热 shell
            fetchAndStore("https://" + HOST + "/chat", "/chat", true);
        });
    }

    /**
     * After this, a failed shell fetch in intercept has no fallback and returns null.
     */
    public void invalidateShell() {
        File shell = cacheFileFor("/chat");
        if (shell.exists()) shell.delete();
    }

    /** @return null 表示不处理，走 WebView 默认网络；非空为完整响应 */
    public WebResourceResponse intercept(Uri uri, String method) {
        if (uri == null) return null;
        if (!"GET".equalsIgnoreCase(method)) return null;
        if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
        // The encoded authority must equal HOST exactly, so a URL that carries a port or user info
        // is passed through.
        if (!HOST.equalsIgnoreCase(uri.getEncodedAuthority())) return null;

        String path = uri.getEncodedPath();
        if (path == null) return null;

        // Only a bare /chat counts as the shell; /chat?x=1 is passed through. A static path needs
        // a non-empty v, e.g. /static/app.js?v=3, while /static/logo.svg qualifies with or without
        // one.
        boolean isChat = "/chat".equals(path) && (uri.getEncodedQuery() == null || uri.getEncodedQuery().isEmpty());
        boolean isStaticVer = path.startsWith("/static/") && uri.getQueryParameter("v") != null && !uri.getQueryParameter("v").isEmpty();
        boolean isLogo = "/static/logo.svg".equals(path);
        if (!isChat && !isStaticVer && !isLogo) return null;

        // Other keys keep the raw query, so /static/app.js?v=3 and ?v=4 are separate files and a
        // new version never reads an old entry.
        String cacheKey = isChat ? "/chat" : (path + (uri.getEncodedQuery() != null ? ("?" + uri.getEncodedQuery()) : ""));
        String mime = mimeForPath(path);
        String enc = isTextMime(mime) ? "UTF-8" : null;

        // The shell is fetched on the calling thread every time and disk is only a fallback, so
        // this call can block for the connect and read timeouts on a slow network.
        if (isChat) {
            // 强制拉取最新 shell（no-store）
            byte[] fresh = fetchAndStore(uri.toString(), cacheKey, true);
            if (fresh != null && fresh.length > 0) {
                return buildResponse(mime, enc, fresh, true);
            }
            // 拉取失败则回退磁盘缓存
            byte[] cached = readCache(cacheKey);
            if (cached != null && cached.length > 0) {
                return buildResponse(mime, enc, cached, true);
            }
            return null;
        }

        // /static/*
        byte[] cached = readCache(cacheKey);
        if (cached != null && cached.length > 0) {
            // The logo is served from disk and refreshed in the background, so an update shows on
            // the next load, not this one; other cached static files are never refetched.
            if (isLogo) {
                BG.execute(() -> fetchAndStore(uri.toString(), cacheKey, false));
            }
            return buildResponse(mime, enc, cached, false);
        }

        // On a miss the download is synchronous; returning null lets WebView make the request
        // itself.
        byte[] fresh = fetchAndStore(uri.toString(), cacheKey, false);
        if (fresh != null && fresh.length > 0) {
            return buildResponse(mime, enc, fresh, false);
        }
        return null;
    }

    /**
     * Status is always 200. The isChat flag alone picks the headers, so a shell served from disk
     * still says FRESH and a static file just downloaded still says HIT.
     */
    private WebResourceResponse buildResponse(String mime, String enc, byte[] data, boolean isChat) {
        Map<String, String> headers = new HashMap<>();
        // /chat 始终 no-cache；/static 资源缓存 1 年
        headers.put("Cache-Control", isChat
                ? "no-store, no-cache, must-revalidate, max-age=0"
                : "public, max-age=31536000");
        headers.put("X-Jcode-Cache", isChat ? "FRESH" : "HIT");
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        return new WebResourceResponse(mime, enc, 200, "OK", headers, in);
    }

    /**
     * Returns the body only for a 200 response within the size limit, writing it to disk first;
     * every other outcome returns null and leaves any existing cache file untouched.
     */
    private byte[] fetchAndStore(String absoluteUrl, String cacheKey, boolean isChat) {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(absoluteUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Accept", isChat ? "text/html,*/*;q=0.8" : "*/*");
            int code = conn.getResponseCode();
            if (code != 200) return null;
            InputStream raw = conn.getInputStream();
            String enc = conn.getContentEncoding();
            InputStream body = (enc != null && enc.toLowerCase().contains("gzip")) ? new GZIPInputStream(raw) : raw;
            // The limit applies to the decompressed size when the body was gzipped.
            byte[] data = readAllBounded(body, MAX_CACHE_BYTES);
            if (data == null || data.length == 0) return null;
            // 避免把错误页写入缓存：至少包含应用标记
            if (isChat) {
                String asStr = new String(data, StandardCharsets.UTF_8);
                if (!asStr.contains("id=\"app\"")) return null;
            }
            writeCache(cacheKey, data);
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Closes the stream it is given. Returns null once the running total passes maxBytes, so a
     * body of exactly 2,097,152 bytes is kept and one more byte discards it; an empty stream gives
     * an empty array.
     */
    private static byte[] readAllBounded(InputStream in, int maxBytes) throws IOException {
        try (InputStream input = in;
             ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024)) {
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = input.read(buf)) != -1) {
                total += n;
                if (total > maxBytes) return null;
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private byte[] readCache(String cacheKey) {
        File f = cacheFileFor(cacheKey);
        // Size is checked up front, so empty or oversized files are skipped without being opened.
        if (!f.isFile() || f.length() <= 0 || f.length() > MAX_CACHE_BYTES) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            return readAllBounded(in, MAX_CACHE_BYTES);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Data goes to a temp file that is then renamed, so a reader sees the old file or the complete
     * new one. The thread id in the name keeps concurrent writers apart; if the rename fails, the
     * temp file is removed and the previous entry stays.
     */
    private synchronized void writeCache(String cacheKey, byte[] data) {
        File f = cacheFileFor(cacheKey);
        File tmp = new File(cacheDir, f.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
        }
    }

    private File cacheFileFor(String cacheKey) {
        return new File(cacheDir, sha256Hex(cacheKey) + ".bin");
    }

    private static String sha256Hex(String s) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(h.length * 2);
            for (byte b : h) {
                // Each byte becomes two lowercase hex digits, high nibble first; masking with 0xf
                // strips the sign of negative bytes, so 0xA3 gives a, then 3.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable, the key's decimal hashCode is used as the name.
            return String.valueOf(s.hashCode());
        }
    }

    private static String mimeForPath(String path) {
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".json")) return "application/json";
        // Anything unmatched, including /chat, is labeled text/html; for example,
        // /static/data.bin?v=1 would be too.
        return "text/html";
    }

    private static boolean isTextMime(String mime) {
        // SVG and the two application types count as text and get UTF-8; image/png and font/woff2
        // get a null encoding.
        return mime.startsWith("text/") || mime.equals("application/javascript") || mime.equals("application/json") || mime.equals("image/svg+xml");
    }
}
