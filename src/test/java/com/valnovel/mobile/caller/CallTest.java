/*
 * Drives whole calls through MainActivity and CallService, with ShadowSession playing the peer and
 * Devices feeding the microphone, and checks what each mode sends and captions. dial and call
 * bring a call to ringing or to running audio. The tests then speak, wait on captions, status text
 * or the shadow's sent audio, and hang up. One test talks to AstStream directly over a
 * MockWebServer socket to check how caption entries split.
 */
package com.valnovel.mobile.caller;

import android.os.Looper;

import org.junit.Test;
import org.valnovel.phonecore.ShadowSession;

import java.time.Duration;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import standin.Devices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends AppTest {
    /** Dials the customer from the call page, with the matching consent, until it rings. */
    private MainActivity dial(boolean raw) throws Exception {
        MainActivity activity = linked();
        activity.prepareCustomerCall(CUSTOMER);
        click(activity, raw ? "原声测试" : "拨打");
        accept();
        await("ringing", () -> state().contains("\"ringing\""));
        return activity;
    }

    /** Dials the customer and lets the peer answer, until audio runs. */
    private MainActivity call(boolean raw) throws Exception {
        MainActivity activity = dial(raw);
        ShadowSession.peerAnswers();
        // Non-empty audio diagnostics is the sign that call audio is flowing.
        await("audio", () -> !CallService.current.audioDiagnostics().isEmpty());
        return activity;
    }

    /**
     * A peak above 1 000 on the 0–32 768 scale counts as audible, so zero-filled silence never
     * passes.
     */
    private static boolean heard(byte[] audio) { return AudioTools.peak(audio) > 1_000; }

    @Test public void translatedCallSpeaksTheTranslationToThePeer() throws Exception {
        activated();
        MainActivity activity = call(false);
        await("pipeline ready", () -> CallService.current.translationStatus().contains("本机准备完成"));
        Devices.speak(speech(1_500, 8_000));
        await("translated voice sent", () -> heard(ShadowSession.sentAudio()));
        assertTrue(CallService.current.captions(true).contains("[en-US] 听到 "));
        ShadowSession.peerSpeaks(speech(1_500, 8_000));
        // 32 000 zero bytes of silence after the speech let the peer's segment end, so its caption
        // can be produced.
        ShadowSession.peerSpeaks(new byte[32_000]);
        await("peer caption", () -> CallService.current.captions(false).contains("[zh-CN] Heard "));
        click(activity, "挂断");
        await("ended", () -> state().contains("\"ended\""));
        // The call's captions stay readable after its audio has closed.
        assertTrue(CallService.current.captions(true).contains("[en-US] 听到 "));
        assertTrue(CallService.current.usage().contains("累计上传音频"));
    }

    @Test public void streamingCallCaptionsBothDirections() throws Exception {
        // With this backend device setup the call uses the streaming pipeline, whose ready status
        // names 同传 2.0. Without it, as in the test above, the status reads 本机准备完成.
        backend.device(true, false, true);
        activated();
        call(false);
        await("streams ready", () -> CallService.current.translationStatus().contains("同传 2.0"));
        Devices.speak(speech(1_200, 8_000));
        await("streamed voice sent", () -> heard(ShadowSession.sentAudio()));
        // Streaming captions tag the language as en, where the translated pipeline writes en-US.
        assertTrue(CallService.current.captionSnapshot(true).entries.get(0).translated.startsWith("[en] 听到 "));
        ShadowSession.peerSpeaks(speech(1_200, 8_000));
        ShadowSession.peerSpeaks(new byte[32_000]);
        await("peer caption", () -> CallService.current.captions(false).contains("[zh] Heard "));
    }

    @Test public void unmutingAStreamingCallMutedWhileRingingKeepsOneOutgoingStream() throws Exception {
        backend.device(true, false, true);
        activated();
        // Streams left open by earlier setup must close first, so the final count reflects only
        // this call.
        await("earlier streams closed", () -> backend.openStreams() == 0);
        MainActivity activity = dial(false);
        click(activity, "静音");
        await("muted", () -> state().contains("\"muted\":true"));
        ShadowSession.peerAnswers();
        await("streams ready", () -> CallService.current.translationStatus().contains("同传 2.0"));
        await("unmute offered", () -> shows(activity, "取消静音"));
        click(activity, "取消静音");
        await("unmuted", () -> state().contains("\"muted\":false"));
        Devices.speak(speech(1_200, 8_000));
        await("streamed voice sent", () -> heard(ShadowSession.sentAudio()));
        // Two open streams, one per direction, show that the stream replaced on unmute was closed
        // rather than kept alongside the new one.
        await("replaced stream closed", () -> backend.openStreams() == 2);
    }

    /** A chunk after a final one opens a fresh entry on each side, even with no start event before it. */
    @Test public void streamChunksAfterAFinalChunkStartAFreshCaption() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                // The whole event script is sent at once on open. Only the second source text and
                // the second translation are asserted.
                for (String event : new String[]{"{\"event\":150,\"sampleRate\":24000}", "{\"event\":652,\"text\":\"Hello.\"}",
                        "{\"event\":651,\"text\":\"Bye\"}", "{\"event\":655,\"text\":\"你好。\"}", "{\"event\":654,\"text\":\"再见\"}"})
                    socket.send(event);
            }
        }));
        try (AstStream stream = new AstStream(new CloudSettings(), true, new AudioTools.Queue(500), message -> {},
                "http://127.0.0.1:" + server.getPort())) {
            stream.awaitReady();
            // An entry appears before its translation, so the wait needs both two entries and a
            // non-empty second translation.
            await("second translation", () -> stream.timeline.snapshot().entries.size() == 2
                    && !stream.timeline.snapshot().entries.get(1).translated.isEmpty());
            CaptionTimeline.Entry second = stream.timeline.snapshot().entries.get(1);
            assertEquals("Bye", second.original);
            assertEquals("再见", second.translated);
        } finally { server.shutdown(); }
    }

    @Test public void rawTestSendsTheMicrophoneUnchangedAndEndsAfterTwoMinutes() throws Exception {
        call(true);
        assertTrue(CallService.current.isRawTest());
        byte[] voice = speech(600, 9_000);
        Devices.speak(voice);
        // The exact bytes must appear in what was sent, showing that the raw path leaves samples
        // unchanged.
        await("voice sent", () -> indexOf(ShadowSession.sentAudio(), voice) >= 0);
        // Advances the main looper's clock by 121 seconds, just past the two-minute limit on raw
        // test calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        await("ended", () -> state().contains("\"ended\""));
        assertEquals("原声通道测试已到 2 分钟，已结束通话", CallService.current.error);
    }

    @Test public void muteStopsWhatReachesThePeer() throws Exception {
        MainActivity activity = call(true);
        click(activity, "静音");
        await("muted", () -> state().contains("\"muted\":true"));
        int before = ShadowSession.sentAudio().length;
        Devices.speak(speech(600, 9_000));
        // The condition is never true, so this just waits 1.2 seconds for any audio to reach the
        // shadow.
        host.await(() -> false, 1_200);
        // Only bytes sent after muting are checked. Some may exist, but they must stay below the
        // audible threshold.
        assertFalse(heard(java.util.Arrays.copyOfRange(ShadowSession.sentAudio(), before, ShadowSession.sentAudio().length)));
    }

    /**
     * Finds part in all at even offsets only, so matches align with 16-bit samples. For a 10-byte
     * all and a 4-byte part it tries 0, 2, 4 and 6, and it returns -1 if there is no match.
     */
    private static int indexOf(byte[] all, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= all.length; i += 2) {
            for (int j = 0; j < part.length; j++) if (all[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }
}
