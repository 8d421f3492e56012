/*
 * Runs a foreground service that watches the relay for finished assistant replies and raises an
 * alert for each one. It uses two channels that back each other up. A WebSocket loop on its own
 * thread (monitorLoop to handleWsMessage) reacts to turn events as they stream. A scheduler polls
 * the session list every few seconds (syncSessionsAndReplies to inspectSessionForReply) and spots
 * completions by comparing a fingerprint of the last assistant message. Session snapshots, running
 * ids and bridge labels are shared under stateLock, and markNotified dedupes across both channels
 * so each event alerts once. The first sync is a baseline that only records fingerprints, and
 * every alert ends in dispatchTaskAlert, which shows either an in-app popup or a heads-up banner.
 */
package cn.fenmerex.jcode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 前台后台监听服务：保持 WebSocket 长连接 + 周期轮询兜底（含消息指纹检测），
 * 任一渠道检测到回复完成时发出顶部横幅弹窗提醒。
 */
public final class TaskMonitorService extends Service {
    /**
     * onStartCommand also treats a null intent as this action, which is how a sticky restart by
     * the system is handled.
     */
    public static final String ACTION_START = "cn.fenmerex.jcode.action.START_MONITOR";
    public static final String ACTION_STOP = "cn.fenmerex.jcode.action.STOP_MONITOR";
    /**
     * When the loop is alive but disconnected, this action cuts short the backoff wait instead of
     * restarting the loop.
     */
    public static final String ACTION_RECONNECT_NOW = "cn.fenmerex.jcode.action.RECONNECT_NOW";
    public static final String ACTION_TEST_POPUP = "cn.fenmerex.jcode.action.TEST_POPUP";
    /**
     * Carries a "delay_sec" long extra; onStartCommand clamps it to at least 1 second.
     */
    public static final String ACTION_TEST_DELAYED = "cn.fenmerex.jcode.action.TEST_DELAYED";
    /**
     * A true value on a stop intent clears the persisted enabled flag, so later start calls become
     * no-ops.
     */
    public static final String EXTRA_USER_DISABLED = "user_disabled";
    /**
     * Put on the MainActivity intent of each heads-up banner, but only when the alert belongs to a
     * session.
     */
    public static final String EXTRA_SESSION_ID = "open_session_id";

    /**
     * A low-importance channel for the ongoing foreground notification, kept separate from the
     * loud completion channel.
     */
    public static final String CHANNEL_MONITOR = "jcode_monitor";
    /** 任务完成横幅渠道 id（重要性 IMPORTANCE_HIGH）。 */
    public static final String CHANNEL_TASK_DONE = "jcode_task_done_v3";

    /**
     * startForeground and updateMonitorNotification share this id, so every status update replaces
     * the same ongoing entry.
     */
    private static final int MONITOR_NOTIFICATION_ID = 1001;
    /** 回复完成 / 待审批横幅通知 id 段，按递增使用，不会与前台服务通知冲突。 */
    private static final int ALERT_NOTIFICATION_BASE = 2000;
    /**
     * Incremented once per banner; taken modulo 500, it cycles ids 2001..2499 then 2000, so a
     * banner still on screen 500 alerts later gets replaced.
     */
    private static final AtomicInteger ALERT_SEQ = new AtomicInteger(0);

    /** 每 3 秒轮询一次会话列表。 */
    private static final long POLL_TICK_SEC = 3;
    /** WS 心跳保活间隔。 */
    private static final long PING_INTERVAL_SEC = 20;
    /** 前台(UI 在线)时把轮询放慢到每 9 秒一次。 */
    private static final long FOREGROUND_POLL_SKIP_TICKS = 3;

    /**
     * Base for every REST GET and the Origin header of the socket; HOST is dialled on port 443.
     */
    private static final String ORIGIN = "https://relay.example";
    private static final String HOST = "relay.example";

    /** 长任务阈值：只有任务跑够这么久才算"长任务"。 */
    private static final long LONG_TASK_THRESHOLD_MS = 15_000L;

    /**
     * Guards knownSessions, bridgeNames, runningSessions, topSessionIds and the running field of
     * snapshots; HTTP calls are always made outside it.
     */
    private final Object stateLock = new Object();
    /**
     * monitorLoop waits on this monitor between attempts; wakeReconnectNow and
     * stopActiveConnection notify it to end the wait early.
     */
    private final Object reconnectGate = new Object();
    /**
     * Latest snapshot per session from the list poll, replaced entry by entry on each poll; the
     * fallback source of titles and target devices for alerts.
     */
    private final Map<String, SessionSnapshot> knownSessions = new HashMap<>();
    /** sessionId -> 上次看到的最后一条助手消息的"指纹"，用于检测任意一种方式的完成事件。 */
    private final Map<String, String> knownAssistantFp = new ConcurrentHashMap<>();
    /**
     * Maps both device_id and bridge_id to the same display label; cleared and rebuilt from each
     * connected or bridge_status frame.
     */
    private final Map<String, String> bridgeNames = new HashMap<>();
    /** is_running=true 的 sessionId 集合，用于通知栏计数。 */
    private final Set<String> runningSessions = new HashSet<>();
    /**
     * Holds at most the first two session ids of the latest list, in server order.
     */
    private final List<String> topSessionIds = new ArrayList<>();
    /**
     * Key "sessionId:type" mapped to the time it first alerted; entries older than 10 minutes are
     * pruned on each markNotified call, after which the same key can alert again.
     */
    private final Map<String, Long> notifiedKeys = new ConcurrentHashMap<>();
    /**
     * Last alert time per session, used for the 3-second throttle of keyless events and the
     * 2.5-second suppression of fingerprint alerts.
     */
    private final Map<String, Long> lastSessionNotifyMs = new ConcurrentHashMap<>();
    /** 实时见到的 streaming 文字，用于把 turn_done 的预览文本补全。 */
    private final Map<String, StringBuilder> streamPreviewBySession = new ConcurrentHashMap<>();
    /** 任务开始时间（毫秒）：用于"长任务才提醒"过滤与标题展示。 */
    private final Map<String, Long> turnStartMsBySession = new ConcurrentHashMap<>();

    /**
     * Only one syncSessionsAndReplies runs at a time; a tick that finds it set is dropped, not
     * queued.
     */
    private final AtomicBoolean pollInFlight = new AtomicBoolean(false);

    /**
     * The socket of the current loop iteration, read by the ping task; it is null between
     * attempts.
     */
    private volatile HubWebSocket currentWs;
    /**
     * Two threads run pings, polls, one-off syncs, delayed test popups and turn_error rechecks. It
     * is created in onCreate and shut down in onDestroy.
     */
    private volatile ScheduledExecutorService scheduler;
    private volatile ScheduledFuture<?> pingTask;
    private volatile ScheduledFuture<?> pollTask;
    private volatile Thread wsThread;
    /**
     * Set by stopActiveConnection and cleared by restartLoop; the loop, socket callbacks and poll
     * task all check it before acting.
     */
    private volatile boolean stopping = false;
    /**
     * Stays false until a baseline sync finishes; until then polls pass baseline=true and the
     * change detection in the sync is skipped.
     */
    private volatile boolean baselineReady = false;
    /**
     * Set by wakeReconnectNow; monitorLoop then skips or ends its wait and retries with the
     * backoff reset to 500 ms.
     */
    private volatile boolean resetBackoffRequested = false;
    /**
     * Cycles 0, 1, 2 while the app is in the foreground, so only every third poll tick runs.
     */
    private volatile int foregroundPollSkipCounter = 0;

    /**
     * Kept so onDestroy can unregister it; it stays null if registration threw.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The token the current loop serves. The WS thread and scheduled tasks capture their own token
     * and quit once it differs from this value.
     */
    private volatile String activeToken = "";

    /**
     * Creates both channels and is called before every start, test and banner. Android keeps the
     * importance, sound and vibration an existing channel id already has, so those settings only
     * apply when the id is first created.
     */
    public static void ensureChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // 前台后台服务自身的低打扰通道：不响、不震。
        NotificationChannel monitor = new NotificationChannel(
                CHANNEL_MONITOR,
                "后台任务监听",
                NotificationManager.IMPORTANCE_LOW);
        monitor.setDescription("保持与 Jcode 工作台的连接，以便电脑任务结束后即时弹窗提醒");
        monitor.setShowBadge(false);
        monitor.enableVibration(false);
        monitor.setSound(null, null);
        nm.createNotificationChannel(monitor);

        // 任务完成横幅：高重要性 + 提示音 + LED + 锁屏可见。
        NotificationChannel done = new NotificationChannel(
                CHANNEL_TASK_DONE,
                "任务完成顶部横幅",
                NotificationManager.IMPORTANCE_HIGH);
        done.setDescription("电脑或云端对话完成时，在手机屏幕顶部弹出横幅弹窗提醒");
        done.enableVibration(true);
        // Pattern: 0 ms delay, 220 ms on, 120 ms off, 220 ms on.
        done.setVibrationPattern(new long[] { 0L, 220L, 120L, 220L });
        done.enableLights(true);
        done.setShowBadge(true);
        // Lets the banner content show on the lock screen.
        done.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        done.setSound(soundUri, attrs);
        nm.createNotificationChannel(done);
    }

    /**
     * Does nothing without a stored token or while monitoring is disabled. When the system blocks
     * a background foreground-service start, it only records a status for the UI.
     */
    public static void startMonitor(Context context) {
        if (NotifyStore.getToken(context).isEmpty() || !NotifyStore.isEnabled(context)) {
            return;
        }
        ensureChannels(context);
        Intent intent = new Intent(context, TaskMonitorService.class).setAction(ACTION_START);
        try {
            // The service must then call startForeground promptly; onStartCommand does this on
            // every path through startForegroundCompat.
            context.startForegroundService(intent);
        } catch (RuntimeException ex) {
            NotifyStore.updateStatus(false, "系统限制后台启动，请回到应用重试");
        }
    }

    /** 手动触发一次 WS 重连。 */
    public static void reconnectNow(Context context) {
        if (NotifyStore.getToken(context).isEmpty() || !NotifyStore.isEnabled(context)) {
            return;
        }
        ensureChannels(context);
        Intent intent = new Intent(context, TaskMonitorService.class).setAction(ACTION_RECONNECT_NOW);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The enabled flag is cleared here, before stopService, because stopService ends the service
     * without passing this intent to onStartCommand; the extra only has effect when the same
     * action arrives as a start command.
     */
    public static void stopMonitor(Context context, boolean disabledByUser) {
        if (disabledByUser) {
            NotifyStore.setEnabled(context, false);
        }
        Intent intent = new Intent(context, TaskMonitorService.class)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_USER_DISABLED, disabledByUser);
        try {
            context.stopService(intent);
        } catch (RuntimeException ignored) {
        }
        NotifyStore.updateStatus(false, disabledByUser ? "已关闭" : "未登录");
    }

    /** 立即在通知栏发送一条测试横幅。 */
    public static void sendTestPopup(Context context) {
        ensureChannels(context);
        postHeadsUpNotification(context,
                "test",
                "",
                "Jcode · 电脑任务已完成",
                "这是一条横幅测试消息。切到桌面或其他应用时，电脑任务跑完就会这样在顶部弹出。");
    }

    /**
     * Starts the service so the banner fires from a foreground service after the delay; if the
     * start is refused, the banner is posted at once instead.
     */
    public static void scheduleDelayedTestPopup(Context context, long seconds) {
        ensureChannels(context);
        Intent intent = new Intent(context, TaskMonitorService.class)
                .setAction(ACTION_TEST_DELAYED)
                .putExtra("delay_sec", seconds);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException ex) {
            // 服务启动失败时，直接发一条同样内容的测试横幅。
            sendTestPopup(context);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannels(this);
        scheduler = Executors.newScheduledThreadPool(2);
        registerNetworkCallback();
    }

    /**
     * When the default network becomes available while disconnected, a reconnect is triggered at
     * once rather than after the current backoff.
     */
    private void registerNetworkCallback() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (!stopping && !NotifyStore.isConnected()) {
                    wakeReconnectNow();
                }
            }
        };
        try {
            cm.registerDefaultNetworkCallback(cb);
            networkCallback = cb;
        } catch (RuntimeException ignored) {
        }
    }

    private void unregisterNetworkCallback() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && networkCallback != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
            networkCallback = null;
        }
    }

    /**
     * The flag is set before the notify, so a loop that is not waiting yet still sees it under the
     * gate and skips its wait.
     */
    private void wakeReconnectNow() {
        resetBackoffRequested = true;
        synchronized (reconnectGate) {
            reconnectGate.notifyAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system recreated the sticky service, so it resumes monitoring.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // A true extra comes from the "停止监听" action on the ongoing notification.
            if (intent != null && intent.getBooleanExtra(EXTRA_USER_DISABLED, false)) {
                NotifyStore.setEnabled(this, false);
            }
            // The label is picked after the enabled flag may have just been cleared, so a user
            // stop shows "已关闭".
            shutdownMonitor(NotifyStore.isEnabled(this) ? "未启动" : "已关闭");
            stopSelf();
            return START_NOT_STICKY;
        }
        // A test popup with monitoring enabled falls through to the normal start path below.
        if (ACTION_TEST_POPUP.equals(action)) {
            sendTestPopup(this);
            if (!NotifyStore.isEnabled(this) || NotifyStore.getToken(this).isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        if (ACTION_TEST_DELAYED.equals(action)) {
            // The service was started with startForegroundService, so it must enter the foreground
            // before it schedules the delayed popup.
            startForegroundCompat(buildMonitorNotification("5 秒后将发送后台横幅测试…"));
            // Defaults to 5 seconds and is never below 1.
            long delay = intent == null ? 5 : Math.max(1, intent.getLongExtra("delay_sec", 5));
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.schedule(() -> {
                    try {
                        sendTestPopup(this);
                        NotifyStore.addLog("已触发5秒后台测试横幅");
                        // If monitoring is on, only the status notification is refreshed;
                        // otherwise the service, started just for the test, shuts itself down.
                        if (NotifyStore.isEnabled(this) && !NotifyStore.getToken(this).isEmpty()) {
                            refreshMonitorNotification();
                        } else {
                            shutdownMonitor("测试完成");
                            stopSelf();
                        }
                    } catch (Throwable ignored) {
                    }
                }, delay, TimeUnit.SECONDS);
            }
            // With monitoring off, the loop is not started; the service stays in the foreground
            // until the scheduled task stops it.
            if (!NotifyStore.isEnabled(this) || NotifyStore.getToken(this).isEmpty()) {
                return START_NOT_STICKY;
            }
        }

        // Enters the foreground even on paths that stop right after, which keeps to the
        // startForegroundService contract.
        startForegroundCompat(buildMonitorNotification("正在连接工作台…"));

        String token = NotifyStore.getToken(this);
        if (!NotifyStore.isEnabled(this)) {
            shutdownMonitor("已关闭");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (token.isEmpty()) {
            shutdownMonitor("未登录");
            stopSelf();
            return START_NOT_STICKY;
        }

        // A live loop on the same token is kept, so repeated start intents never drop a working
        // connection.
        if (!token.equals(activeToken) || wsThread == null || !wsThread.isAlive()) {
            restartLoop(token);
        } else if (ACTION_RECONNECT_NOW.equals(action) && !NotifyStore.isConnected()) {
            wakeReconnectNow();
        } else {
            refreshMonitorNotification();
        }
        return START_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        shutdownMonitor("系统超时暂停，打开应用自动恢复");
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        unregisterNetworkCallback();
        // A logout clears the token before stopping, so its status stays not-logged-in.
        shutdownMonitor(!NotifyStore.isEnabled(this) ? "已关闭"
                : NotifyStore.getToken(this).isEmpty() ? "未登录" : "未连接");
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        super.onDestroy();
    }

    /**
     * Android 14 and later require a foreground service type at this call; remote messaging is
     * declared there.
     */
    private void startForegroundCompat(Notification n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(MONITOR_NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(MONITOR_NOTIFICATION_ID, n);
        }
    }

    /**
     * Order matters. The old connection is stopped first (setting stopping and interrupting its
     * thread), then state is cleared, and activeToken and stopping are set before the new thread
     * starts, since a loop that saw stopping=true would exit at once.
     */
    private void restartLoop(String token) {
        stopActiveConnection();
        synchronized (stateLock) {
            knownSessions.clear();
            runningSessions.clear();
            bridgeNames.clear();
            topSessionIds.clear();
            baselineReady = false;
        }
        // Fingerprints are cleared, but notifiedKeys are kept, so events that alerted under the
        // previous loop stay suppressed for their 10 minutes.
        knownAssistantFp.clear();
        activeToken = token;
        stopping = false;
        NotifyStore.updateStatus(false, "正在连接工作台…");
        NotifyStore.addLog("启动后台监听");

        // The loop captures this token, so it quits by itself if a later restart switches tokens.
        wsThread = new Thread(() -> monitorLoop(token), "JcodeTaskMonitor");
        wsThread.start();

        if (scheduler != null && !scheduler.isShutdown()) {
            if (pingTask != null) pingTask.cancel(false);
            if (pollTask != null) pollTask.cancel(false);

            // Runs a baseline sync at once, without waiting for the first 3-second poll.
            scheduler.execute(() -> safeSyncTick(token, true));
            // Keeps the socket alive every 20 seconds, the first ping after 20 seconds; the socket
            // is re-read each time since it changes on reconnect.
            pingTask = scheduler.scheduleWithFixedDelay(() -> {
                try {
                    HubWebSocket ws = currentWs;
                    if (ws != null) ws.sendPing();
                } catch (Throwable ignored) {
                }
            }, PING_INTERVAL_SEC, PING_INTERVAL_SEC, TimeUnit.SECONDS);

            // The fallback poll catches completions whose frames were lost while the socket was
            // down.
            pollTask = scheduler.scheduleWithFixedDelay(() -> {
                if (stopping || !token.equals(activeToken)) return;
                if (NotifyStore.isAppForeground()) {
                    // In the foreground the counter goes 1, 2, 0, and only the tick reaching 0
                    // syncs, giving one sync every 9 seconds. Returning from the background
                    // restarts at 0, so the first foreground sync comes on the third tick.
                    foregroundPollSkipCounter = (foregroundPollSkipCounter + 1) % (int) FOREGROUND_POLL_SKIP_TICKS;
                    if (foregroundPollSkipCounter != 0) {
                        return;
                    }
                } else {
                    foregroundPollSkipCounter = 0;
                }
                // Passes baseline=true until a baseline has finished, so a failed first baseline
                // is retried on later ticks.
                safeSyncTick(token, !baselineReady);
            }, POLL_TICK_SEC, POLL_TICK_SEC, TimeUnit.SECONDS);
        }
    }

    /**
     * Syncs without blocking: if a sync is already running, this call returns at once.
     */
    private void safeSyncTick(String token, boolean baseline) {
        if (!pollInFlight.compareAndSet(false, true)) return;
        try {
            syncSessionsAndReplies(token, baseline);
        } catch (Throwable ex) {
            // The in-flight flag is released in finally, so a failing log call cannot leave
            // polling blocked for good.
            try {
                NotifyStore.addLog("轮询异常:" + ex.getClass().getSimpleName());
            } finally {
                pollInFlight.set(false);
            }
            return;
        }
        pollInFlight.set(false);
    }

    /**
     * The gate is notified before the socket closes and the thread is interrupted, so a loop
     * sleeping in its backoff exits instead of dialling again.
     */
    private void stopActiveConnection() {
        stopping = true;
        synchronized (reconnectGate) {
            reconnectGate.notifyAll();
        }
        HubWebSocket ws = currentWs;
        currentWs = null;
        if (ws != null) ws.close();
        Thread t = wsThread;
        wsThread = null;
        if (t != null) t.interrupt();
        if (pingTask != null) {
            pingTask.cancel(false);
            pingTask = null;
        }
        if (pollTask != null) {
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    /**
     * Stops the loop and tasks, removes the ongoing notification and publishes the given label;
     * the scheduler itself stays usable for a later restart.
     */
    private void shutdownMonitor(String statusLabel) {
        stopActiveConnection();
        stopForeground(STOP_FOREGROUND_REMOVE);
        NotifyStore.updateStatus(false, statusLabel);
    }

    /**
     * Each pass opens a fresh socket and blocks in runBlocking until it ends. The single-element
     * arrays let the listener callbacks report auth rejection and a successful open back to the
     * loop.
     */
    private void monitorLoop(String token) {
        boolean[] authRejected = {false};
        boolean[] openedOnce = {false};
        // Doubles after each failed attempt up to 15 seconds, so failures with no open wait 500,
        // 1000, 2000, 4000, 8000, 15000, 15000 ms.
        long backoff = 500;
        while (!stopping && token.equals(activeToken)) {
            authRejected[0] = false;
            openedOnce[0] = false;
            // Reset at the start of each attempt, so a wake that arrives during the attempt is
            // still noticed afterwards.
            resetBackoffRequested = false;
            try {
                // The token travels as a URL-encoded query parameter on the socket path.
                String path = "/ws/web?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name());
                HubWebSocket ws = new HubWebSocket(HOST, 443, path, ORIGIN,
                        new HubWebSocket.Listener() {
                            @Override
                            public void onOpen() {
                                openedOnce[0] = true;
                            }

                            @Override
                            public void onMessage(String text) {
                                // handleWsMessage returns true only for auth_error, which ends the
                                // loop after this socket closes.
                                if (handleWsMessage(token, text)) {
                                    authRejected[0] = true;
                                }
                            }

                            @Override
                            public void onClosed(int status, String reason) {
                                // Close and failure reports are skipped for intended stops and for
                                // auth rejection, which has its own status.
                                if (!stopping && !authRejected[0]) {
                                    NotifyStore.addLog("WS关闭(" + status + ")");
                                    NotifyStore.updateStatus(false, "连接断开，准备重连…");
                                    updateMonitorNotification("连接断开，正在重连…");
                                }
                            }

                            @Override
                            public void onFailure(Exception ex) {
                                if (!stopping && !authRejected[0]) {
                                    NotifyStore.addLog("WS重连:" + ex.getClass().getSimpleName());
                                    NotifyStore.updateStatus(false, "网络异常，等待重连…");
                                    updateMonitorNotification("网络异常，正在重连…");
                                }
                            }
                        });
                currentWs = ws;
                ws.runBlocking();
            } catch (Exception ignored) {
                if (!stopping) {
                    NotifyStore.updateStatus(false, "网络异常，等待重连…");
                    updateMonitorNotification("网络异常，正在重连…");
                }
            } finally {
                currentWs = null;
            }
            // An auth rejection clears the stored token and stops the service for good; no retry
            // is made.
            if (authRejected[0]) {
                NotifyStore.addLog("登录已过期");
                NotifyStore.setToken(this, "");
                shutdownMonitor("登录已过期，请重新登录");
                stopSelf();
                return;
            }
            if (stopping || !token.equals(activeToken)) return;
            // A socket that opened at least once restarts the backoff at 500 ms, so a single drop
            // reconnects fast.
            if (openedOnce[0] || resetBackoffRequested) {
                backoff = 500;
            }
            synchronized (reconnectGate) {
                // The flag is checked under the gate, so a wake sent just before this point is not
                // lost; wait can also end early on notify.
                if (!stopping && !resetBackoffRequested) {
                    try {
                        reconnectGate.wait(backoff);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            // Woken by a network change or a manual reconnect: retry at once, and reset the
            // backoff.
            if (resetBackoffRequested) {
                backoff = 500;
                continue;
            }
            // Capped at 15,000 ms.
            backoff = Math.min(backoff * 2, 15_000);
        }
    }

    /** 收到 WS 消息时分发；返回 true 表示鉴权失败（auth_error）。 */
    private boolean handleWsMessage(String token, String text) {
        JSONObject payload;
        try {
            payload = new JSONObject(text);
        } catch (JSONException ignored) {
            return false;
        }
        String type = payload.optString("type", "");
        String sessionId = payload.optString("session_id", "");

        if ("auth_error".equals(type)) {
            return true;
        }
        // Both frame types refresh the bridge labels; only "connected" also flips the status and
        // starts a sync.
        if ("connected".equals(type) || "bridge_status".equals(type)) {
            updateBridges(payload.optJSONArray("bridges"));
            if ("connected".equals(type)) {
                NotifyStore.addLog("WS已连接");
                NotifyStore.updateStatus(true, "后台监听中（已连接工作台）");
                refreshMonitorNotification();
                if (scheduler != null && !scheduler.isShutdown()) {
                    // A sync right after connecting catches turns that finished while the socket
                    // was down, and it is still a baseline if none has finished.
                    scheduler.execute(() -> safeSyncTick(token, !baselineReady));
                }
            }
            return false;
        }

        if ("turn_started".equals(type)) {
            NotifyStore.addLog("WS:turn_started");
            if (!sessionId.isEmpty()) {
                // Overwrites any earlier start, so the elapsed time measures this turn only;
                // emitCompletionAlert reads and removes it.
                turnStartMsBySession.put(sessionId, System.currentTimeMillis());
                // Starts a fresh preview buffer, which turn_done later takes as the notification
                // preview.
                streamPreviewBySession.put(sessionId, new StringBuilder(160));
                synchronized (stateLock) {
                    runningSessions.add(sessionId);
                    SessionSnapshot snap = knownSessions.get(sessionId);
                    if (snap != null) snap.running = true;
                }
                refreshMonitorNotification();
                NotifyStore.dispatchSessionSynced(sessionId);
            }
            return false;
        }

        // Deltas are appended whole until the buffer reaches 400 chars, so the final length can
        // pass 400 by up to one delta.
        if ("text_delta".equals(type) && !sessionId.isEmpty()) {
            String delta = payload.optString("delta", "");
            if (!delta.isEmpty()) {
                StringBuilder sb = streamPreviewBySession.computeIfAbsent(sessionId, k -> new StringBuilder(160));
                // Locked on the buffer itself, since turn_done reads it under the same monitor.
                synchronized (sb) {
                    if (sb.length() < 400) sb.append(delta);
                }
            }
            return false;
        }

        if ("turn_done".equals(type)) {
            NotifyStore.addLog("WS:turn_done" + (sessionId.isEmpty() ? "(无sid)" : ""));
            // 无 session_id 时，立即拉一次会话列表兜底检测。
            if (sessionId.isEmpty()) {
                if (scheduler != null && !scheduler.isShutdown()) {
                    scheduler.execute(() -> safeSyncTick(token, false));
                }
                return false;
            }
            String turnId = payload.optString("turn_id", "");
            String preview = "";
            // Removed, so the next turn of this session starts from an empty preview.
            StringBuilder sb = streamPreviewBySession.remove(sessionId);
            if (sb != null) {
                synchronized (sb) {
                    preview = sb.toString();
                }
            }
            synchronized (stateLock) {
                runningSessions.remove(sessionId);
                SessionSnapshot snap = knownSessions.get(sessionId);
                if (snap != null) snap.running = false;
            }
            refreshMonitorNotification();
            // Uses a per-turn key when turn_id is present; "ws_done" switches markNotified to its
            // 3-second per-session throttle.
            String key = turnId.isEmpty() ? "ws_done" : "turn:" + turnId;
            if (!markNotified(sessionId, key)) {
                return false;
            }
            // Moved off the WS thread because notifyTurnCompletedFromWs may make a blocking HTTP
            // fetch.
            if (scheduler != null && !scheduler.isShutdown()) {
                final String previewCopy = preview;
                scheduler.execute(() -> notifyTurnCompletedFromWs(token, sessionId, previewCopy));
            } else {
                notifyTurnCompletedFromWs(token, sessionId, preview);
            }
            return false;
        }

        if ("turn_error".equals(type)) {
            NotifyStore.addLog("WS:turn_error(3秒后复核)");
            // Falls back to a generic message when none is sent; the trimmed text is also part of
            // the dedupe key.
            String errMsg = payload.optString("message", "任务执行出现异常").trim();
            // Without a session id or a usable scheduler there is no way to recheck, so it alerts
            // at once, keyed under "_global" when the session is unknown.
            if (sessionId.isEmpty() || scheduler == null || scheduler.isShutdown()) {
                // 无 session_id 或调度器不可用时直接通知。
                if (!markNotified(sessionId.isEmpty() ? "_global" : sessionId, "err:" + errMsg)) {
                    return false;
                }
                String title = sessionId.isEmpty() ? "当前对话" : getSessionTitle(sessionId);
                String body = "《" + title + "》" + (errMsg.isEmpty() ? "执行异常，请查看详情。"
                        : "：" + trimPreview(errMsg, 90));
                dispatchTaskAlert("turn_error", sessionId, "任务异常结束", body);
                return false;
            }
            // 延迟 3 秒后复核该会话真实状态，再决定是否提醒。
            scheduler.schedule(() -> {
                try {
                    verifyAndHandleTurnError(token, sessionId, errMsg);
                } catch (Throwable ignored) {
                }
            }, 3, TimeUnit.SECONDS);
            return false;
        }

        if ("tool_approval_req".equals(type)) {
            NotifyStore.addLog("WS:tool_approval_req");
            // Without call_id, the key falls back to the current 5-second time bucket, so requests
            // at 12,000 ms and 14,999 ms both map to bucket 2 and alert once.
            String callId = payload.optString("call_id", String.valueOf(System.currentTimeMillis() / 5_000));
            if (!markNotified(sessionId.isEmpty() ? "_global" : sessionId, "approval:" + callId)) {
                return false;
            }
            String toolName = payload.optString("tool_name", "本地命令").trim();
            String title = sessionId.isEmpty() ? "当前对话" : getSessionTitle(sessionId);
            dispatchTaskAlert("tool_approval_req",
                    sessionId,
                    "等待确认本地命令",
                    "《" + title + "》等待你确认执行 " + (toolName.isEmpty() ? "本地命令" : toolName));
            return false;
        }
        return false;
    }

    /**
     * A null array leaves the labels unchanged. Labels read device "PC" and workspace "proj" as
     * "PC · proj", use whichever one is present, and fall back to "电脑".
     */
    private void updateBridges(JSONArray array) {
        if (array == null) return;
        synchronized (stateLock) {
            bridgeNames.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject bridge = array.optJSONObject(i);
                if (bridge == null) continue;
                String device = bridge.optString("device_name", "").trim();
                String workspace = bridge.optString("workspace_name", "").trim();
                String label = (!device.isEmpty() && !workspace.isEmpty()) ? device + " · " + workspace
                        : (!device.isEmpty() ? device : (!workspace.isEmpty() ? workspace : "电脑"));
                String deviceId = bridge.optString("device_id", "").trim();
                String bridgeId = bridge.optString("bridge_id", "").trim();
                if (!deviceId.isEmpty()) bridgeNames.put(deviceId, label);
                if (!bridgeId.isEmpty()) bridgeNames.put(bridgeId, label);
            }
        }
    }

    /**
     * Pulls the list, rebuilds snapshots and running ids under the lock, then picks sessions whose
     * detail must be fetched. A baseline call only records fingerprints; a normal call inspects
     * each pick and may alert.
     */
    private void syncSessionsAndReplies(String token, boolean baseline) {
        // Returns null on any failure; a 401 there also shuts the service down.
        JSONObject list = httpGetJson(token, "/api/sessions", 6_000);
        if (list == null) return;
        JSONArray sessions = list.optJSONArray("sessions");
        if (sessions == null) return;

        // Insertion-ordered and deduplicated, so a session picked both as changed and as active is
        // fetched once.
        Set<String> toCheck = new LinkedHashSet<>();
        List<String> newTopIds = new ArrayList<>();

        synchronized (stateLock) {
            Set<String> nowRunning = new HashSet<>();
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject item = sessions.optJSONObject(i);
                if (item == null) continue;
                String sid = item.optString("session_id", "").trim();
                if (sid.isEmpty()) continue;
                // Keeps the first two ids in server order for the must-check rules below.
                if (newTopIds.size() < 2) newTopIds.add(sid);

                String title = cleanTitle(item.optString("title", ""));
                boolean isRunning = item.optBoolean("is_running", false);
                String rawLastTurn = readRawField(item, "last_turn_at");
                String rawUpdated = readRawField(item, "updated_at");
                // Prefers message_count, then turn_count; -1 means unknown, and the count
                // comparison is skipped when either side is -1.
                int turnCount = item.optInt("message_count", item.optInt("turn_count", -1));
                String targetDeviceId = item.optString("target_device_id", "").trim();

                if (isRunning) {
                    nowRunning.add(sid);
                    // putIfAbsent keeps an earlier, more exact start time set by a turn_started
                    // frame.
                    turnStartMsBySession.putIfAbsent(sid, System.currentTimeMillis());
                }

                SessionSnapshot prev = knownSessions.get(sid);

                // A session is a candidate after the baseline only if it is now idle and is new,
                // just stopped running, changed either timestamp or grew its count; for example
                // prev running=true with is_running now false.
                if (!baseline && baselineReady) {
                    boolean needCheck = prev == null;
                    if (!needCheck) {
                        if (prev.running && !isRunning) needCheck = true;
                        else if (!isRunning && !rawLastTurn.equals(prev.rawLastTurnAt)) needCheck = true;
                        else if (!isRunning && !rawUpdated.equals(prev.rawUpdatedAt)) needCheck = true;
                        else if (!isRunning && turnCount >= 0 && prev.msgCount >= 0 && turnCount > prev.msgCount) needCheck = true;
                    }
                    if (needCheck && !isRunning) {
                        toCheck.add(sid);
                        // A changed session with no fingerprint gets the placeholder, so its reply
                        // still alerts.
                        knownAssistantFp.putIfAbsent(sid, "empty:0");
                    }
                }

                // Replaced every poll, which also resets a running flag set earlier by a socket
                // frame to the server's value.
                knownSessions.put(sid, new SessionSnapshot(
                        title, isRunning, rawLastTurn, rawUpdated, turnCount, targetDeviceId));
            }
            // The running set is replaced by the list's view, dropping ids that only socket frames
            // had added.
            runningSessions.clear();
            runningSessions.addAll(nowRunning);
            topSessionIds.clear();
            topSessionIds.addAll(newTopIds);
        }

        // 当前前台会话与列表首个会话必查；基线阶段再加上第二个会话。
        String activeSid = NotifyStore.getActiveSessionId();
        if (!activeSid.isEmpty()) {
            toCheck.add(activeSid);
        }
        if (!newTopIds.isEmpty()) toCheck.add(newTopIds.get(0));
        if (baseline && newTopIds.size() > 1) toCheck.add(newTopIds.get(1));

        // Baseline: fingerprints of the chosen sessions are stored with no alerts, so the replies
        // already present at startup do not fire.
        if (baseline) {
            // 首次基线：记录必要会话的指纹，避免首次启动就误弹。
            for (String sid : toCheck) {
                inspectSessionForReply(token, sid, true);
            }
            // Set even if some detail fetches failed; those sessions are fingerprinted on their
            // first later inspection.
            baselineReady = true;
            NotifyStore.addLog("基线同步完成(" + sessions.length() + "会话)");
            refreshMonitorNotification();
            return;
        }

        refreshMonitorNotification();
        for (String sid : toCheck) {
            // Stops fetching details once a shutdown begins, because each fetch can block for up
            // to 3.5 seconds.
            if (stopping) break;
            inspectSessionForReply(token, sid, false);
        }
    }

    /**
     * A running session only updates running state and returns. An idle one gets a fingerprint of
     * its last assistant message, and a new fingerprint outside baseline leads to a completion
     * alert.
     */
    private void inspectSessionForReply(String token, String sessionId, boolean baseline) {
        JSONObject detail = fetchSessionDetail(token, sessionId, 3_500);
        if (detail == null) return;
        JSONObject session = detail.optJSONObject("session");
        JSONObject activeTurn = detail.optJSONObject("active_turn");
        // Running if an active turn exists or the session flag says so.
        boolean running = activeTurn != null || (session != null && session.optBoolean("is_running", false));

        if (running) {
            long turnStartedAt = System.currentTimeMillis();
            if (activeTurn != null) {
                double startSec = activeTurn.optDouble("started_at", 0);
                // Only started_at values above 1,000,000,000 seconds are used, as epoch seconds;
                // 1,700,000,000.5 becomes 1,700,000,000,500 ms, and anything else falls back to
                // now.
                if (!Double.isNaN(startSec) && startSec > 1_000_000_000D) {
                    turnStartedAt = (long) (startSec * 1000);
                }
            }
            // True only when no start time exists yet, so the sync callback fires once per turn
            // until the start time is removed.
            boolean firstSeenRunning = turnStartMsBySession.putIfAbsent(sessionId, turnStartedAt) == null;
            synchronized (stateLock) {
                runningSessions.add(sessionId);
                SessionSnapshot snap = knownSessions.get(sessionId);
                if (snap != null) snap.running = true;
            }
            refreshMonitorNotification();
            if (firstSeenRunning && !baseline) {
                NotifyStore.dispatchSessionSynced(sessionId);
            }
            return;
        }

        // 非运行中：补全标题与目标设备信息。
        String titleForAlert = getSessionTitle(sessionId);
        String deviceForAlert = getSessionTargetDevice(sessionId);
        if (session != null) {
            String t = cleanTitle(session.optString("title", ""));
            if (!t.isEmpty()) titleForAlert = t;
            String dev = session.optString("target_device_id", "").trim();
            if (!dev.isEmpty()) deviceForAlert = dev;
        }

        JSONArray messages = detail.optJSONArray("messages");
        if (messages == null || messages.length() == 0) {
            if (baseline) {
                // An empty session gets a placeholder only when it has no fingerprint yet, so its
                // first real reply later differs and alerts.
                knownAssistantFp.putIfAbsent(sessionId, "empty:0");
            }
            return;
        }

        // 本轮检测的"最后一条 assistant 消息"——用 (assistant 计数, id/created, contentLen, contentHash) 作为指纹。
        JSONObject lastAssistant = null;
        int assistantIndex = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            if ("assistant".equals(m.optString("role", ""))) {
                assistantIndex++;
                lastAssistant = m;
            }
        }
        if (lastAssistant == null) {
            if (baseline) {
                knownAssistantFp.putIfAbsent(sessionId, "empty:0");
            }
            return;
        }
        // The message id falls back to message_id, then created_at, then empty.
        String aid = lastAssistant.optString("id", lastAssistant.optString("message_id",
                lastAssistant.optString("created_at", "")));
        String aBody = lastAssistant.optString("content", "");
        // Joins the assistant count, id, content length and hash; three assistant messages, id
        // "m7" and content "Done" give "3:m7:4:" plus the hash of "Done".
        String fp = assistantIndex + ":" + aid + ":" + aBody.length() + ":" + aBody.hashCode();

        // put returns the prior value; null means first sight of a session that did not change,
        // such as an old one the user opens, so it is only recorded.
        String prev = knownAssistantFp.put(sessionId, fp);
        if (baseline || prev == null || fp.equals(prev)) return;

        // The sync callback fires before the dedupe check, so the UI refreshes even when the alert
        // is suppressed.
        NotifyStore.dispatchSessionSynced(sessionId);
        // A fingerprint alert within 2.5 seconds of another alert for the session is dropped,
        // which stops polls echoing a socket alert.
        String key = "fp:" + fp;
        if (!markNotified(sessionId, key)) {
            return;
        }
        String preview = trimPreview(stripMarkdown(aBody), 90);
        NotifyStore.addLog("检测到新回复(" + (prev == null ? "新会话" : "轮询") + ")");
        emitCompletionAlert(sessionId, titleForAlert, deviceForAlert, preview);
    }

    /**
     * turn_error 后 3 秒复核：检查会话真实状态决定是否真的通知异常。
     * <ul>
     *   <li>任务仍在运行：不提醒。</li>
     *   <li>消息指纹与已记录的不一样：按新回复检测流程处理。</li>
     *   <li>任务已结束且没新回复：按"异常"提醒。</li>
     * </ul>
     */
    private void verifyAndHandleTurnError(String token, String sessionId, String errMsg) {
        // Dropped when the monitor stopped or switched tokens during the 3-second delay.
        if (stopping || !token.equals(activeToken)) return;
        JSONObject detail = fetchSessionDetail(token, sessionId, 3_500);
        // If the detail fetch fails, the error is treated as real and alerted.
        if (detail != null) {
            JSONObject session = detail.optJSONObject("session");
            JSONObject activeTurn = detail.optJSONObject("active_turn");
            boolean running = activeTurn != null || (session != null && session.optBoolean("is_running", false));
            if (running) {
                // 任务还在运行，不通知异常。
                NotifyStore.addLog("忽略临时异常(任务仍在运行)");
                return;
            }
            // 任务已结束：看最后一条 assistant 指纹。如果变了，就当成完成来处理。
            JSONArray messages = detail.optJSONArray("messages");
            if (messages != null && messages.length() > 0) {
                JSONObject lastAssistant = null;
                int assistantIndex = 0;
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.optJSONObject(i);
                    if (m != null && "assistant".equals(m.optString("role", ""))) {
                        assistantIndex++;
                        lastAssistant = m;
                    }
                }
                if (lastAssistant != null) {
                    String aid = lastAssistant.optString("id", lastAssistant.optString("message_id",
                            lastAssistant.optString("created_at", "")));
                    String aBody = lastAssistant.optString("content", "");
                    String fp = assistantIndex + ":" + aid + ":" + aBody.length() + ":" + aBody.hashCode();
                    String prev = knownAssistantFp.get(sessionId);
                    // Only a known fingerprint that changed counts as a recovery; with no
                    // fingerprint recorded yet, the error path runs.
                    if (prev != null && !prev.equals(fp)) {
                        NotifyStore.addLog("临时异常后已正常完成");
                        // Hands over to the full inspection, which updates the fingerprint and may
                        // alert as a normal completion.
                        inspectSessionForReply(token, sessionId, false);
                        return;
                    }
                }
            }
        }
        // 任务真的失败了。通知一次（用 err:errMsg 作 key），避免重复提醒。
        synchronized (stateLock) {
            runningSessions.remove(sessionId);
            SessionSnapshot snap = knownSessions.get(sessionId);
            if (snap != null) snap.running = false;
        }
        turnStartMsBySession.remove(sessionId);
        refreshMonitorNotification();
        NotifyStore.dispatchSessionSynced(sessionId);
        // Keyed on the error text, so the same message for this session alerts once per 10
        // minutes.
        if (!markNotified(sessionId, "err:" + errMsg)) {
            return;
        }
        String title = getSessionTitle(sessionId);
        String body = "《" + title + "》" + (errMsg.isEmpty() ? "执行异常，请查看详情。"
                : "：" + trimPreview(errMsg, 90));
        dispatchTaskAlert("turn_error", sessionId, "任务异常结束", body);
    }

    /** WS turn_done：把 streaming 中累计的预览近似当作回复内容通知。 */
    private void notifyTurnCompletedFromWs(String token, String sessionId, String preview) {
        String title = getSessionTitle(sessionId);
        String targetDeviceId = getSessionTargetDevice(sessionId);
        String shortPreview = trimPreview(stripMarkdown(preview), 90);
        // "新对话" is the placeholder for a missing title, so it triggers the fetch as an empty
        // preview does.
        if (shortPreview.isEmpty() || "新对话".equals(title)) {
            // 拉一次详情获得真实标题与最新助手消息作为预览。
            JSONObject detail = fetchSessionDetail(token, sessionId, 1_800);
            if (detail != null) {
                JSONObject session = detail.optJSONObject("session");
                if (session != null) {
                    String t = cleanTitle(session.optString("title", ""));
                    if (!t.isEmpty()) title = t;
                    String dev = session.optString("target_device_id", "").trim();
                    if (!dev.isEmpty()) targetDeviceId = dev;
                }
                JSONArray messages = detail.optJSONArray("messages");
                if (messages != null) {
                    JSONObject lastAssistant = null;
                    int assistantIndex = 0;
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject m = messages.optJSONObject(i);
                        if (m != null && "assistant".equals(m.optString("role", ""))) {
                            assistantIndex++;
                            lastAssistant = m;
                        }
                    }
                    if (lastAssistant != null) {
                        String raw = lastAssistant.optString("content", "");
                        String aid = lastAssistant.optString("id",
                                lastAssistant.optString("message_id",
                                        lastAssistant.optString("created_at", "")));
                        String fp = assistantIndex + ":" + aid + ":" + raw.length() + ":" + raw.hashCode();
                        // Recording the fingerprint here stops the next poll from seeing this
                        // reply as new.
                        knownAssistantFp.put(sessionId, fp);
                        if (shortPreview.isEmpty()) {
                            shortPreview = trimPreview(stripMarkdown(raw), 90);
                        }
                    }
                }
            }
        } else {
            // 标题与预览都已齐备：直接提醒，再异步拉详情写入指纹，避免轮询重复提醒。
            emitCompletionAlert(sessionId, title, targetDeviceId, shortPreview);
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.execute(() -> inspectSessionForReply(token, sessionId, true));
            }
            return;
        }
        // Runs even when the fetch failed, falling back to the snapshot title and the "已跑完" body.
        emitCompletionAlert(sessionId, title, targetDeviceId, shortPreview);
    }

    /** 发出任务完成提醒，附带耗时与设备信息。 */
    private void emitCompletionAlert(String sessionId, String title, String targetDeviceId, String preview) {
        NotifyStore.dispatchSessionSynced(sessionId);

        // Removing the start time means the next turn is timed afresh.
        Long turnStart = turnStartMsBySession.remove(sessionId);
        long elapsedMs = turnStart == null ? -1 : Math.max(0, System.currentTimeMillis() - turnStart);

        // 长任务过滤开关：仅展示跑很久的任务，短回复静默。
        if (NotifyStore.isLongTaskOnly(this)) {
            // With the long-task filter on, turns of unknown length are skipped too; 14,000 ms is
            // skipped, while 15,000 ms is shown.
            if (elapsedMs < 0 || elapsedMs < LONG_TASK_THRESHOLD_MS) {
                NotifyStore.addLog("跳过短任务(" + (elapsedMs < 0 ? "<6s" : (elapsedMs / 1000) + "s") + ")");
                return;
            }
        }

        // A device id of "none" is treated the same as no device.
        boolean hasDevice = targetDeviceId != null && !targetDeviceId.isEmpty() && !"none".equals(targetDeviceId);
        String bridgeName = getBridgeLabel(targetDeviceId);
        String header;
        if (hasDevice) {
            header = "电脑任务已完成";
        } else {
            header = "Jcode 回复完成";
        }
        // Adds whole seconds, so 47,300 ms becomes " (47s)".
        if (elapsedMs >= LONG_TASK_THRESHOLD_MS) {
            header = header + " (" + (elapsedMs / 1000) + "s)";
        }
        StringBuilder msg = new StringBuilder();
        msg.append("《").append(title).append("》");
        // The bridge label is shown only when the device maps to a known bridge.
        if (hasDevice && !bridgeName.isEmpty()) {
            msg.append(" (").append(bridgeName).append(")");
        }
        if (!preview.isEmpty()) {
            msg.append("：").append(preview);
        } else {
            msg.append(" 已跑完，点击查看结果。");
        }
        dispatchTaskAlert("turn_done", sessionId, header, msg.toString());
    }

    /**
     * If encoding fails, the raw id is used in the path.
     */
    private JSONObject fetchSessionDetail(String token, String sessionId, int timeoutMs) {
        String enc = sessionId;
        try {
            enc = URLEncoder.encode(sessionId, StandardCharsets.UTF_8.name());
        } catch (IOException ignored) {
        }
        return httpGetJson(token, "/api/sessions/" + enc, timeoutMs);
    }

    /** 前台时走应用内弹窗（如开启），后台时发横幅。 */
    private void dispatchTaskAlert(String type, String sessionId, String title, String body) {
        if (!NotifyStore.isEnabled(this)) return;
        boolean foreground = NotifyStore.isAppForeground();
        if (foreground) {
            if (NotifyStore.isForegroundPopupEnabled(this)) {
                NotifyStore.addLog("前台弹窗:" + title);
                NotifyStore.dispatchForegroundAlert(type, sessionId, title, body);
            } else {
                NotifyStore.addLog("跳过(前台关闭弹窗)");
            }
        } else {
            NotifyStore.addLog("发出后台横幅:" + title);
            postHeadsUpNotification(this, type, sessionId, title, body);
        }
    }

    /** @return true 表示这是一个全新事件并应发出提醒。 */
    private boolean markNotified(String sessionId, String type) {
        long now = System.currentTimeMillis();
        // Pruning runs on every call, so key expiry depends on alerts still happening.
        pruneOldEntries(now);
        if (type == null || type.isEmpty() || "ws_done".equals(type)) {
            // 没有指纹可用（仅做节流保护）：单会话 3 秒内只发一次。
            Long last = lastSessionNotifyMs.get(sessionId);
            if (last != null && now - last < 3_000L) {
                return false;
            }
            lastSessionNotifyMs.put(sessionId, now);
            return true;
        }
        String key = sessionId + ":" + type;
        // putIfAbsent claims the key atomically, so two threads reporting the same event cannot
        // both pass.
        if (notifiedKeys.putIfAbsent(key, now) != null) {
            return false;
        }
        // 同一会话两条不同通知间隔太近时，丢弃基于轮询指纹的那条。
        Long last = lastSessionNotifyMs.get(sessionId);
        // The key was already claimed above, so a dropped fingerprint alert is not retried by
        // later polls either.
        if (last != null && now - last < 2_500L) {
            if (type.startsWith("fp:")) {
                return false;
            }
        }
        lastSessionNotifyMs.put(sessionId, now);
        return true;
    }

    /**
     * Removes keys older than 10 minutes; for example at now=900,000 ms every key stored before
     * 300,000 ms goes.
     */
    private void pruneOldEntries(long now) {
        long expire = now - 10 * 60 * 1000L;
        Iterator<Map.Entry<String, Long>> it = notifiedKeys.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() < expire) it.remove();
        }
    }

    /** 原样把字段读取为字符串。 */
    private static String readRawField(JSONObject o, String key) {
        if (o == null) return "";
        if (o.isNull(key)) return "";
        Object raw = o.opt(key);
        if (raw == null) return "";
        return String.valueOf(raw);
    }

    /**
     * Falls back to "新对话", the same text cleanTitle gives for a blank title.
     */
    private String getSessionTitle(String sessionId) {
        synchronized (stateLock) {
            SessionSnapshot snap = knownSessions.get(sessionId);
            return snap != null && snap.title != null && !snap.title.isEmpty() ? snap.title : "新对话";
        }
    }

    /**
     * Returns "" for an unknown session or when no device is recorded.
     */
    private String getSessionTargetDevice(String sessionId) {
        synchronized (stateLock) {
            SessionSnapshot snap = knownSessions.get(sessionId);
            return snap == null || snap.targetDeviceId == null ? "" : snap.targetDeviceId;
        }
    }

    /**
     * Returns "" for an empty, "none" or unknown device id.
     */
    private String getBridgeLabel(String targetDeviceId) {
        if (targetDeviceId == null || targetDeviceId.isEmpty() || "none".equals(targetDeviceId)) return "";
        synchronized (stateLock) {
            String label = bridgeNames.get(targetDeviceId);
            return label == null ? "" : label;
        }
    }

    /**
     * Blank or null titles become the placeholder "新对话".
     */
    private static String cleanTitle(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return "新对话";
        return s;
    }

    /**
     * Order matters: fenced blocks go before inline code and images before links. For example "see
     * [docs](x)" becomes "see docs", and a fenced block becomes "[代码块]".
     */
    private static String stripMarkdown(String raw) {
        if (raw == null) return "";
        String s = raw;
        s = s.replaceAll("```[\\s\\S]*?```", " [代码块] ");
        s = s.replaceAll("`([^`]+)`", "$1");
        s = s.replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", "");
        s = s.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1");
        s = s.replaceAll("[#>*_~]+", " ");
        s = s.replaceAll("\\s+", " ");
        return s.trim();
    }

    /**
     * The result never passes max chars, ellipsis included; a 100-char input with max 90 keeps 89
     * chars plus "…".
     */
    private static String trimPreview(String raw, int max) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() <= max) return s;
        return s.substring(0, max - 1) + "…";
    }

    /**
     * Returns null on a non-2xx status, I/O or JSON error. A 401 also clears the token and stops
     * the service, even when called from a scheduler thread.
     */
    private JSONObject httpGetJson(String token, String apiPath, int timeoutMs) {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(ORIGIN + apiPath);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            // Because gzip is requested explicitly, the body is decompressed here when
            // Content-Encoding names gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            int code = connection.getResponseCode();
            if (code == 401) {
                NotifyStore.setToken(this, "");
                shutdownMonitor("登录已过期，请重新登录");
                stopSelf();
                return null;
            }
            if (code < 200 || code >= 300) return null;
            InputStream in = connection.getInputStream();
            String enc = connection.getContentEncoding();
            if (enc != null && enc.toLowerCase().contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which does not change how JSON is
                    // parsed.
                    sb.append(line);
                }
                return new JSONObject(sb.toString());
            }
        } catch (IOException | JSONException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** 会话快照（不含消息体）。 */
    private static final class SessionSnapshot {
        String title;
        boolean running;
        String rawLastTurnAt;
        String rawUpdatedAt;
        /**
         * -1 means the server sent neither count.
         */
        int msgCount;
        String targetDeviceId;

        SessionSnapshot(String title, boolean running, String rawLastTurnAt, String rawUpdatedAt,
                        int msgCount, String targetDeviceId) {
            this.title = title;
            this.running = running;
            this.rawLastTurnAt = rawLastTurnAt;
            this.rawUpdatedAt = rawUpdatedAt;
            this.msgCount = msgCount;
            this.targetDeviceId = targetDeviceId;
        }
    }

    /**
     * The ongoing text follows the connection state and the running count; when connected, the
     * shared status is also updated.
     */
    private void refreshMonitorNotification() {
        int running;
        synchronized (stateLock) {
            running = runningSessions.size();
        }
        String title;
        if (!NotifyStore.isConnected()) {
            title = "正在连接工作台…";
        } else if (running > 0) {
            title = "有 " + running + " 个任务运行中，完成后将弹窗提醒";
            // The status count comes from the running set, so it shows the last list poll plus any
            // later socket changes.
            NotifyStore.updateStatus(true, "监听中 · " + running + " 个任务运行中");
        } else {
            title = "已连接工作台 · 任务结束时弹窗提醒";
            NotifyStore.updateStatus(true, "后台监听中（已连接工作台）");
        }
        updateMonitorNotification(title);
    }

    /**
     * Reposts under the foreground id, replacing the ongoing notification in place.
     */
    private void updateMonitorNotification(String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(MONITOR_NOTIFICATION_ID, buildMonitorNotification(text));
        }
    }

    /**
     * Request codes 100 and 101 keep the open and stop intents apart. The stop action sends
     * ACTION_STOP with the user-disabled extra, which also turns monitoring off.
     */
    private Notification buildMonitorNotification(String text) {
        PendingIntent openApp = PendingIntent.getActivity(this, 100,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 101,
                new Intent(this, TaskMonitorService.class).setAction(ACTION_STOP).putExtra(EXTRA_USER_DISABLED, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_MONITOR)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("Jcode 后台监听中")
                .setContentText(text)
                .setContentIntent(openApp)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "停止监听", stop).build())
                .build();
    }

    /** 发出任务结束时的顶部横幅弹窗提醒。 */
    private static void postHeadsUpNotification(Context context, String type, String sessionId, String title, String body) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        ensureChannels(context);

        Intent open = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (sessionId != null && !sessionId.isEmpty()) {
            open.putExtra(EXTRA_SESSION_ID, sessionId);
        }
        // Also used as the notification id. Distinct request codes keep each banner's session
        // extra, since FLAG_UPDATE_CURRENT would otherwise overwrite the extras of an equal
        // intent.
        int requestCode = ALERT_NOTIFICATION_BASE + (ALERT_SEQ.incrementAndGet() % 500);
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 每条提醒使用当前时间作为 when，且 onlyAlertOnce=false。
        long now = System.currentTimeMillis();
        Notification n = new Notification.Builder(context, CHANNEL_TASK_DONE)
                .setSmallIcon(R.drawable.ic_notify)
                .setTicker(title + "：" + body)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setWhen(now)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        try {
            // A SecurityException from notify is swallowed, so that alert is lost with no log.
            nm.notify(requestCode, n);
        } catch (SecurityException ignored) {
        }
    }
}
