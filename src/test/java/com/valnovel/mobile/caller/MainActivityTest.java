package com.valnovel.mobile.caller;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.valnovel.phonecore.ShadowSession;

import static org.junit.Assert.*;

public class MainActivityTest extends AppTest {
    @Test public void connectAndPairShowCodeUntilLinked() throws Exception {
        MainActivity activity = launch(2);
        click(activity, "连接");
        await("pair_ready", () -> state().contains("pair_ready"));
        await("ready shown", () -> find(activity.getWindow().getDecorView(), "连接就绪，请获取关联码") != null);
        type(activity, "本机 WhatsApp 号码", "8613800000000");
        click(activity, "获取关联码");
        await("pairing", () -> state().contains("\"pairing\""));
        String code = new JSONObject(state()).getString("code");
        await("code shown", () -> find(activity.getWindow().getDecorView(), code) != null);
        assertTrue(ShadowSession.confirmPairing(code));
        await("linked", () -> find(activity.getWindow().getDecorView(), "账号已关联") != null);
    }

    @Test public void dialWithConsentPlacesCall() throws Exception {
        activated();
        MainActivity activity = linked();
        activity.onNewIntent(new Intent().putExtra("page", 1));
        type(activity, "客户号码", "14155550123");
        click(activity, "拨打");
        accept();
        await("ringing", () -> state().contains("\"ringing\""));
        ShadowSession.peerAnswers();
        await("active", () -> find(activity.getWindow().getDecorView(), "通话已接通") != null);
        click(activity, "挂断");
        await("ended", () -> state().contains("\"ended\""));
    }
}
