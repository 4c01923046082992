/*
 * Drives VoiceMessageActivity through one voice message from start to end under Robolectric. A
 * Chinese recording is made, an English version is generated, previewed until playback ends, and
 * sent. The test then checks the row the simulated session recorded: its translation and
 * transcript prefixes, and the length of the stored Ogg audio against its seconds.
 */
package com.valnovel.mobile.caller;

import android.content.Intent;
import android.media.MediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.valnovel.phonecore.ShadowSession;

import standin.Devices;
import standin.OggOpus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VoiceMessageActivityTest extends AppTest {
    @Test public void chineseRecordingIsSentAsEnglishVoice() throws Exception {
        activated();
        linked();
        VoiceMessageActivity activity = Robolectric.buildActivity(VoiceMessageActivity.class,
                new Intent(app, VoiceMessageActivity.class).putExtra("recipient", CUSTOMER)).setup().get();
        click(activity, "开始中文录音");
        Devices.speak(speech(1_500, 8_000));
        // The condition is always false, so only the two-second limit ends this wait, which gives
        // the recording time before it is stopped.
        host.await(() -> false, 2_000);
        click(activity, "结束录音，生成英文语音");
        await("generated", () -> shows(activity, "英文语音已生成"));
        assertTrue(find(activity, "英文：[en-US] Voice message of ").isShown());
        click(activity, "试听英文语音");
        MediaPlayer player = player(activity);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        host.await(() -> player(activity) == null, 15_000);
        // A null player here means the preview finished within the fifteen-second wait.
        assertNull("the preview plays to its end", player(activity));
        click(activity, "发送英文语音");
        await("sent", () -> !ShadowSession.sentVoices().isEmpty());
        JSONObject row = ShadowSession.sentVoices().get(0);
        assertTrue(row.getString("translation").startsWith("[en-US] Voice message of "));
        assertTrue(row.getString("transcript").startsWith("Voice message of "));
        byte[] ogg = ShadowSession.sentVoice(row.getString("id"));
        // The stated seconds must lie within one of the rounded-up stream length. For example, a
        // 1.2-second stream rounds up to 2, so a row saying 1, 2 or 3 passes.
        assertEquals(row.getLong("seconds"), Math.ceil(OggOpus.seconds(ogg)), 1.0);
        await("confirmed", () -> shows(activity, "WhatsApp 服务端已接受英文语音"));
    }

    /**
     * Reads the activity's private player field by reflection; the test takes null to mean no
     * preview is playing.
     */
    private static MediaPlayer player(VoiceMessageActivity activity) {
        return org.robolectric.util.ReflectionHelpers.getField(activity, "player");
    }
}
