/*
 * Stand-in for the Go core's session (a WhatsApp client that cannot be had here): a Robolectric
 * shadow that keeps one simulated account, its link state, chats and calls, in the way the app's
 * callers use them. The account id is written to the store path, so a later session finds it
 * linked; chat history lives per account until reset. The other side (the customer's phone and
 * WhatsApp's servers) is played by the run through the static control methods at the bottom.
 */
package org.valnovel.phonecore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Session.class)
public class ShadowSession {
    private static final int PAGE = 20;
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTVWXYZ23456789";
    private static final Map<String, List<JSONObject>> rows = new HashMap<>();
    private static final Map<String, byte[]> voices = new HashMap<>();
    private static final List<JSONObject> sentTexts = new ArrayList<>(), sentVoices = new ArrayList<>();
    private static final ByteArrayOutputStream callAudio = new ByteArrayOutputStream(), peerAudio = new ByteArrayOutputStream();
    private static long revision, counter, tokens;
    private static ShadowSession live;

    private File store;
    private String account = "", connection = "offline", code = "", phone = "", phase = "idle", peer = "";
    private long codeExpiresAt, token;
    private boolean incoming, approved, muted, closed;

    private static long peerStart, peerGiven;

    /** Real time: the app reads these times against its own clock, not the test's. */
    private static long now() { return java.time.Instant.now().toEpochMilli(); }

    @Resetter
    public static synchronized void reset() {
        rows.clear(); voices.clear(); sentTexts.clear(); sentVoices.clear();
        callAudio.reset(); peerAudio.reset();
        revision = 0; counter = 0; tokens = 0; live = null; peerStart = 0; peerGiven = 0;
    }

    void open(String storePath) throws Exception {
        synchronized (ShadowSession.class) {
            store = new File(storePath);
            account = store.isFile() ? new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8).trim() : "";
            live = this;
        }
    }

    private void usable() throws Exception {
        if (closed) throw new Exception("会话已关闭");
    }

    private void online() throws Exception {
        usable();
        if (account.isEmpty() || !"connected".equals(connection)) throw new Exception("WhatsApp 未连接");
    }

    private List<JSONObject> history(String id) throws Exception {
        if (account.isEmpty() || !account.equals(id)) throw new Exception("账号不一致");
        return rows.computeIfAbsent(id, key -> new ArrayList<>());
    }

    private static JSONObject row(String chat, boolean mine, String status) throws Exception {
        return new JSONObject().put("chat", chat).put("id", String.format("MSG%06d", ++counter))
                .put("time", now() / 1000).put("mine", mine).put("status", status);
    }

    private JSONObject find(String chat, String id) throws Exception {
        for (JSONObject row : history(account)) if (row.optString("id").equals(id) && row.optString("chat").equals(chat)) return row;
        throw new Exception("找不到这条消息");
    }

    @Implementation protected void connect() throws Exception {
        synchronized (ShadowSession.class) { usable(); connection = account.isEmpty() ? "pair_ready" : "connected"; }
    }

    @Implementation protected void close() {
        synchronized (ShadowSession.class) { closed = true; connection = "closed"; if (!"idle".equals(phase)) phase = "ended"; }
    }

    @Implementation protected String pair(String digits) throws Exception {
        synchronized (ShadowSession.class) {
            usable();
            if (!account.isEmpty()) throw new Exception("账号已关联");
            if (!"pair_ready".equals(connection) && !"pairing".equals(connection)) throw new Exception("连接尚未就绪");
            if (!digits.matches("[1-9][0-9]{6,14}")) throw new Exception("号码格式不正确");
            SecureRandom random = new SecureRandom();
            StringBuilder next = new StringBuilder();
            for (int i = 0; i < 8; i++) next.append(i == 4 ? "-" : "").append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            phone = digits; code = next.toString(); codeExpiresAt = now() + 160_000;
            connection = "pairing";
            return code;
        }
    }

    @Implementation protected void logout() throws Exception {
        synchronized (ShadowSession.class) {
            usable();
            if (account.isEmpty()) throw new Exception("尚未关联");
            account = ""; connection = "logged_out"; store.delete(); revision++;
        }
    }

    @Implementation protected String snapshot() {
        synchronized (ShadowSession.class) {
            try {
                JSONObject state = new JSONObject().put("connection", connection).put("linked", !account.isEmpty())
                        .put("code", code).put("codeExpiresAt", codeExpiresAt).put("phase", phase).put("token", token)
                        .put("peer", peer).put("incoming", incoming).put("approved", approved).put("muted", muted);
                // The network moves an outgoing call from dialing to ringing once it has been seen.
                if ("dialing".equals(phase)) phase = "ringing";
                return state.toString();
            } catch (Exception e) { return "{}"; }
        }
    }

    @Implementation protected long dial(String target) throws Exception {
        synchronized (ShadowSession.class) {
            online();
            if (inCall(phase)) throw new Exception("已有通话");
            if (!target.matches("[1-9][0-9]{6,14}")) throw new Exception("号码格式不正确");
            return startCall("dialing", target, false);
        }
    }

    /** A new call replaces the last one; only an outgoing call counts as approved from the start. */
    private long startCall(String phase, String peer, boolean incoming) {
        token = ++tokens; this.phase = phase; this.peer = peer; this.incoming = incoming; approved = !incoming; muted = false;
        callAudio.reset(); peerAudio.reset();
        return token;
    }

    @Implementation protected void answer(long id) throws Exception {
        synchronized (ShadowSession.class) {
            online();
            if (id != token || !"ringing".equals(phase) || !incoming) throw new Exception("来电已结束");
            approved = true; phase = "active";
        }
    }

    @Implementation protected void hangup(long id) throws Exception {
        synchronized (ShadowSession.class) { usable(); if (id == token && inCall(phase)) phase = "ended"; }
    }

    @Implementation protected void setMuted(long id, boolean value) {
        synchronized (ShadowSession.class) { if (id == token) muted = value; }
    }

    @Implementation protected void writeAudio(long id, byte[] pcm) throws Exception {
        synchronized (ShadowSession.class) {
            if (closed || id != token || !"active".equals(phase)) throw new Exception("通话未接通");
            callAudio.write(pcm, 0, pcm.length);
        }
    }

    @Implementation protected byte[] readAudio(long maxBytes) {
        synchronized (ShadowSession.class) {
            // The peer's audio arrives at the pace it was spoken: 32 bytes a millisecond.
            byte[] all = peerAudio.toByteArray();
            if (all.length == 0) { peerStart = 0; return new byte[0]; }
            if (peerStart == 0) { peerStart = now(); peerGiven = 0; }
            int size = (int) Math.min(Math.min(maxBytes, all.length), Math.max(0, (now() - peerStart) * 32 - peerGiven) & ~1);
            peerGiven += size;
            peerAudio.reset();
            peerAudio.write(all, size, all.length - size);
            byte[] out = new byte[size];
            System.arraycopy(all, 0, out, 0, size);
            return out;
        }
    }

    @Implementation protected long chatRevision() { synchronized (ShadowSession.class) { return revision; } }

    @Implementation protected String chatSnapshot() {
        synchronized (ShadowSession.class) {
            try {
                List<JSONObject> all = account.isEmpty() ? new ArrayList<>() : history(account);
                JSONArray messages = new JSONArray(), conversations = new JSONArray();
                LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<>();
                for (int i = Math.max(0, all.size() - 50); i < all.size(); i++) messages.put(all.get(i));
                for (JSONObject row : all) {
                    latest.remove(row.optString("chat"));
                    latest.put(row.optString("chat"), new JSONObject().put("chat", row.optString("chat"))
                            .put("name", row.optString("name")).put("text", "audio".equals(row.optString("kind"))
                                    ? "[语音]" : row.optString("text")).put("time", row.optLong("time")).put("mine", row.optBoolean("mine")));
                }
                for (JSONObject conversation : latest.values()) conversations.put(conversation);
                return new JSONObject().put("account", account).put("messages", messages)
                        .put("conversations", conversations).put("historyError", "").toString();
            } catch (Exception e) { return "{}"; }
        }
    }

    @Implementation protected String chatHistoryForAccount(String id, String jid, long before, String beforeId) throws Exception {
        synchronized (ShadowSession.class) {
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject row : history(id)) {
                int order = Long.compare(row.optLong("time"), before);
                if (row.optString("chat").equals(jid) && (before == 0 || order < 0 || order == 0 && row.optString("id").compareTo(beforeId) < 0)) older.add(row);
            }
            return new JSONArray(older.subList(Math.max(0, older.size() - PAGE), older.size())).toString();
        }
    }

    @Implementation protected String queueText(String jid, String text, String original) throws Exception {
        synchronized (ShadowSession.class) {
            online();
            if (text.trim().isEmpty() || text.length() > 4096) throw new Exception("文字为空或过长");
            JSONObject row = row(jid, true, "queued").put("text", text).put("original", original);
            history(account).add(row); revision++;
            return row.getString("id");
        }
    }

    @Implementation protected void transmitText(String ref) throws Exception {
        synchronized (ShadowSession.class) {
            online();
            for (JSONObject row : history(account)) if (row.optString("id").equals(ref)) {
                row.put("status", "server_accepted"); sentTexts.add(row); revision++; return;
            }
            throw new Exception("消息不存在");
        }
    }

    @Implementation protected void sendChatVoice(String id, String jid, String english, String chinese, byte[] ogg, long seconds) throws Exception {
        synchronized (ShadowSession.class) {
            online();
            history(id);
            JSONObject row = row(jid, true, "server_accepted").put("kind", "audio").put("text", "")
                    .put("translation", english).put("transcript", chinese).put("seconds", seconds);
            voices.put(account + "|" + row.getString("id"), ogg.clone());
            history(account).add(row); sentVoices.add(row); revision++;
        }
    }

    @Implementation protected byte[] downloadChatVoiceForAccount(String id, String jid, String messageId) throws Exception {
        synchronized (ShadowSession.class) {
            usable();
            history(id);
            find(jid, messageId);
            byte[] ogg = voices.get(id + "|" + messageId);
            if (ogg == null) throw new Exception("语音不可下载");
            return ogg.clone();
        }
    }

    @Implementation protected void saveVoiceTranslationForAccount(String id, String jid, String messageId, String transcript, String translation) throws Exception {
        synchronized (ShadowSession.class) {
            history(id);
            find(jid, messageId).put("transcript", transcript).put("translation", translation);
            revision++;
        }
    }

    @Implementation protected void clearChatHistoryForAccount(String id) throws Exception {
        synchronized (ShadowSession.class) { history(id).clear(); revision++; }
    }

    // ---- The other side, driven by the run ----

    private static ShadowSession current() {
        if (live == null) throw new IllegalStateException("no session is open");
        return live;
    }

    /** The user confirms the pairing code on the phone; links the account if the code is still valid. */
    public static synchronized boolean confirmPairing(String shownCode) throws Exception {
        ShadowSession session = current();
        if (!"pairing".equals(session.connection) || !session.code.equals(shownCode)
                || session.codeExpiresAt <= now()) return false;
        session.account = session.phone + "@s.whatsapp.net";
        Files.write(session.store.toPath(), session.account.getBytes(StandardCharsets.UTF_8));
        session.code = ""; session.codeExpiresAt = 0; session.connection = "connected"; revision++;
        return true;
    }

    /** A customer's text message arrives; returns its id. */
    public static synchronized String customerText(String jid, String name, String text) throws Exception {
        ShadowSession session = current();
        JSONObject row = row(jid, false, "received").put("text", text).put("name", name);
        session.history(session.account).add(row); revision++;
        return row.getString("id");
    }

    /** A customer's voice message (Ogg Opus) arrives; returns its id. */
    public static synchronized String customerVoice(String jid, byte[] ogg, long seconds) throws Exception {
        ShadowSession session = current();
        JSONObject row = row(jid, false, "received").put("kind", "audio").put("text", "").put("seconds", seconds);
        voices.put(session.account + "|" + row.getString("id"), ogg.clone());
        session.history(session.account).add(row); revision++;
        return row.getString("id");
    }

    /** A delivered or read receipt for one of the account's own messages. */
    public static synchronized void receipt(String messageId, String status) throws Exception {
        ShadowSession session = current();
        for (JSONObject row : session.history(session.account))
            if (row.optString("id").equals(messageId) && row.optBoolean("mine")) { row.put("status", status); revision++; }
    }

    /** A customer calls this phone; returns the call's token. */
    public static synchronized long ring(String from) throws Exception {
        ShadowSession session = current();
        session.online();
        return session.startCall("ringing", from, true);
    }

    public static synchronized void peerAnswers() { ShadowSession session = current(); if ("ringing".equals(session.phase)) session.phase = "active"; }

    /** The peer speaks: 16 kHz mono 16-bit PCM that readAudio hands to the app. */
    public static synchronized void peerSpeaks(byte[] pcm) { peerAudio.write(pcm, 0, pcm.length); }

    /** Everything the app wrote into the current call. */
    public static synchronized byte[] sentAudio() { return callAudio.toByteArray(); }

    public static synchronized List<JSONObject> sentTexts() { return new ArrayList<>(sentTexts); }

    public static synchronized List<JSONObject> sentVoices() { return new ArrayList<>(sentVoices); }

    public static synchronized byte[] sentVoice(String messageId) { return voices.get(current().account + "|" + messageId); }

    /** Any phase but idle and ended is a call, as the app reads it. */
    private static boolean inCall(String phase) { return !phase.isEmpty() && !"idle".equals(phase) && !"ended".equals(phase); }
}
