/*
 * Runs a record, translate and send flow for one chat voice message on a single screen.
 * toggleRecording starts a MediaRecorder capped at 60 seconds. finishRecording stops it and hands
 * the file to a single worker thread, where generate recognizes the speech, translates it, builds
 * English audio, encodes it and posts the result back to the main thread. Only the main thread
 * touches prepared, busy, sending and the views; the worker publishes just the volatile client
 * fields, so onDestroy can close a client that is still working. Each remote step is preceded by
 * verifyAccount, so a change of chat account aborts the work.
 */
package com.valnovel.mobile.caller;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Record one Chinese voice, recognize and translate it through the cloud
 * gateway, and send the generated English audio to the current chat.  The
 * screen states the billing before any upload.
 */
public final class VoiceMessageActivity extends Activity {
  /**
   * A single thread runs generate jobs one at a time; onDestroy shuts it down with shutdownNow.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set only in onDestroy; the worker, verifyAccount and the posted callbacks read it to drop work
   * for a closed screen.
   */
  private volatile boolean closed;
  /**
   * These three fields hold the client the worker is using at that moment, so onDestroy can close
   * it from the main thread; each is set back to null in a finally block once its step ends.
   */
  private volatile ChatVoiceClient recognizer;
  private volatile CloudClient translator;
  private volatile LocalSpeech speech;
  private String recipient;
  private String account;
  private MediaRecorder recorder;
  private File recordingFile;
  private boolean recording;
  private long recordStarted;
  /**
   * Encoded English audio used by play and send; it stays null until generate succeeds, and
   * discardPreview zero-fills it and drops it.
   */
  private byte[] prepared;
  private long seconds;
  private String original = "";
  private String english = "";
  /**
   * busy is true while generate runs; sending becomes true when send starts and this class never
   * resets it, so one screen sends at most once.
   */
  private boolean busy;
  private boolean sending;

  private Button record;
  private Button listen;
  private Button send;
  private TextView source;
  private TextView translation;
  private TextView status;
  private MediaPlayer player;
  private File previewFile;

  /**
   * The timer reposts itself every 500 ms while recording. elapsed is clamped to 60, so the label
   * never passes the cap even if the max-duration callback arrives late.
   */
  private final Runnable timer = new Runnable() {
    @Override public void run() {
      if (!recording || closed) return;
      long elapsed = Math.min(60, (SystemClock.elapsedRealtime() - recordStarted) / 1000);
      status.setText("正在录制中文 · " + elapsed + " / 60 秒\n"
          + "点结束后生成英文，尚未发送给客户。");
      handler.postDelayed(this, 500);
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // FLAG_SECURE keeps the transcript and translation out of screenshots and the recent-apps
    // thumbnail.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    recipient = getIntent().getStringExtra("recipient");
    CallService current = CallService.current;
    account = current == null ? "" : current.currentChatAccount();
    // Without a recipient extra or an active chat account this returns before any view is built,
    // which is why later lifecycle code null-checks record, send and listen.
    if (recipient == null || account.isEmpty()) {
      Toast.makeText(this, "请先关联账号并打开会话", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(20), dp(20), dp(28));
    root.setBackgroundColor(0xfff3f6fa);
    scroll.addView(root);
    setContentView(scroll);
    // On API 30 and later, the scroll view is padded by the system bar and keyboard insets so
    // content stays visible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      scroll.setOnApplyWindowInsetsListener((view, insets) -> {
        android.graphics.Insets safe = insets.getInsets(
            android.view.WindowInsets.Type.systemBars()
                | android.view.WindowInsets.Type.ime());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
      });
    }
    root.addView(button("‹ 返回聊天", () -> finish()));
    root.addView(label("中文说，英文发", 26));
    root.addView(label("1 录音  →  2 核对与试听  →  3 发送客户", 13));
    root.addView(label("录音结束后，声音会送往火山识别、文字送往 DeepSeek 翻译，"
        + "按实际调用计费。英文人声默认使用手机离线语音包；"
        + "若你已选择云端人声，则按后台设置收费。客户收到后点击播放，不会自动播放。", 14));
    status = label("点击开始录音，最长60秒；生成后可以试听，再决定发送。", 15);
    root.addView(status);
    record = button("开始中文录音", this::toggleRecording);
    root.addView(record);
    source = label("中文原文将在这里显示", 16);
    translation = label("英文译文将在这里显示", 18);
    source.setTextIsSelectable(true);
    translation.setTextIsSelectable(true);
    root.addView(source);
    root.addView(translation);
    source.setBackground(rounded(0xffffffff));
    translation.setBackground(rounded(0xffe7efff));
    source.setPadding(dp(16), dp(16), dp(16), dp(16));
    translation.setPadding(dp(16), dp(16), dp(16), dp(16));
    listen = button("试听英文语音", this::play);
    send = button("发送英文语音", this::send);
    root.addView(listen);
    root.addView(send);
    listen.setEnabled(false);
    send.setEnabled(false);
    send.setTextColor(0xffffffff);
    send.setBackground(rounded(0xff1768df));
  }

  /**
   * Converts dp to pixels by screen density and rounds, e.g. 20 dp at density 2.75 gives 55 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable rounded(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(16));
    return drawable;
  }

  private TextView label(String text, int sp) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sp);
    view.setTextColor(0xff243244);
    // Label padding is given in raw pixels, not dp.
    view.setPadding(0, 16, 0, 16);
    return view;
  }

  private Button button(String text, Runnable action) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextColor(0xff1768df);
    button.setAllCaps(false);
    button.setMinHeight(dp(52));
    // Every button fills the row.
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54));
    params.topMargin = dp(10);
    button.setLayoutParams(params);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * Throws when the screen is closing, the service is gone, or the chat account differs from the
   * one captured in onCreate; play, send and each step of generate call it first.
   */
  private void verifyAccount() throws IOException {
    CallService current = CallService.current;
    if (closed || current == null || !account.equals(current.currentChatAccount())) {
      throw new IOException("账号已变化，操作取消");
    }
  }

  private void toggleRecording() {
    // Taps are ignored during generation or sending. A tap while recording ends the take and
    // starts processing.
    if (busy || sending) return;
    if (recording) {
      finishRecording(true);
      return;
    }
    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 81 is matched in onRequestPermissionsResult, which only updates the status,
      // so the user must tap again to record.
      requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 81);
      return;
    }
    try {
      verifyAccount();
      CallService current = CallService.current;
      // Refuses to record while the call service's state JSON reports an in-call phase.
      if (current != null && Labels.inCall(new JSONObject(current.state).optString("phase"))) {
        throw new IOException("通话中不能录制聊天语音");
      }
      // Starting a new recording throws away any earlier result and disables listen and send.
      discardPreview();
      recordingFile = File.createTempFile("chat-record-", ".ogg", getCacheDir());
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
      recorder.setAudioChannels(1);
      recorder.setAudioSamplingRate(AudioTools.RATE);
      recorder.setAudioEncodingBitRate(24000);
      // When the 60-second limit is hit, the info listener ends the take exactly as a user tap
      // would.
      recorder.setMaxDuration(60_000);
      recorder.setOutputFile(recordingFile.getAbsolutePath());
      recorder.setOnInfoListener((unused, what, extra) -> {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recording) {
          finishRecording(true);
        }
      });
      recorder.prepare();
      recorder.start();
      recording = true;
      recordStarted = SystemClock.elapsedRealtime();
      handler.post(timer);
      record.setText("结束录音，生成英文语音");
      status.setText("正在录中文；切出此页会取消录音，不会上传。");
    } catch (Exception e) {
      finishRecording(false);
      status.setText("录音不可用：" + e.getMessage());
    }
  }

  private void finishRecording(boolean process) {
    // wasRecording is captured before the flag is reset. If stop throws, the take is treated as
    // unusable, so its file is deleted rather than uploaded.
    boolean wasRecording = recording;
    recording = false;
    handler.removeCallbacks(timer);
    if (recorder != null) {
      try {
        recorder.stop();
      } catch (Exception e) {
        wasRecording = false;
      }
      recorder.release();
      recorder = null;
    }
    if (record != null) record.setText("开始中文录音");
    // This is the cancel or failure path: the recording file is removed and nothing is sent to the
    // worker.
    if (!process || !wasRecording) {
      if (recordingFile != null) recordingFile.delete();
      recordingFile = null;
      return;
    }
    busy = true;
    record.setEnabled(false);
    status.setText("正在识别中文并生成英文语音…");
    // The worker now owns the file and deletes it in generate's finally block. Clearing the field
    // keeps a later cancel from deleting it while it is being read.
    File input = recordingFile;
    recordingFile = null;
    worker.execute(() -> generate(input));
  }

  private void generate(File input) {
    byte[] recorded = null;
    byte[] pcm = null;
    byte[] ogg = null;
    long duration = 0;
    String error = "";
    String zh = "";
    String en = "";
    try {
      verifyAccount();
      CloudSettings settings = CloudSettings.load(this);
      // The gateway must be enabled and the device token must be exactly 64 lowercase hex
      // characters before anything is uploaded.
      if (!settings.gateway || !settings.deviceToken.matches("[a-f0-9]{64}")) {
        throw new IOException("请先在我的激活翻译服务");
      }
      // The size is checked before the whole file is read into memory; an empty file or one over
      // 4,194,304 bytes is rejected.
      if (input.length() == 0 || input.length() > 4_194_304L) {
        throw new IOException("录音为空或超过4MB");
      }
      recorded = java.nio.file.Files.readAllBytes(input.toPath());
      try (ChatVoiceClient client = new ChatVoiceClient()) {
        recognizer = client;
        zh = client.recognize(recorded, settings.deviceToken);
      } finally {
        recognizer = null;
      }
      verifyAccount();
      try (CloudClient client = new CloudClient(settings)) {
        translator = client;
        en = client.translate(zh, "zh-CN", "en-US");
        // Cloud synthesis runs only when cloudVoice is set; otherwise pcm stays null and the
        // LocalSpeech branch below produces it.
        if (settings.cloudVoice) pcm = client.synthesize(en, "en-US");
      } finally {
        translator = null;
      }
      if (pcm == null) {
        try (LocalSpeech client = new LocalSpeech(this)) {
          speech = client;
          pcm = client.synthesize(en, "en-US");
        } finally {
          speech = null;
        }
      }
      verifyAccount();
      // The division rounds up: 64,001 bytes gives (64,001 + 31,999) / 32,000 = 3, and exactly
      // 32,000 bytes gives 1.
      duration = (pcm.length + 31_999L) / 32_000L;
      ogg = OpusMessageEncoder.encode(this, pcm);
    } catch (Exception e) {
      // A failure in any step, including an account change, becomes the status text; the
      // main-thread callback says the message was not sent and will not be retried.
      error = e.getMessage() == null ? "生成英文语音失败" : e.getMessage();
    } finally {
      // The raw recording and the PCM are zeroed and the input file is deleted whatever the
      // outcome.
      if (recorded != null) java.util.Arrays.fill(recorded, (byte) 0);
      if (pcm != null) java.util.Arrays.fill(pcm, (byte) 0);
      input.delete();
    }
    // These effectively final copies are what the main-thread lambda reads.
    String outcome = error;
    byte[] encoded = ogg;
    long outputDuration = duration;
    String chinese = zh;
    String translated = en;
    // Results are applied on the main thread. If the screen closed meanwhile, the encoded audio is
    // zeroed instead of kept.
    handler.post(() -> {
      busy = false;
      if (closed) {
        if (encoded != null) java.util.Arrays.fill(encoded, (byte) 0);
        return;
      }
      record.setEnabled(true);
      if (!outcome.isEmpty()) {
        if (encoded != null) java.util.Arrays.fill(encoded, (byte) 0);
        status.setText(outcome + "\n未发送，不会自动重试。");
        return;
      }
      prepared = encoded;
      seconds = outputDuration;
      original = chinese;
      english = translated;
      source.setText("中文：" + chinese);
      translation.setText("英文：" + translated);
      listen.setEnabled(true);
      send.setEnabled(true);
      status.setText("英文语音已生成。试听后点发送，客户收到英文语音。");
    });
  }

  private void play() {
    try {
      verifyAccount();
      stopPlayer();
      previewFile = File.createTempFile("chat-preview-", ".ogg", getCacheDir());
      // The prepared bytes go to a fresh cache file for MediaPlayer; stopPlayer deletes it when
      // playback completes or when the next play or send starts.
      java.nio.file.Files.write(previewFile.toPath(), prepared);
      player = new MediaPlayer();
      player.setDataSource(previewFile.getAbsolutePath());
      player.setOnCompletionListener(completed -> stopPlayer());
      player.prepare();
      player.start();
    } catch (Exception e) {
      stopPlayer();
      status.setText("试听失败：" + e.getMessage());
    }
  }

  private void send() {
    // Guards against a second send, and against sending before generate has succeeded.
    if (prepared == null || sending) return;
    try {
      verifyAccount();
    } catch (Exception e) {
      status.setText(e.getMessage());
      return;
    }
    stopPlayer();
    sending = true;
    send.setEnabled(false);
    record.setEnabled(false);
    listen.setEnabled(false);
    status.setText("正在发送英文语音，请勿重复发送…");
    CallService service = CallService.current;
    // If the service is gone, the buttons stay disabled and sending stays true, so this screen
    // cannot send.
    if (service == null) {
      status.setText("连接服务已停止，未发送；请返回聊天重新连接。");
      return;
    }
    // An empty sendError means the server accepted the audio; the message says this does not mean
    // the customer has played it. The receipt is not used here.
    service.sendEnglishVoice(account, recipient, english, original, prepared, seconds,
        (receipt, sendError) -> {
      if (closed) return;
      status.setText(sendError.isEmpty()
          ? "WhatsApp 服务端已接受英文语音；尚不代表客户已播放。"
          : sendError + "\n请先到官方 WhatsApp 核对，勿重复发送。");
    });
  }

  /**
   * Releases the player and deletes the preview file; a second call does nothing because both
   * fields are already null.
   */
  private void stopPlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    if (previewFile != null) {
      previewFile.delete();
      previewFile = null;
    }
  }

  /**
   * Unlike stopPlayer, this also zero-fills and drops the prepared audio, so no old result can be
   * played or sent.
   */
  private void discardPreview() {
    stopPlayer();
    if (prepared != null) {
      java.util.Arrays.fill(prepared, (byte) 0);
      prepared = null;
    }
    if (send != null) send.setEnabled(false);
    if (listen != null) listen.setEnabled(false);
  }

  /**
   * Leaving the screen cancels an active recording without uploading it and stops any preview, but
   * keeps a generated result.
   */
  @Override protected void onStop() {
    if (recording) {
      finishRecording(false);
      status.setText("录音已取消，未上传。");
    }
    stopPlayer();
    super.onStop();
  }

  /**
   * closed is set first so the worker's verifyAccount and the posted result see it. The open
   * clients are then closed, and shutdownNow interrupts the worker.
   */
  @Override protected void onDestroy() {
    closed = true;
    finishRecording(false);
    // Each field is read once, because the worker may null it between a check and a call.
    ChatVoiceClient recognizer = this.recognizer; CloudClient translator = this.translator;
    LocalSpeech speech = this.speech;
    if (recognizer != null) recognizer.close();
    if (translator != null) translator.close();
    if (speech != null) speech.close();
    worker.shutdownNow();
    discardPreview();
    super.onDestroy();
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions,
      int[] grants) {
    super.onRequestPermissionsResult(code, permissions, grants);
    // Only the status text changes here; recording still needs a new tap.
    if (code == 81) {
      status.setText(grants.length > 0
          && grants[0] == PackageManager.PERMISSION_GRANTED
          ? "已获权限，请点击开始录音。" : "未获麦克风权限，未录音。");
    }
  }
}
