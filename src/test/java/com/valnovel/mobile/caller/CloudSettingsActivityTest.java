/*
 * Drives CloudSettingsActivity through its form and checks both the dialog messages it shows and
 * what CloudSettings.load then reads back. Activation goes to the test backend, which issues valid
 * codes. Code format and the minute limit are checked on the device before any request.
 */
package com.valnovel.mobile.caller;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CloudSettingsActivityTest extends AppTest {
    private CloudSettingsActivity screen() { return Robolectric.buildActivity(CloudSettingsActivity.class).setup().get(); }

    private String message() {
        // Message of the newest AlertDialog, which is where this screen reports its results.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    private void awaitMessage(String text) {
        // Polls for up to 15 seconds, since activation and status checks wait on the backend. On
        // timeout it reports what the screen did say.
        if (!host.await(() -> ShadowAlertDialog.getLatestDialog() != null && message().contains(text), 15_000))
            fail("expected " + text + " but the screen said " + (ShadowAlertDialog.getLatestDialog() == null ? "nothing" : message()));
    }

    @Test public void activationSavesTheTokenAndStatusIsChecked() throws Exception {
        CloudSettingsActivity activity = screen();
        field(activity, "一次性激活码 · 有效期 10 分钟").setText(backend.issueCode());
        click(activity, "激活这台手机");
        awaitMessage("激活成功");
        CloudSettings saved = CloudSettings.load(app);
        assertTrue(saved.gateway);
        // The saved device token is 64 lowercase hex characters, and activation switches the
        // settings to gateway mode.
        assertTrue(saved.deviceToken.matches("[a-f0-9]{64}"));
        assertTrue(find(activity, "已激活 · 手机 ").isShown());
        backend.device(true, true, false);
        click(activity, "检查后台状态（不产生翻译用量）");
        awaitMessage("后台已启用翻译。\n付费云端人声：允许");
    }

    @Test public void codesAreCheckedLocallyAndByTheServer() throws Exception {
        CloudSettingsActivity activity = screen();
        field(activity, "一次性激活码 · 有效期 10 分钟").setText("0123456789ABCDEF0123456789abcdef01234567");
        click(activity, "激活这台手机");
        // Forty characters that include uppercase hex are refused at once, so the message is read
        // without waiting.
        assertTrue(message().startsWith("请输入后台生成的 40 位激活码"));
        field(activity, "一次性激活码 · 有效期 10 分钟").setText("0123456789abcdef0123456789abcdef01234567");
        click(activity, "激活这台手机");
        // A well-formed code the backend never issued is rejected by the server, and the screen
        // stays not activated.
        awaitMessage("激活码已失效");
        assertTrue(find(activity, "尚未激活").isShown());
    }

    @Test public void callOptionsAreSavedWithinRange() throws Exception {
        activated();
        CloudSettingsActivity activity = screen();
        ((CheckBox) find(activity, "使用付费云端人声（需后台允许，额外计费）")).setChecked(true);
        view(activity.getWindow().getDecorView(), Spinner.class).setSelection(1);
        TextView minutes = field(activity, "每次通话限时，1～60 分钟（默认 10）");
        minutes.setText("61");
        click(activity, "保存并返回");
        // 61 is one above the allowed 60, so saving is refused and the screen stays open.
        assertEquals("限时请输入 1～60 的整数", message());
        assertFalse(activity.isFinishing());
        field(activity, "一次性激活码 · 有效期 10 分钟").setText(backend.issueCode());
        click(activity, "激活这台手机");
        awaitMessage("激活成功");
        // Activating in between does not save the unsaved form: the limit is still the default 10.
        assertEquals(10, CloudSettings.load(app).maxMinutes);
        minutes.setText("25");
        click(activity, "保存并返回");
        assertTrue(activity.isFinishing());
        CloudSettings saved = CloudSettings.load(app);
        assertEquals(25, saved.maxMinutes);
        assertTrue(saved.cloudVoice);
        // Spinner position 1 is saved as ru-RU.
        assertEquals("ru-RU", saved.language);
    }

    /** The editor that follows its label. */
    private static TextView field(CloudSettingsActivity activity, String label) {
        TextView title = find(activity, label);
        android.view.ViewGroup form = (android.view.ViewGroup) title.getParent();
        return (TextView) form.getChildAt(form.indexOfChild(title) + 1);
    }

    @Test public void localAuthorizationIsRemoved() throws Exception {
        activated();
        CloudSettingsActivity activity = screen();
        click(activity, "移除本机授权");
        accept();
        assertTrue(activity.isFinishing());
        // Removing the authorization leaves an empty device token.
        assertEquals("", CloudSettings.load(app).deviceToken);
    }
}
