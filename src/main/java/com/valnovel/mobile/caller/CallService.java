/*
 * Runs a foreground Android service that owns one phonecore Session and the live call audio, and
 * lets the app's screens reach it through the static current instance. Requests arrive as intents
 * in onStartCommand, and ConnectionPolicy turns each one into an action. Session operations run
 * one at a time on the worker executor, guarded by the busy flag. Text chat work runs on
 * chatWorker, and voice-message work runs on voiceWorker, one job at a time. A main-thread poll
 * every 300 ms reads the session snapshot, publishes it as state, updates notifications, and
 * starts or stops CallAudio. The UI reads results back through the package-private getters and
 * ChatResult callbacks.
 */
package com.valnovel.mobile.caller;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateFormat;

import go.Seq;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.valnovel.phonecore.Phonecore;
import org.valnovel.phonecore.Session;
import org.json.JSONObject;

public final class CallService extends Service {
    /**
     * CHANNEL carries the low-importance ongoing notification with id 10. INCOMING carries the
     * high-importance ringing notification with id 11.
     */
    private static final String CHANNEL = "call_connection", INCOMING = "incoming_call";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * older instance's teardown cannot null a newer one.
     */
    static volatile CallService current;
    private interface Operation { void run() throws Exception; }
    /**
     * Delivered on the main thread through handler.post, except for immediate rejections, which
     * call done synchronously on the caller's thread.
     */
    interface ChatResult { void done(String text, String error); }
    /**
     * The poll loop, audio failure callbacks and ChatResult deliveries all run on this main-looper
     * handler, so audio, micArmed and the last-call fields are updated from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService chatWorker = Executors.newSingleThreadExecutor();
    volatile String chatResult = "";
    /**
     * Counts text sends queued on chatWorker but not yet finished. sendChatDraft refuses new sends
     * once it reaches 8.
     */
    private final AtomicInteger chatPending = new AtomicInteger();
    private final ExecutorService voiceWorker = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet before a voice job is queued and cleared in that job's finally
     * block. A second voice request is rejected, not queued.
     */
    private final AtomicBoolean voiceBusy = new AtomicBoolean();
    /**
     * Makes the destroyed check and the session assignment in the connect task atomic with
     * onDestroy taking and clearing the session.
     */
    private final Object sessionLock = new Object();
    private volatile boolean destroyed;
    private volatile Session session;
    private CallAudio audio;
    /**
     * Token of the call the current CallAudio was built for. audioFailed ignores callbacks that
     * carry any other token.
     */
    private long audioToken;
    private CloudSettings callSettings;
    volatile boolean busy, chatSending;
    volatile String error = "", state = "{}";
    /**
     * lastIncoming holds the token of the last ringing call that was notified, so repeated polls
     * of the same call raise notification 11 only once.
     */
    private long activeAt, lastIncoming, lastIncomingAt;
    private int incomingCount;
    /**
     * micArmed is true from an accepted dial or answer until the call ends or fails. It decides
     * whether foreground() adds the microphone service type.
     */
    private boolean speaker = true, micArmed, rawTest;
    private Runnable rawTimeout;
    /**
     * Filled by stopAudio from the closing CallAudio, so captions, usage and diagnostics stay
     * readable after the call.
     */
    private String lastMine = "", lastPeer = "", lastUsage = "", lastDiagnostics = "";
    private CaptionTimeline.Snapshot lastMineSnapshot, lastPeerSnapshot;
    /**
     * notifiedPhase holds the last phase:connection key pushed to notification 10, so the
     * notification is rebuilt only when that key changes.
     */
    private String lastTranslationStatus = "等待通话", notifiedPhase = "";
    private PowerManager.WakeLock pairingWake;

    /**
     * Returns -1 when no session exists, so callers can tell "no session" apart from any real
     * revision.
     */
    long chatRevision() { Session current = session; return current == null ? -1 : current.chatRevision(); }
    String chatSnapshot() { Session current = session; return current == null ? "{}" : current.chatSnapshot(); }
    /**
     * Any parse or session error yields an empty account, which requireChatAccount always treats
     * as a mismatch.
     */
    private String chatAccount(Session current) {
        try { return new JSONObject(current.chatSnapshot()).optString("account"); }
        catch (Exception exception) { return ""; }
    }
    /**
     * Fails when the service is destroyed, the session was replaced, the captured account is
     * empty, or the session now reports a different account. Callers check before and after each
     * blocking call, so data fetched for one account is never returned or saved after a switch.
     */
    private void requireChatAccount(Session current, String account) throws Exception {
        if (destroyed || current != session || account.isEmpty() || !account.equals(chatAccount(current))) {
            throw new Exception("账号已切换，操作已取消");
        }
    }
    /**
     * Captures the session and account on the calling thread and runs the read on chatWorker.
     * Every failure collapses into one generic message, and the result is always posted back to
     * the main thread.
     */
    void chatHistory(String jid, long before, String id, ChatResult result) {
        Session current = session;
        if (current != null && !destroyed) {
            String account = chatAccount(current);
            chatWorker.execute(() -> {
                String text = "", problem = "";
                try {
                    requireChatAccount(current, account);
                    text = current.chatHistoryForAccount(account, jid, before, id);
                    requireChatAccount(current, account);
                }
                catch (Exception ex) { problem = "历史读取失败或账号已切换"; }
                // Copies into effectively final locals because the posted lambda cannot capture
                // the reassigned text and problem.
                String output = text, message = problem;
                handler.post(() -> result.done(output, message));
            });
        }
        else result.done("", "请先连接账号");
    }
    /**
     * Follows the same capture, re-check and post-back pattern as chatHistory, but returns no
     * text.
     */
    void clearChatHistory(ChatResult result) {
        Session current = session;
        if (current != null && !destroyed) {
            String account = chatAccount(current);
            chatWorker.execute(() -> {
                String problem = "";
                try { requireChatAccount(current, account); current.clearChatHistoryForAccount(account); }
                catch (Exception ex) { problem = "清理失败或账号已切换"; }
                String message = problem;
                handler.post(() -> result.done("", message));
            });
        } else result.done("", "请先连接账号");
    }
    String currentChatAccount() { Session current = session; return current == null ? "" : chatAccount(current); }
    /**
     * Takes the account from the caller instead of the session, so requireChatAccount rejects the
     * send if the session has moved to another account.
     */
    void sendEnglishVoice(String account, String jid, String englishDraft, String chineseTranscript, byte[] ogg, long seconds, ChatResult result) {
        Session current = session;
        if (current == null || destroyed || !voiceBusy.compareAndSet(false, true)) {
            result.done("", "连接不可用或已有语音任务");
            return;
        }
        // Works on a private copy so the caller may reuse its buffer. The copy is zeroed in
        // finally whether the send succeeds or fails.
        byte[] owned = ogg.clone();
        voiceWorker.execute(() -> {
        String problem = "";
            try {
                requireChatAccount(current, account);
                current.sendChatVoice(account, jid, englishDraft, chineseTranscript, owned, seconds);
        } catch (Exception ex) {
            // Passes the session's own error text through to the caller, and falls back to a fixed
            // message only when it is null.
            problem = ex.getMessage() == null ? "发送未确认，请在 WhatsApp 核对" : ex.getMessage();
        } finally { Arrays.fill(owned, (byte) 0); voiceBusy.set(false); }
            String message = problem;
            handler.post(() -> result.done("", message));
        });
    }
    /**
     * With a non-empty existing transcript, skips download and recognition and only translates.
     * With an empty one, it downloads, recognizes, saves the transcript with an empty translation,
     * then translates and saves both, so a failed translation still keeps the transcript.
     */
    void translateChatVoice(String jid, String messageId, String existing, ChatResult result) {
        Session current = session;
        if (current == null || destroyed || !voiceBusy.compareAndSet(false, true)) {
            result.done("", "语音正在处理或账号未连接");
            return;
        }
        String expected = chatAccount(current);
        voiceWorker.execute(() -> {
            byte[] audioBytes = null;
            String output = "", problem = "";
            try {
                requireChatAccount(current, expected);
                CloudSettings settings = CloudSettings.load(this);
                // Requires the gateway to be on and the device token to be exactly 64 lowercase
                // hex characters. Otherwise it fails before any download or network call.
                if (!settings.gateway || !settings.deviceToken.matches("[a-f0-9]{64}")) {
                    throw new Exception("请先激活翻译服务");
                }
                String heard = existing;
                if (heard.isEmpty()) {
                    audioBytes = current.downloadChatVoiceForAccount(expected, jid, messageId);
                    requireChatAccount(current, expected);
                try (ChatVoiceClient voice = new ChatVoiceClient()) {
                        heard = voice.recognize(audioBytes, settings.deviceToken);
                    }
                    requireChatAccount(current, expected);
                    // Saves the recognized text before translating, so it persists even if the
                    // next step throws.
                    current.saveVoiceTranslationForAccount(expected, jid, messageId, heard, "");
                }
                try (CloudClient translator = new CloudClient(settings)) {
                    requireChatAccount(current, expected);
                    // Asks for automatic source detection and Simplified Chinese output.
                    output = translator.translate(heard, "auto", "zh-CN");
                    requireChatAccount(current, expected);
                    current.saveVoiceTranslationForAccount(expected, jid, messageId, heard, output);
                }
            } catch (Exception ex) {
                problem = ex.getMessage() == null ? "语音翻译失败，未自动重试" : ex.getMessage();
            } finally {
                // audioBytes stays null when an existing transcript was used, so zeroing happens
                // only for downloaded audio.
                if (audioBytes != null) Arrays.fill(audioBytes, (byte) 0);
                voiceBusy.set(false);
            }
            // This local shadows the error field, so the service-wide error is not changed by
            // voice translation failures.
            String error = problem;
            handler.post(() -> result.done("", error));
        });
    }
    void sendChat(String jid, String text) { sendChatDraft(jid, text, ""); }
    /**
     * Returns false and sets chatResult when the service is destroyed, 8 sends are pending, no
     * session exists, or queueText throws. queueText runs on the caller's thread, so these
     * rejections are immediate, and only transmitText runs on chatWorker.
     */
    boolean sendChatDraft(String jid, String text, String original) {
        if (destroyed || chatPending.get() >= 8) {
            chatResult = "发送队列已满，请稍候";
            return false;
        }
        Session current = session;
        if (current == null) {
            chatResult = "请先在关联页连接 WhatsApp";
            return false;
        }
        String ref;
        try { ref = current.queueText(jid, text, original); }
        catch (Exception ex) { chatResult = "连接不可用或文字过长，未发送"; return false; }
        // Incremented only after queueText succeeds, so the counter matches the tasks actually
        // submitted.
        chatPending.incrementAndGet();
        chatSending = true;
        chatResult = "正在发送，请勿重复点击";
        chatWorker.execute(() -> {
            try {
                // A task that starts after destruction skips the transmit, but its finally block
                // still decrements the counter.
                if (destroyed) return;
                current.transmitText(ref);
                chatResult = "WhatsApp 服务端已接受，尚不代表对方已读";
            } catch (Exception ex) {
                chatResult = ex.getMessage() == null ? "发送未确认，请在官方 WhatsApp 核对" : ex.getMessage();
            } finally {
                // Stays true while other sends remain. With two queued, the first finishes and
                // takes the count from 2 to 1, so it stays true. The second takes it from 1 to 0,
                // making it false.
                chatSending = chatPending.decrementAndGet() > 0;
            }
        });
        return true;
    }
    /**
     * Returns 0 until call audio first starts. Otherwise it is whole seconds of elapsedRealtime
     * since then, so 65,400 ms gives 65.
     */
    long activeSeconds() { return activeAt == 0 ? 0 : Math.max(0, (SystemClock.elapsedRealtime() - activeAt) / 1000); }
    /**
     * Persisted flag that ConnectionPolicy combines with the incoming action. It is static so code
     * without a service instance can read it.
     */
    static boolean connectionWanted(Context context) {
        return context.getSharedPreferences("connection-control", MODE_PRIVATE).getBoolean("wanted", false);
    }
    private void setConnectionWanted(boolean wanted) {
        // Uses commit rather than apply, so the flag is written before stopSelf or a process kill
        // can follow.
        getSharedPreferences("connection-control", MODE_PRIVATE).edit().putBoolean("wanted", wanted).commit();
    }
    @Override public void onCreate() {
        super.onCreate(); current = this; ConnectionJournal.started(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "通话连接状态", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(INCOMING, "来电提醒", NotificationManager.IMPORTANCE_HIGH));
    }
    /**
     * Both notification kinds open MainActivity on page 1, reusing an existing instance. Request
     * codes 1 and 2 keep the activity and disconnect PendingIntents separate. Incoming
     * notifications are dismissible and alert every time, while the service one is ongoing and
     * alerts once.
     */
    private Notification notification(String text, boolean incoming) {
        Intent open = new Intent(this, MainActivity.class).putExtra("page", 1)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent launch = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Sends the disconnect action back through onStartCommand, which clears the wanted flag
        // and stops the service.
        Intent stopIntent = new Intent(this, CallService.class).setAction("disconnect");
        PendingIntent stop = PendingIntent.getService(this, 2, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, incoming ? INCOMING : CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(incoming ? "有 WhatsApp 来电" : "双语通话助手")
                .setContentText(text)
                .setContentIntent(launch)
                .setOngoing(!incoming)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(!incoming)
                .setCategory(incoming ? Notification.CATEGORY_CALL : Notification.CATEGORY_SERVICE);
        if (incoming) builder.addAction(new Notification.Action.Builder(null, "打开通话页接听", launch).build());
        else builder.addAction(new Notification.Action.Builder(null, "断开连接", stop).build());
        return builder.build();
    }
    /**
     * Always declares the data-sync type. The microphone type is added only when armed on API 30
     * or later. It reuses id 10, the same notification the poll loop updates.
     */
    private void foreground(boolean microphone) {
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        if (microphone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        startForeground(10, notification(microphone ? "语音通道已启用；通话状态请见 APP" : "关联连接已开启；请回到 APP 拨打或接听", false), type);
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, gives a null request, which ConnectionPolicy
        // resolves using the persisted wanted flag.
        String request = intent == null ? null : intent.getAction();
        String action = ConnectionPolicy.action(request, connectionWanted(this));
        if ("disconnect".equals(action)) {
            setConnectionWanted(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Enters the foreground before handling any action so the started service meets the
        // platform deadline. Passing micArmed keeps the microphone type during a running call.
        try { foreground(micArmed); }
        catch (Exception ex) {
            error = "无法开启前台连接，请打开 APP 后重试";
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("connect".equals(action)) {
            setConnectionWanted(true);
            // A repeated connect while a session exists or an operation is pending only keeps the
            // service sticky.
            if (session != null || busy) return START_STICKY;
            state = "{\"connection\":\"connecting\",\"phase\":\"idle\"}";
            if (request == null || "restore".equals(request)) {
                lastTranslationStatus = "已恢复连接服务；不会自动恢复通话。未完成的旧关联码不能跨进程恢复。";
            }
            protectPairing();
            // Removing before posting ensures only one poll loop runs even if connect is requested
            // again.
            handler.removeCallbacks(poll); handler.post(poll);
            submit(() -> {
            if (session != null) throw new IllegalStateException("已有连接，请先断开");
            if (destroyed) return;
            // Gives the Go binding layer the application context before a session is created.
            Seq.setContext(getApplicationContext());
                Session opened = Phonecore.newSession(new File(getNoBackupFilesDir(), "account").getAbsolutePath());
                boolean kept; synchronized (sessionLock) { kept = !destroyed; if (kept) session = opened; }
            // If destruction happened before the session was stored, onDestroy could not see it, so
            // this task closes it; a stored session is closed by onDestroy alone.
            if (destroyed) { if (!kept) opened.close(); return; }
            opened.connect();
        });
        } else if ("pair".equals(action)) {
            protectPairing();
            String phone = intent.getStringExtra("phone");
            // Reads phone on the main thread; the lambda only carries the value to the worker.
            submit(() -> required().pair(phone));
        } else if ("dial".equals(action) || "answer".equals(action)) {
            // Rejects a new dial or answer while an operation is pending or audio exists, so the
            // current call's mode and settings stay untouched.
            if (busy || audio != null) {
                error = "已有操作或通话正在进行，未更改本次通话模式";
                return START_NOT_STICKY;
            }
            try {
            rawTest = intent.getBooleanExtra("rawTest", false);
            if (rawTest && !intent.getBooleanExtra("rawConsent", false)) {
                error = "请先确认本次原声通道测试";
                return START_NOT_STICKY;
            }
            // Settings are chosen per call. A raw test uses CallMode with the consent flag, and
            // otherwise the stored cloud settings are loaded.
            callSettings = rawTest ? CallMode.rawTest(intent.getBooleanExtra("rawConsent", false)) : CloudSettings.load(this);
            String failure = callSettings.validate();
            if (!failure.isEmpty()) { error = failure; return START_NOT_STICKY; }
            if (callSettings.enabled && !intent.getBooleanExtra("cloudConsent", false)) {
                error = "请先确认本次通话上传和付费授权";
                return START_NOT_STICKY;
            }
                // Previous call results are cleared only after validation and consent pass, so a
                // rejected request keeps the last call's captions.
                lastMine = ""; lastPeer = ""; lastUsage = "";
                lastMineSnapshot = null; lastPeerSnapshot = null;
                lastDiagnostics = "";
                lastTranslationStatus = "等待通话接通，尚未启用翻译";
            } catch (Exception ex) {
                error = "无法读取翻译授权，请重新激活或配置";
                return START_NOT_STICKY;
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                error = "请允许麦克风权限";
                return START_NOT_STICKY;
            }
            // Set before foreground(true) so the notification type includes the microphone, and
            // reset if that call throws.
            micArmed = true;
        try { foreground(true); }
        catch (Exception ex) {
            micArmed = false;
            error = "麦克风通道无法启动，请保持 APP 在前台后重试";
            return START_NOT_STICKY;
        }
        if ("dial".equals(action)) {
            String phone = intent.getStringExtra("phone");
            submit(() -> required().dial(phone));
        }
            else { long token = intent.getLongExtra("token", 0); submit(() -> required().answer(token)); }
        } else if ("hangup".equals(action)) {
            // Stops local audio and drops the microphone type before asking the session to hang
            // up, so capture ends even if the hangup is rejected as busy.
            stopAudio();
            micArmed = false;
            foreground(false);
            long token = intent.getLongExtra("token", 0); submit(() -> required().hangup(token));
        } else if ("logout".equals(action)) {
            setConnectionWanted(false);
            submit(() -> required().logout());
        } else if ("mute".equals(action)) {
            boolean value = intent.getBooleanExtra("value", false);
            Session current = session;
            // Mute goes to both the session and local audio, so both sides of the pipeline stay in
            // step.
            if (current != null) current.setMuted(intent.getLongExtra("token", 0), value);
            if (audio != null) audio.setMuted(value);
        } else if ("speaker".equals(action)) {
            // Remembered so the next CallAudio starts with the same routing.
            speaker = intent.getBooleanExtra("value", true); if (audio != null) audio.setSpeaker(speaker);
        }
        return START_STICKY;
    }
    private Session required() {
        Session current = session;
        if (current == null) throw new IllegalStateException("请先点击连接");
        return current;
    }
    /**
     * busy is set on the main thread before queueing, so a second submit is dropped with an error
     * instead of queued. LinkageError covers a native library that fails to load, and error is
     * cleared when each accepted operation starts.
     */
    private void submit(Operation operation) {
        if (busy) { error = "正在处理上一步，请稍候"; return; }
        busy = true; error = "";
        worker.execute(() -> {
            try { if (!destroyed) operation.run(); }
            catch (Exception ex) { error = ex.getMessage() == null ? "操作失败，请断开后重试" : ex.getMessage(); }
            catch (LinkageError ex) { error = "原生通话模块加载失败，请反馈手机型号和系统版本"; }
            finally { busy = false; }
        });
    }
    // Polls the session state every 300 ms and drives notifications and call audio from it.
    private final Runnable poll = new Runnable() { @Override public void run() {
        // Stops rescheduling once destroyed, in addition to onDestroy removing all handler
        // callbacks.
        if (destroyed) return;
        Session current = session;
        if (current != null) {
            try {
                String raw = current.snapshot();
                // state is published only after the raw snapshot parses as JSON.
                JSONObject snapshot = new JSONObject(raw); state = raw;
                // Releases the pairing wake lock once linked or once the connection reports
                // offline or pair_error.
                if (snapshot.optBoolean("linked") || "offline".equals(snapshot.optString("connection"))
                        || "pair_error".equals(snapshot.optString("connection"))) releasePairing();
                String phase = snapshot.optString("phase");
                long token = snapshot.optLong("token");
                boolean newIncoming = CallPresentation.incoming(phase,
                        snapshot.optBoolean("incoming"), snapshot.optBoolean("approved"));
                if (newIncoming && lastIncoming != token) {
                    lastIncoming = token;
                    incomingCount++;
                    lastIncomingAt = System.currentTimeMillis();
                    getSystemService(NotificationManager.class)
                            .notify(11, notification("点此打开 APP，手动接听或拒绝", true));
                } else if (!newIncoming) {
                    getSystemService(NotificationManager.class).cancel(11);
                }
                // Audio runs only when the phase is active, the call is approved, and the mic was
                // armed by dial or answer. A token change stops the old audio first.
                boolean live = "active".equals(phase) && snapshot.optBoolean("approved") && micArmed;
                if (audio != null && (!live || audioToken != token)) stopAudio();
                if (live && audio == null) {
                    activeAt = SystemClock.elapsedRealtime();
                    audioToken = token;
                    try {
                        // Audio failures come from audio threads and are posted to the main thread
                        // with the token captured here.
                        audio = new CallAudio(CallService.this, current, token, speaker, callSettings,
                                message -> handler.post(() -> audioFailed(message, token)));
                        audio.setMuted(snapshot.optBoolean("muted"));
                        if (rawTest) {
                            // A raw test is limited to 120,000 ms, two minutes. The timeout goes
                            // through audioFailed, which also hangs up.
                            rawTimeout = () -> audioFailed("原声通道测试已到 2 分钟，已结束通话", token);
                            handler.postDelayed(rawTimeout, 120_000);
                        }
                    } catch (Exception ex) {
                        audioFailed(ex.getMessage() == null ? "音频初始化失败" : ex.getMessage(), token);
                    }
                }
                // The busy check keeps the microphone armed while a dial or answer is still
                // running and the phase has not yet left idle.
                if (("ended".equals(phase) || "idle".equals(phase)) && !busy && micArmed) {
                    micArmed = false;
                    foreground(false);
                }
                String key = phase + ":" + snapshot.optString("connection");
                if (!key.equals(notifiedPhase)) {
                    notifiedPhase = key;
                    getSystemService(NotificationManager.class).notify(10,
                            notification("active".equals(phase) ? "通话中；翻译与用量请见 APP"
                                    : "请回到 APP 查看连接和来电状态", false));
                }
            } catch (Exception ex) { error = "读取连接状态失败，请断开后重试"; }
        }
        // Reschedules even after an exception or when no session exists, so the loop keeps waiting
        // for a session.
        handler.postDelayed(this, 300);
    } };
    /**
     * Ignores stale tokens or destruction. The hangup goes straight to the worker, not through
     * submit, so it is not blocked by the busy flag.
     */
    private void audioFailed(String message, long token) {
        if (destroyed || token != audioToken) return;
        error = message; stopAudio(); micArmed = false; foreground(false);
        Session current = session;
        if (current != null) worker.execute(() -> { try { current.hangup(token); } catch (Exception ignored) {} });
    }
    /**
     * Closes audio first, then copies its final captions, usage and diagnostics. The stored status
     * shows the current error if there is one.
     */
    private void stopAudio() {
        if (rawTimeout != null) { handler.removeCallbacks(rawTimeout); rawTimeout = null; }
        if (audio != null) {
            audio.close();
            lastMine = audio.captions(true); lastPeer = audio.captions(false);
            lastUsage = audio.usage();
            lastMineSnapshot = audio.captionSnapshot(true);
            lastPeerSnapshot = audio.captionSnapshot(false);
            lastDiagnostics = audio.diagnostics() + "\n" + audio.pipelineDiagnostics();
            lastTranslationStatus = error.isEmpty() ? "通话已结束 · 已停止翻译，保留本次字幕" : error;
            audio = null;
        }
    }
    /**
     * Uses live audio when present, otherwise the values saved when the last call stopped.
     */
    String captions(boolean mine) { return audio == null ? (mine ? lastMine : lastPeer) : audio.captions(mine); }
    CaptionTimeline.Snapshot captionSnapshot(boolean mine) {
        return audio == null ? (mine ? lastMineSnapshot : lastPeerSnapshot) : audio.captionSnapshot(mine);
    }
    String callLanguage() {
        return CloudSettings.languageName(
                callSettings == null ? "en-US" : callSettings.language);
    }
    /**
     * A non-empty error always takes precedence over any translation status.
     */
    String translationStatus() { return !error.isEmpty() ? error : audio == null ? lastTranslationStatus : audio.translationStatus(); }
    String audioDiagnostics() { return audio == null ? lastDiagnostics : audio.diagnostics() + "\n" + audio.pipelineDiagnostics(); }
    String usage() { return audio == null ? lastUsage : audio.usage(); }
    int micPeak() { return audio == null ? 0 : audio.micPeak; }
    int peerPeak() { return audio == null ? 0 : audio.recentPeerPeak(); }
    boolean speaker() { return speaker; }
    boolean isRawTest() { return rawTest; }
    String incomingDiagnostics() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(INCOMING);
        // Counts as allowed only when app notifications are enabled and the incoming channel
        // exists with a non-zero importance.
        boolean allowed = manager.areNotificationsEnabled() && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        return "本次连接观察到来电：" + incomingCount + " 次"
                + (lastIncomingAt == 0 ? "" : " · 最近 "
                + DateFormat.format("HH:mm:ss", lastIncomingAt))
                + "\n来电通知：" + (allowed ? "允许（响铃仍受系统勿扰等设置影响）" : "已关闭，请开启通知权限/来电提醒")
                + "\n计数仅代表本服务观察到的来电，不是 WhatsApp 完整通话记录。";
    }
    /**
     * Called when the system ends the foreground service at its time limit. It clears the wanted
     * flag so ConnectionPolicy won't reconnect on its own.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        setConnectionWanted(false);
        error = "系统已结束长时间后台连接，请重新打开连接";
        stopSelf();
    }
    @Override public void onDestroy() {
        ConnectionJournal.stopped(this);
        releasePairing();
        // destroyed is set before callbacks are removed, so the poll loop and any queued tasks see
        // it and stop.
        destroyed = true; handler.removeCallbacksAndMessages(null); stopAudio();
        Session closing; synchronized (sessionLock) { closing = session; session = null; }
        // Closes on its own thread so a slow session close does not block the main thread.
        if (closing != null) new Thread(() -> { try { closing.close(); } catch (Exception ignored) {} }, "close-call-session").start();
        // The worker gets shutdown, so a queued operation still runs and returns early on
        // destroyed. Chat and voice get shutdownNow, which interrupts running jobs.
        worker.shutdown();
        chatWorker.shutdownNow();
        voiceWorker.shutdownNow();
        getSystemService(NotificationManager.class).cancel(11);
        stopForeground(STOP_FOREGROUND_REMOVE); if (current == this) current = null; super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * The lock is not reference counted, so repeated calls only refresh the 180,000 ms
     * (three-minute) timeout, and one release frees it.
     */
    private void protectPairing() {
        if (pairingWake == null) {
            pairingWake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "interpreter:pairing");
            pairingWake.setReferenceCounted(false);
        }
        pairingWake.acquire(3 * 60_000L);
    }
    private void releasePairing() { if (pairingWake != null && pairingWake.isHeld()) pairingWake.release(); }
}
