/*
 * Uploads a recorded audio clip to a transcription endpoint and returns the recognized text.
 * Upload, response and result sizes are all bounded. A private OkHttpClient with fixed timeouts,
 * no retries and no redirects sends each clip at most once. close() cancels calls still running,
 * so a recognize blocked on another thread fails with an IOException.
 */
package com.valnovel.mobile.caller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

final class ChatVoiceClient implements AutoCloseable {
    /**
     * Connect 10 s, read 45 s, whole call capped at 50 s; with retries off, a connection failure
     * surfaces instead of silently resending the audio.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .callTimeout(50, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    String recognize(byte[] audio, String token) throws Exception {
        // Rejects clips over 4,194,304 bytes, or a malformed token, before any network work.
        if (audio.length > 4 * 1024 * 1024 || !token.matches("[a-f0-9]{64}")) {
            throw new IOException("语音过大或尚未激活");
        }
        // Writes the array directly; the known length sets Content-Length, and one-shot marks the
        // body as not replayable.
        RequestBody body = new RequestBody() {
            @Override public MediaType contentType() { return MediaType.get("audio/ogg"); }
            @Override public long contentLength() { return audio.length; }
            @Override public boolean isOneShot() { return true; }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                sink.write(audio);
            }
        };
        Request request = new Request.Builder()
                .url("https://service.example/api/chat-transcribe")
                .header("Authorization", "Bearer " + token)
                .post(body).build();
        try (Response response = http.newCall(request).execute()) {
            if (response.body() == null) throw new IOException("语音服务没有响应");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = response.body().byteStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before writing: with 130,000 bytes held, another 4,096 gives 134,096
                    // > 131,072, so it throws.
                    if (out.size() + n > 128 * 1024) throw new IOException("识别结果过大");
                    out.write(buffer, 0, n);
                }
            }
            JSONObject json;
            try {
                // Parsed before the status check, so an error reply's JSON "error" field becomes
                // the message; a non-JSON body of any status reports only the HTTP code.
                json = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                throw new IOException("语音服务响应异常（HTTP " + response.code() + "）");
            }
            if (!response.isSuccessful()) {
                throw new IOException(json.optString("error", "语音服务失败，未自动重试"));
            }
            String text = json.optString("text").trim();
            // The trimmed text must be 1 to 3000 characters.
            if (text.isEmpty() || text.length() > 3000) {
                throw new IOException("没有识别到文字或结果过长");
            }
            return text;
        }
    }

    @Override
    public void close() {
        // Aborts running calls, closes pooled connections, then stops the dispatcher threads.
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
