/*
 * Stand-in for the phone's MediaRecorder (Robolectric's writes no file): while recording, a thread
 * reads the microphone, Robolectric's AudioRecord, and stop writes what it heard into the output
 * file as Ogg Opus. Reaching the maximum duration stops reading and tells the info listener.
 */
package standin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Recorder extends ShadowMediaRecorder {
    @RealObject private MediaRecorder real;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private MediaRecorder.OnInfoListener info;
    private volatile boolean recording;
    private Thread reader;

    @Implementation
    @Override protected void setOnInfoListener(MediaRecorder.OnInfoListener listener) {
        super.setOnInfoListener(listener); info = listener;
    }

    @Implementation
    @Override protected void start() {
        super.start();
        recording = true;
        Handler main = new Handler(Looper.getMainLooper());
        long limit = getMaxDuration() > 0 ? getMaxDuration() * 32L : Long.MAX_VALUE;
        reader = new Thread(() -> {
            AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, 16_000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3_840);
            microphone.startRecording();
            byte[] buffer = new byte[1_920];
            while (recording) {
                int read = microphone.read(buffer, 0, buffer.length);
                synchronized (heard) { if (read > 0) heard.write(buffer, 0, read); }
                if (heard.size() >= limit) {
                    recording = false;
                    if (info != null) main.post(() -> info.onInfo(real, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0));
                }
            }
            microphone.release();
        }, "recorder-microphone");
        reader.start();
    }

    @Implementation
    @Override protected void stop() {
        super.stop();
        recording = false;
        try {
            reader.join(2_000);
            byte[] pcm;
            synchronized (heard) { pcm = heard.toByteArray(); }
            // 3,200 bytes is 100 ms of 16 kHz 16-bit mono audio, so shorter takes fail here.
            if (pcm.length < 3_200) throw new IllegalStateException("stop failed: nothing recorded");
            // Unlike the real MediaRecorder, which writes its output file while recording, this
            // stub writes the whole file only here in stop, so the output path stays empty until
            // stop, even after the maximum duration is reached.
            Files.write(Paths.get(getOutputPath()), OggOpus.encode(pcm));
        } catch (IOException | InterruptedException e) { throw new IllegalStateException("stop failed", e); }
    }
}
