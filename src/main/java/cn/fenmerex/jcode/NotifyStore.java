/*
 * Shared state between MainActivity and TaskMonitorService. The switches and the login token are
 * persisted in one SharedPreferences file; the connection status, recent logs, the foreground flag
 * and the session on screen live in memory only. The service calls in from its own threads, so
 * every Listener call is posted to the main looper, where MainActivity touches its views.
 */
package cn.fenmerex.jcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NotifyStore {
    /** 回调均在主线程执行。 */
    public interface Listener {
        void onStatusChanged(boolean connected, String message);

        void onSessionSynced(String sessionId);

        void onForegroundAlert(String type, String sessionId, String title, String message);
    }

    private static final String PREFS = "jcode_notify";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LONG_TASK_ONLY = "long_task_only";
    private static final String KEY_FOREGROUND_POPUP = "foreground_popup";
    private static final String KEY_PROMPTED_PERMISSION = "prompted_permission";
    private static final String KEY_SEEN_SETUP_GUIDE = "seen_setup_guide";
    /** 最近日志保留条数。 */
    private static final int MAX_LOGS = 30;

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final ArrayDeque<String> LOGS = new ArrayDeque<>();
    private static volatile boolean appForeground = false;
    private static volatile boolean connected = false;
    private static volatile String statusText = "未启动";
    private static volatile String activeSessionId = "";

    private NotifyStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** 从不返回 null；未登录时为空串。 */
    public static String getToken(Context context) {
        String token = prefs(context).getString(KEY_TOKEN, "");
        return token == null ? "" : token;
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
    }

    public static boolean isLongTaskOnly(Context context) {
        return prefs(context).getBoolean(KEY_LONG_TASK_ONLY, false);
    }

    public static void setLongTaskOnly(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_LONG_TASK_ONLY, on).apply();
    }

    public static boolean isForegroundPopupEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FOREGROUND_POPUP, true);
    }

    public static void setForegroundPopupEnabled(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_FOREGROUND_POPUP, on).apply();
    }

    public static boolean hasPromptedPermission(Context context) {
        return prefs(context).getBoolean(KEY_PROMPTED_PERMISSION, false);
    }

    public static void setPromptedPermission(Context context) {
        prefs(context).edit().putBoolean(KEY_PROMPTED_PERMISSION, true).apply();
    }

    public static boolean hasSeenSetupGuide(Context context) {
        return prefs(context).getBoolean(KEY_SEEN_SETUP_GUIDE, false);
    }

    public static void setSeenSetupGuide(Context context) {
        prefs(context).edit().putBoolean(KEY_SEEN_SETUP_GUIDE, true).apply();
    }

    public static boolean isAppForeground() {
        return appForeground;
    }

    public static void setAppForeground(boolean foreground) {
        appForeground = foreground;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static String getStatusText() {
        return statusText;
    }

    /** 从不返回 null；无当前会话时为空串。 */
    public static String getActiveSessionId() {
        return activeSessionId;
    }

    public static void setActiveSessionId(String sessionId) {
        activeSessionId = sessionId == null ? "" : sessionId.trim();
    }

    public static void addListener(Listener listener) {
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void updateStatus(boolean isConnected, String text) {
        synchronized (NotifyStore.class) {
            connected = isConnected;
            statusText = text == null ? "" : text;
        }
        notifyStatus();
    }

    /** 每条日志前加 "HH:mm:ss "，只保留最近 30 条。 */
    public static void addLog(String line) {
        String stamp = new SimpleDateFormat("HH:mm:ss ", Locale.US).format(new Date());
        synchronized (LOGS) {
            LOGS.addLast(stamp + line);
            while (LOGS.size() > MAX_LOGS) LOGS.removeFirst();
        }
        notifyStatus();
    }

    public static String getRecentLogs() {
        synchronized (LOGS) {
            return String.join("\n", new ArrayList<>(LOGS));
        }
    }

    public static void dispatchSessionSynced(String sessionId) {
        String id = sessionId == null ? "" : sessionId;
        post(listener -> listener.onSessionSynced(id));
    }

    public static void dispatchForegroundAlert(String type, String sessionId, String title, String message) {
        String id = sessionId == null ? "" : sessionId;
        post(listener -> listener.onForegroundAlert(type, id, title, message));
    }

    private static void notifyStatus() {
        boolean isConnected = connected;
        String text = statusText;
        post(listener -> listener.onStatusChanged(isConnected, text));
    }

    private interface Call {
        void run(Listener listener);
    }

    private static void post(Call call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : LISTENERS) call.run(listener);
        });
    }
}
