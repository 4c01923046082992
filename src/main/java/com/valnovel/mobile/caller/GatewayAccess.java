/*
 * Talks to a JSON backend over OkHttp. activate exchanges a 40-character hex code for a
 * 64-character hex token, status fetches the device record with that token, and check turns its
 * flags into errors. All three go through request, which registers each running Call in a shared
 * set so close can cancel it from another thread. Once closed, an instance refuses all requests.
 */
package com.valnovel.mobile.caller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

final class GatewayAccess implements AutoCloseable {
    static final String ORIGIN = "https://gateway.example";
    private final String base;
    private final OkHttpClient http;
    /**
     * Holds the calls now executing. A call is added under the object lock and removed in finally,
     * so close sees every call started before it set closed.
     */
    private final Set<Call> requests = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    GatewayAccess() {
        // Redirects and connection retries are off, so each request reaches only the configured
        // host, at most once, within 20 seconds overall.
        this(ORIGIN, new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build());
    }

    GatewayAccess(String base, OkHttpClient http) {
        this.base = base;
        this.http = http;
    }

    JSONObject activate(String code) throws Exception {
        // String.matches must match the whole input, so only exactly 40 lowercase hex characters
        // pass, and this check runs before any network call.
        if (!code.matches("[a-f0-9]{40}")) throw new IOException("请输入后台生成的 40 位激活码，不是服务商 API Key");
        JSONObject response = request("/api/activate", "", new JSONObject().put("code", code));
        // optString returns an empty string when the token is absent, which fails the pattern, so
        // an unusable response is never returned.
        if (!response.optString("token").matches("[a-f0-9]{64}")) {
            throw new IOException("后台授权响应不正确，未保存");
        }
        return response;
    }

    JSONObject status(String token) throws Exception {
        if (!token.matches("[a-f0-9]{64}")) throw new IOException("请先激活手机");
        return request("/api/device", token, null);
    }

    void check(CloudSettings settings) throws Exception {
        JSONObject status = status(settings.deviceToken);
        if (!status.optBoolean("ready")) {
            throw new IOException("后台未启用翻译或尚未配置服务密钥，请联系管理员");
        }
        // The cloudVoice flag is checked only when the settings ask for it, and a missing flag
        // counts as false.
        if (settings.cloudVoice && !status.optBoolean("cloudVoice")) {
            throw new IOException("后台未允许付费云端人声，请改用手机离线人声或联系管理员");
        }
    }

    private JSONObject request(String path, String token, JSONObject body) throws Exception {
        if (closed) throw new IOException("后台连接已取消");
        Request.Builder builder = new Request.Builder()
                .url(base + path)
                .header("X-Interpreter-Features", "ast-v1");
        // An empty token sends no Authorization header, which activate relies on.
        if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        if (body != null) {
            RequestBody delegate = RequestBody.create(
                    body.toString(), MediaType.get("application/json; charset=utf-8"));
            // The wrapper marks the body one-shot, so OkHttp never replays it.
            builder.post(new RequestBody() {
                @Override public MediaType contentType() { return delegate.contentType(); }
                @Override public long contentLength() throws IOException { return delegate.contentLength(); }
                @Override public boolean isOneShot() { return true; }
                @Override public void writeTo(BufferedSink sink) throws IOException { delegate.writeTo(sink); }
            });
        }
        final Call call;
        synchronized (this) {
            // This re-check under the lock that close holds means a call is either registered
            // before close walks the set, or never created.
            if (closed) throw new IOException("后台连接已取消");
            call = http.newCall(builder.build());
            requests.add(call);
        }
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                if (response.code() == 401) throw new IOException("激活码已失效，或设备授权过期/被停用，请重新生成激活码");
                if (response.code() == 429) throw new IOException("操作过于频繁，请稍后再试");
                throw new IOException("后台暂不可用（HTTP " + response.code() + "），未自动重试");
            }
            if (response.body() == null) throw new IOException("后台返回为空");
            try (InputStream in = response.body().byteStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Polling closed between chunks stops a slow read promptly after close.
                    if (closed) throw new IOException("后台连接已取消");
                    // Caps the body at 32768 bytes. With 31744 bytes buffered, a 2048-byte read
                    // gives 33792 and throws before writing.
                    if (out.size() + read > 32 * 1024) throw new IOException("后台响应过大");
                    out.write(buffer, 0, read);
                }
                try {
                    return new JSONObject(out.toString("UTF-8"));
                } catch (JSONException e) {
                    throw new IOException("后台响应格式不正确");
                }
            }
        } finally {
            requests.remove(call);
        }
    }

    /**
     * This also shuts down the client's dispatcher and pool, so a client passed to the second
     * constructor stops working for its other users.
     */
    @Override public synchronized void close() {
        closed = true;
        for (Call call : requests) call.cancel();
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
