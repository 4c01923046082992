/*
 * Builds a scrollable settings form in code, loads the stored CloudSettings into it, and lets the
 * user activate the phone with a one-time code, query backend status, save call options or clear
 * local authorization. Network calls run on one background thread and report back through
 * runOnUiThread. The busy flag and the in-call check stop a second request, or any change during a
 * call, from starting. The window is marked secure, so its contents stay out of screenshots.
 */
package com.valnovel.mobile.caller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CloudSettingsActivity extends Activity {
    /**
     * Order matches the spinner labels set in onCreate, so a spinner position is used directly as
     * an index here when loading and saving.
     */
    private static final String[] LANGUAGES = {"en-US", "ru-RU", "es-MX"};
    private CloudSettings settings = new CloudSettings();
    private final GatewayAccess gateway = new GatewayAccess();
    /**
     * A single thread means activation and status requests run in submission order and never at
     * the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView authorization;
    private EditText code;
    private CheckBox enabled;
    private Spinner language;
    private CheckBox cloudVoice;
    private EditText minutes;
    private LinearLayout form;
    /**
     * Read and written only on the UI thread; it is set while a request is outstanding and cleared
     * on every completion path.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ScrollView scroll = new ScrollView(this);
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(24, 36, 24, 40);
        form.setBackgroundColor(0xfff3f6fa);
        scroll.addView(form);
        setContentView(scroll);
        // Pads the scroll view by the system window insets so the form is not drawn under the
        // status or navigation bars.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        label("后台激活与通话设置", 24);
        label("后台地址：https://translate.example\n管理员在网页配置服务密钥；手机只需要一次性激活码。激活和检查状态不调用收费服务。", 15);
        authorization = label("尚未激活", 16);
        code = field("一次性激活码 · 有效期 10 分钟", true);
        button("激活这台手机", this::activate);
        button("检查后台状态（不产生翻译用量）", this::checkStatus);
        enabled = new CheckBox(this);
        enabled.setText("启用双向翻译（关闭后双方听到原声）");
        enabled.setTextColor(0xff17283b);
        form.addView(enabled);
        label("对方语言 · 我的语言固定为中文", 16);
        language = new Spinner(this);
        language.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"英语 English", "俄语 Русский", "西班牙语 Español"}));
        form.addView(language);
        label("翻译通路由后台统一选择。同传 2.0：中英双向流式译音，无需手机语音包；音频上传火山引擎，可能保留说话者音色，请提前告知双方。旧通路：识别和文字翻译后由手机发声，需要离线语音包。下面人声选择仅用于旧通路。", 14);
        button("打开系统文字转语音设置", () -> {
            try {
                // Not every device exposes this settings action, so the catch turns a failed
                // launch into manual instructions.
                startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
            } catch (Exception ignored) {
                message("请在系统设置中搜索「文字转语音」或「语音合成」，安装中文及对方语言的离线语音包。");
            }
        });
        cloudVoice = new CheckBox(this);
        cloudVoice.setText("使用付费云端人声（需后台允许，额外计费）");
        cloudVoice.setTextColor(0xff17283b);
        form.addView(cloudVoice);
        minutes = field("每次通话限时，1～60 分钟（默认 10）", false);
        minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        label("限时到达会结束通话。后台还会限制每日请求数，但都不是人民币金额上限。断线前已提交的请求可能计费。", 14);
        button("保存并返回", this::save);
        button("移除本机授权", () -> {
            // Removal is refused while a request runs or a call is active, the same rule
            // canOperate applies to the other actions.
            if (busy || inCall()) { message("请先完成当前操作或结束通话"); return; }
            new AlertDialog.Builder(this)
                .setTitle("移除本机授权？")
                .setMessage("手机将需要重新激活；后台设备授权不会自动撤销，请在后台点击停用。不会解除 WhatsApp 关联。")
                .setNegativeButton("取消", null)
                .setPositiveButton("移除", (dialog, which) -> { CloudSettings.clear(this); finish(); })
                .show();
        });
        label("通话内容经此后台转发给火山、DeepSeek，以及你手动选择的 MiniMax。通话前请告知对方。后台不保存录音或字幕，服务商保留政策以其协议为准。", 14);
        // If loading throws, the default CloudSettings stays in place and the catch fills the form
        // with 10 minutes and translation enabled.
        try {
            settings = CloudSettings.load(this);
            enabled.setChecked(settings.enabled);
            cloudVoice.setChecked(settings.cloudVoice);
            minutes.setText(String.valueOf(settings.maxMinutes));
            // A stored language that is not in the list leaves the spinner on its first item,
            // English.
            for (int index = 0; index < LANGUAGES.length; index++) if (LANGUAGES[index].equals(settings.language)) language.setSelection(index);
            updateAuthorization();
        } catch (Exception ignored) {
            message("无法解密原配置，请重新激活；未调用云服务。"); minutes.setText("10"); enabled.setChecked(true);
        }
    }

    /**
     * Three states: gateway mode with a token shows the device name; no gateway flag means an
     * older direct configuration; gateway mode without a token means not yet activated.
     */
    private void updateAuthorization() {
        authorization.setText(settings.gateway && !settings.deviceToken.isEmpty() ? "已激活 · " + settings.deviceName : !settings.gateway ? "仍使用旧直连配置：激活后迁移至后台并移除本机服务商密钥。" : "尚未激活");
    }

    private boolean inCall() {
        // Any failure to read or parse the current call state counts as being in a call, so the
        // actions stay blocked.
        try { return CallService.current != null && Labels.inCall(new JSONObject(CallService.current.state).optString("phase")); }
        catch (Exception error) { return true; }
    }

    private boolean canOperate() {
        if (busy || inCall()) { message("请先完成当前操作或结束通话"); return false; }
        return true;
    }

    private void activate() {
        if (!canOperate()) return;
        String activationCode = code.getText().toString().trim();
        // Requires exactly 40 lowercase hex characters. For example, a 39-character code or one
        // with uppercase letters is rejected before any network call.
        if (!activationCode.matches("[a-f0-9]{40}")) { message("请输入后台生成的 40 位激活码，不是服务商密钥。"); return; }
        busy = true; authorization.setText("正在激活，请勿关闭页面…");
        worker.execute(() -> {
            try {
                JSONObject result = gateway.activate(activationCode);
                runOnUiThread(() -> {
                    // busy is cleared before the finishing check, so it never stays set, even when
                    // the result is dropped.
                    busy = false;
                    if (isFinishing() || isDestroyed()) return;
                    try {
                        settings.gateway = true;
                        settings.deviceToken = result.getString("token");
                        settings.deviceName = result.getJSONObject("device").optString("name", "我的手机");
                        // Activation switches to gateway mode, so the provider keys stored on the
                        // phone are blanked before saving.
                        settings.asrKey = ""; settings.translationKey = ""; settings.voiceKey = "";
                        settings.save(this); code.setText(""); updateAuthorization();
                        message("激活成功。请保存通话设置；后台启用服务后才能翻译。");
                    } catch (Exception saveError) { message("授权已生成但手机保存失败，请在后台停用该设备并生成新激活码。"); }
                });
            } catch (Exception error) { runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return; updateAuthorization(); message(error.getMessage() == null ? "激活连接失败，请检查网络" : error.getMessage()); }); }
        });
    }

    private void checkStatus() {
        if (!canOperate()) return;
        // A status query needs a device token, so it is only sent after a successful activation.
        if (!settings.gateway || settings.deviceToken.isEmpty()) { message("请先激活手机"); return; }
        busy = true;
        worker.execute(() -> {
            try {
                JSONObject result = gateway.status(settings.deviceToken);
                runOnUiThread(() -> {
                    busy = false; if (isFinishing() || isDestroyed()) return;
                    // optBoolean reads a missing field as false, so an incomplete reply reports
                    // "not ready" and cloud voice "not allowed".
                    message((result.optBoolean("ready") ? "后台已启用翻译。" : "后台尚未启用或服务密钥未配置。") + "\n付费云端人声：" + (result.optBoolean("cloudVoice") ? "允许（手机仍需手动选择）" : "未允许") + "\n这次只检查配置状态，未验证服务商密钥或真实通话。");
                });
            } catch (Exception error) { runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return; message(error.getMessage() == null ? "后台连接失败" : error.getMessage()); }); }
        });
    }

    private void save() {
        if (!canOperate()) return;
        try {
            settings.enabled = enabled.isChecked();
            settings.cloudVoice = cloudVoice.isChecked();
            // The spinner position indexes LANGUAGES directly, which relies on both lists having
            // the same order.
            settings.language = LANGUAGES[language.getSelectedItemPosition()];
            // Empty or non-numeric input throws NumberFormatException, which the first catch turns
            // into the same range message.
            int parsed = Integer.parseInt(minutes.getText().toString());
            // The range check runs before validate and save, so a value such as 0 or 61 shows the
            // message and nothing is written.
            if (parsed < 1 || parsed > 60) { message("限时请输入 1～60 的整数"); return; }
            settings.maxMinutes = parsed;
            String error = settings.validate();
            if (!error.isEmpty()) { message(error); return; }
            settings.save(this);
            finish();
        } catch (NumberFormatException error) { message("限时请输入 1～60 的整数"); }
        catch (Exception error) { message("保存失败，请检查存储或重新激活"); }
    }

    @Override
    protected void onDestroy() {
        gateway.close();
        // shutdownNow interrupts a running request; callbacks that still arrive return early
        // through the isFinishing and isDestroyed checks.
        worker.shutdownNow();
        super.onDestroy();
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextColor(0xff17283b); view.setTextSize(size); view.setPadding(0, 16, 0, 10); form.addView(view); return view;
    }

    private EditText field(String hint, boolean secret) {
        // Disables state saving and autofill so typed text is neither restored nor offered later.
        // Secret fields use the password variation; other fields only turn off suggestions.
        label(hint, 15); EditText edit = new EditText(this); edit.setTextColor(0xff17283b); edit.setSingleLine(); edit.setSaveEnabled(false); edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); int flags = InputType.TYPE_CLASS_TEXT; flags |= secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; edit.setInputType(flags); form.addView(edit); return edit;
    }

    private void button(String text, Runnable action) {
        Button button = new Button(this); button.setText(text); button.setTextColor(0xff087f72); button.setAllCaps(false); button.setOnClickListener(view -> action.run()); form.addView(button);
    }

    private void message(String text) {
        // Every result and error is shown as a modal dialog with a single dismiss button.
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton("知道了", null).show();
    }
}
