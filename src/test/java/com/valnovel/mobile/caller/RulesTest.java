/*
 * Each test feeds fixed values to one policy or small state class and asserts the exact strings,
 * numbers or exceptions. The expected values therefore double as worked examples of the rules.
 */
package com.valnovel.mobile.caller;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The rules that the jobs rest on, each group through the class that holds it. */
public class RulesTest {
    @Test public void connectionActionsAndCodeLabels() {
        // A null request with true gives connect, and restore with false gives disconnect, while
        // pair passes through unchanged.
        assertEquals("connect", ConnectionPolicy.action(null, true));
        assertEquals("disconnect", ConnectionPolicy.action("restore", false));
        assertEquals("pair", ConnectionPolicy.action("pair", false));
        assertEquals("账号已关联", ConnectionPolicy.codeLabel(true, "offline", "ABCD", 2000, 1000));
        assertEquals("连接已断开，旧关联码不可用", ConnectionPolicy.codeLabel(false, "offline", "ABCD", 2000, 1000));
        // Deadline 1060 against now 1000 leaves 60, shown as seconds. At equal values the window
        // counts as ended.
        assertEquals("ABCD\n关联窗口预计剩余 60 秒", ConnectionPolicy.codeLabel(false, "pairing", "ABCD", 1060, 1000));
        assertEquals("关联窗口已结束，请重新连接获取新码", ConnectionPolicy.codeLabel(false, "pairing", "ABCD", 1000, 1000));
        // One past now is allowed unless the final flag is set, and equal values are not allowed.
        assertTrue(PairingWindowPolicy.allowed(false, "pairing", "ABCD", 1001, 1000, false));
        assertFalse(PairingWindowPolicy.allowed(false, "pairing", "ABCD", 1001, 1000, true));
        assertFalse(PairingWindowPolicy.allowed(false, "pairing", "ABCD", 1000, 1000, false));
    }

    @Test public void previewResultsOfOlderRequestsAreDropped() {
        ChatPreviewState state = new ChatPreviewState();
        long first = state.change("你好", "chat", 0);
        assertTrue(state.start(first));
        long second = state.change("你好吗", "chat", 0);
        // The second change makes the first request stale, so its result is refused even though it
        // was started.
        assertFalse(state.accept(first, "Hello"));
        assertTrue(state.start(second));
        assertTrue(state.accept(second, " How are you? "));
        assertTrue(state.canSend());
        assertEquals("How are you?", state.translation);
        // A trailing space on the source still counts as current, but a different last number does
        // not.
        assertTrue(ChatDraftPolicy.current(state.translation, state.source, "chat", 0, "你好吗 ", "chat", 0));
        assertFalse(ChatDraftPolicy.current(state.translation, state.source, "chat", 0, "你好吗", "chat", 2));
        state.change("  ", "chat", 0);
        state.edit("typed");
        assertFalse(state.canSend());
    }

    @Test public void captionsKeepOrderAndTerminalStages() {
        // Capacity 2: the third begin drops entry one, so its updates never show.
        CaptionTimeline timeline = new CaptionTimeline(2);
        long one = timeline.begin(), two = timeline.begin();
        timeline.update(one, "你好", "Hello", CaptionTimeline.Stage.QUEUED);
        timeline.update(one, "late", "late", CaptionTimeline.Stage.VOICING);
        // stop sets INTERRUPTED on the open entry, and entry three, begun afterwards, starts at
        // the receiving stage.
        timeline.stop(CaptionTimeline.Stage.INTERRUPTED);
        long three = timeline.begin();
        List<CaptionTimeline.Entry> entries = timeline.snapshot().entries;
        assertEquals(2, entries.size());
        assertEquals(two, entries.get(0).id);
        assertEquals(CaptionTimeline.Stage.INTERRUPTED, entries.get(0).stage);
        assertEquals(three, entries.get(1).id);
        assertEquals("原文：\n译文：\n通话结束 · 处理已停止\n\n原文：\n译文：\n正在收音", timeline.text());
    }

    @Test public void gateCutsSpeechIntoSegmentsAndQueueCapsPlayback() {
        List<String> events = new ArrayList<>();
        AudioTools.Gate gate = new AudioTools.Gate(new AudioTools.Segment() {
            @Override public void start(byte[] lead) { events.add("start " + lead.length / AudioTools.FRAME); }
            @Override public void audio(byte[] frame) { events.add("audio"); }
            @Override public void end() { events.add("end"); }
        }, 3, 10);
        byte[] quiet = new byte[AudioTools.FRAME], loud = AppTest.speech(60, 4_000);
        gate.accept(quiet); gate.accept(loud); gate.accept(loud);
        gate.accept(loud); gate.accept(quiet); gate.accept(quiet); gate.accept(quiet);
        // Seven frames, three of them loud, give one segment: a start carrying three frames of
        // lead, four audio calls, then one end.
        assertEquals(List.of("start 3", "audio", "audio", "audio", "audio", "end"), events);
        AudioTools.Queue queue = new AudioTools.Queue(3);
        queue.add(new byte[4_000]);
        // 4 000 bytes count as 180 ms queued. The further 2 bytes are refused, and the queued time
        // does not change.
        assertEquals(180, queue.queuedMillis());
        assertThrows(IllegalStateException.class, () -> queue.add(new byte[2]));
        assertEquals(180, queue.queuedMillis());
    }

    @Test public void pcmConversions() {
        StreamPcm down = new StreamPcm();
        byte[] out = down.accept(new byte[]{1, 0, 2, 0, 4, 0});
        // Three 16-bit little-endian samples 1, 2 and 4 become two samples, 1 and 3.
        assertArrayEquals(new byte[]{1, 0, 3, 0}, out);
        byte[] stereo = {10, 0, 30, 0, 10, 0, 30, 0};
        // The stereo pair 10 and 30 averages to 20 in each frame. A length that is not made of
        // whole 16-bit samples is refused.
        assertArrayEquals(new byte[]{20, 0, 20, 0}, AudioTools.mono16(stereo, 16_000, 2, android.media.AudioFormat.ENCODING_PCM_16BIT));
        assertThrows(IllegalArgumentException.class, () -> AudioTools.mono16(new byte[3], 16_000, 1, android.media.AudioFormat.ENCODING_PCM_16BIT));
        // 0x8000 read little-endian is -32 768, so peak can return 32 768, one above the largest
        // positive sample.
        assertEquals(32_768, AudioTools.peak(new byte[]{0, (byte) 0x80}));
    }

    @Test public void settingsValidateInOrder() {
        CloudSettings settings = new CloudSettings();
        assertEquals("请先在设置中输入后台生成的激活码", settings.validate());
        settings.deviceToken = "a".repeat(64);
        settings.maxMinutes = 61;
        assertEquals("单次限时须为 1～60 分钟", settings.validate());
        settings.maxMinutes = 60;
        settings.language = "fr-FR";
        assertEquals("请选择支持的语言", settings.validate());
        settings.enabled = false;
        // Disabled settings validate as empty even with an unsupported language still set.
        assertEquals("", settings.validate());
        CloudSettings direct = new CloudSettings();
        direct.gateway = false;
        direct.asrKey = "key"; direct.translationKey = "key two";
        // Without the gateway the service keys are checked, and a space in one of them is refused.
        assertEquals("服务密钥格式不正确，不能包含空格、换行或中文", direct.validate());
    }

    @Test public void phrasesAppendOnANewLine() {
        // Appending phrase 6 to a non-empty draft puts it on a new line.
        assertEquals(TradePhrases.append("", 0) + "\n" + TradePhrases.append("", 6), TradePhrases.append(TradePhrases.append("", 0), 6));
        assertThrows(IllegalArgumentException.class, () -> TradePhrases.append("", TradePhrases.TITLES.length));
    }
}
