/*
 * Stand-in for the phone's offline speech engine (Robolectric's TextToSpeech never initializes and
 * has no voices): a shadow that initializes with SUCCESS, lists installed offline voices for
 * Chinese, English, Russian and Spanish, and on synthesizeToFile streams 16 kHz mono PCM made from
 * the text (a short tone per character) to the utterance listener from its own thread.
 */
package standin;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {
    @Implementation
    @Override protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
            String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        new Thread(() -> listener.onInit(TextToSpeech.SUCCESS), "speech-engine-init").start();
    }

    @Implementation
    @Override protected Set<Voice> getVoices() {
        Set<Voice> voices = new HashSet<>();
        for (String tag : new String[]{"zh-CN", "en-US", "ru-RU", "es-MX"})
            voices.add(new Voice(tag + "-standin", Locale.forLanguageTag(tag), Voice.QUALITY_HIGH,
                    Voice.LATENCY_NORMAL, false, new HashSet<>()));
        return voices;
    }

    @Implementation
    @Override protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id) {
        UtteranceProgressListener listener = getUtteranceProgressListener();
        String words = text.toString();
        new Thread(() -> {
            listener.onStart(id);
            listener.onBeginSynthesis(id, 16_000, AudioFormat.ENCODING_PCM_16BIT, 1);
            for (int i = 0; i < words.length(); i++) {
                ByteBuffer chunk = ByteBuffer.allocate(2_240).order(ByteOrder.LITTLE_ENDIAN);
                double pitch = 180 + words.charAt(i) % 200;
                for (int n = 0; n < 1_120; n++) chunk.putShort((short) (5_000 * Math.sin(2 * Math.PI * pitch * n / 16_000)));
                listener.onAudioAvailable(id, chunk.array());
            }
            listener.onDone(id);
        }, "speech-engine-synthesis").start();
        return TextToSpeech.SUCCESS;
    }
}
