/*
 * Checks MainActivity's page switching, the connect, pair and logout flow, the restoring of a
 * wanted connection, and incoming calls. Each step is checked through the visible text and the
 * JSON state the service reports. The page comes from the page extra of the launch or new intent,
 * while phase, code and error are read from state() and CallService.current.
 */
package com.valnovel.mobile.caller;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.valnovel.phonecore.ShadowSession;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test public void opensOnThePageAsked() {
        MainActivity activity = launch(1);
        assertTrue(shows(activity, "原声测试"));
        assertFalse(shows(activity, "获取关联码"));
        // A new intent with page 2 switches pages on the running activity.
        activity.onNewIntent(new Intent().putExtra("page", 2));
        assertTrue(shows(activity, "获取关联码"));
        assertFalse(shows(activity, "原声测试"));
    }

    @Test public void connectAndPairShowCodeUntilLinked() throws Exception {
        MainActivity activity = launch(2);
        type(activity, "本机 WhatsApp 号码", "8613800000000");
        click(activity, "获取关联码");
        // Asking for a code before connecting shows an error, which must clear once a connection
        // is ready.
        await("error shown", () -> shows(activity, "请先点击连接"));
        click(activity, "连接");
        await("ready shown", () -> shows(activity, "连接就绪，请获取关联码"));
        click(activity, "获取关联码");
        await("error cleared", () -> !shows(activity, "请先点击连接"));
        await("pairing", () -> state().contains("\"pairing\""));
        String code = new JSONObject(state()).getString("code");
        // The pairing code from the JSON state is shown above the remaining-window line.
        await("code shown", () -> shows(activity, code + "\n关联窗口预计剩余"));
        assertTrue(ShadowSession.confirmPairing(code));
        await("linked", () -> shows(activity, "账号已关联"));
    }

    @Test public void logoutAndDisconnect() throws Exception {
        MainActivity activity = linked();
        click(activity, "退出关联");
        accept();
        await("logged out", () -> state().contains("logged_out"));
        // Logging out also clears the wanted flag, so a later start will not restore the
        // connection.
        assertFalse(CallService.connectionWanted(activity));
        click(activity, "断开");
        await("stopped", () -> CallService.current == null);
        await("journal", () -> shows(activity, "服务已结束"));
    }

    @Test public void startRestoresAWantedConnection() {
        // commit writes the preference synchronously, so it is in place before the activity
        // starts.
        app.getSharedPreferences("connection-control", Context.MODE_PRIVATE).edit().putBoolean("wanted", true).commit();
        launch(0);
        await("restored", () -> state().contains("pair_ready"));
    }

    @Test public void dialWithoutUploadConsentIsRefused() throws Exception {
        activated();
        MainActivity activity = linked();
        activity.startForegroundService(new Intent(activity, CallService.class).setAction("dial").putExtra("phone", "14155550123"));
        // Dialing straight through the service, without the consent step, is refused and the phase
        // stays idle.
        await("refused", () -> "请先确认本次通话上传和付费授权".equals(CallService.current.error));
        assertEquals("idle", new JSONObject(state()).getString("phase"));
    }

    @Test public void incomingCallIsNotifiedAndAnswered() throws Exception {
        activated();
        MainActivity activity = linked();
        ShadowSession.ring("14155550123");
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Notification 11 is the incoming-call notice, and its tap intent opens page 1.
        await("notified", () -> shadowOf(notifications).getNotification(11) != null);
        Intent open = shadowOf(shadowOf(notifications).getNotification(11).contentIntent).getSavedIntent();
        assertEquals(1, open.getIntExtra("page", 0));
        activity.onNewIntent(open);
        await("answer shown", () -> shows(activity, "对方来电 · 等待接听"));
        click(activity, "接听");
        accept();
        await("active", () -> state().contains("\"active\""));
        activity.onNewIntent(new Intent().putExtra("page", 2));
        // Page 2 counts the incoming calls seen during this connection.
        await("counted", () -> shows(activity, "本次连接观察到来电：1 次"));
    }

    @Test public void incomingCallCanBeRejected() throws Exception {
        MainActivity activity = linked();
        ShadowSession.ring("14155550123");
        activity.onNewIntent(new Intent().putExtra("page", 1));
        await("reject shown", () -> shows(activity, "拒绝"));
        click(activity, "拒绝");
        await("ended", () -> state().contains("\"ended\""));
    }
}
