/*
 * Holds the interpreter's cloud configuration (service keys, voice, language, gateway activation
 * token, session limit) and keeps it encrypted in app storage. validate returns the first problem
 * as a user-facing message, or an empty string when the settings are usable. save turns the fields
 * into JSON, encrypts it with an AES-GCM key held in Android Keystore and writes the file
 * atomically. load reverses this and returns defaults when no file exists. clear deletes only the
 * file; the keystore key stays and is reused by later saves.
 */
package com.valnovel.mobile.caller;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CloudSettings {
    /**
     * Keystore alias of the encryption key; changing it makes key() create a new key, so existing
     * files could no longer be decrypted.
     */
    private static final String ALIAS = "interpreter-cloud-v1";
    String asrKey = "";
    String translationKey = "", voiceKey = "";
    String voiceId = "male-qn-qingse";
    String language = "en-US";
    boolean enabled = true, cloudVoice = false, gateway = true;
    String deviceToken = "", deviceName = "";
    int maxMinutes = 10;

    /**
     * Also acts as the check for supported languages: any other code throws, which validate turns
     * into a message.
     */
    static String languageName(String language) {
        switch (language) {
            case "en-US": return "英语";
            case "zh-CN": return "中文";
            case "es-MX": return "西班牙语";
            case "ru-RU": return "俄语";
            default:
                throw new IllegalArgumentException("不支持的语种");
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins, so a disabled config is always valid
     * and gateway mode needs a 64-character lowercase hex token.
     */
    String validate() {
        if (!enabled) return "";
        if (gateway) {
            if (!deviceToken.matches("[a-f0-9]{64}")) return "请先在设置中输入后台生成的激活码";
        } else if (asrKey.trim().isEmpty() || translationKey.trim().isEmpty()) {
            return "请先激活后台服务，或迁移旧版服务配置";
        }
        // Applies in gateway mode too; only characters from '!' to '~' pass, and an empty key
        // matches because of the '*'.
        for (String value : new String[]{asrKey, translationKey, voiceKey})
            if (value.length() > 4096 || !value.matches("[!-~]*"))
                return "服务密钥格式不正确，不能包含空格、换行或中文";
        // Voice key and voice ID are only needed outside gateway mode.
        if (!gateway && cloudVoice && (voiceKey.trim().isEmpty() || voiceId.trim().isEmpty()))
            return "云端人声需要 MiniMax 密钥和音色 ID";
        if (maxMinutes < 1 || maxMinutes > 60) return "单次限时须为 1～60 分钟";
        try {
            CloudSettings.languageName(language);
        } catch (Exception exception) {
            return "请选择支持的语言";
        }
        return "";
    }

    private JSONObject json() throws Exception {
        return new JSONObject()
                .put("asr", asrKey)
                .put("translation", translationKey)
                .put("voice", voiceKey)
                .put("voiceId", voiceId)
                .put("language", language)
                .put("enabled", enabled)
                .put("cloudVoice", cloudVoice)
                .put("maxMinutes", maxMinutes)
                .put("gateway", gateway)
                .put("deviceToken", deviceToken)
                .put("deviceName", deviceName);
    }

    /**
     * The file name is shared by load, save and clear, which all reach it only through this
     * method.
     */
    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "cloud-settings.enc"));
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // Android Keystore takes no input stream, so null just initialises it.
        store.load(null);
        // Reuses the key from earlier runs; a new key is generated only when the alias is missing.
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    synchronized void save(Context context) throws Exception {
        // No IV is passed, so the cipher picks a fresh random IV on each save, which is why the IV
        // is written into the file.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] plain = json().toString().getBytes(StandardCharsets.UTF_8);
        byte[] cipherText;
        try {
            cipherText = cipher.doFinal(plain);
        } finally {
            // Wipes the plaintext bytes even if encryption throws.
            Arrays.fill(plain, (byte) 0);
        }
        AtomicFile target = file(context);
        FileOutputStream output = null;
        try {
            // Layout: one byte IV length, the IV, then the GCM ciphertext with tag.
            output = target.startWrite();
            // write(int) keeps only the low byte, which holds the 12-byte GCM IV.
            output.write(cipher.getIV().length);
            output.write(cipher.getIV());
            output.write(cipherText);
            // Replaces the old file only after a full write; failWrite below discards a partial
            // one.
            target.finishWrite(output);
        } catch (Exception exception) {
            if (output != null) target.failWrite(output);
            throw exception;
        }
    }

    static synchronized CloudSettings load(Context context) throws Exception {
        CloudSettings settings = new CloudSettings();
        AtomicFile target = file(context);
        // No file means nothing was ever saved or clear ran, so the defaults are returned.
        if (!target.getBaseFile().exists()) return settings;
        byte[] stored = target.readFully();
        // Masks to read the length byte as unsigned.
        int ivSize = stored[0] & 0xff;
        // Minimum is 1 length byte + 12 IV + 16 tag = 29, so 30 needs at least one ciphertext
        // byte.
        if (ivSize != 12 || stored.length < 30) throw new IOException("密钥存储格式错误，请重新配置");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read in place, starting at offset 1 of the stored bytes.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, stored, 1, ivSize));
        // doFinal throws if the GCM tag does not match, so a damaged file fails here instead of
        // loading.
        byte[] plain = cipher.doFinal(stored, 1 + ivSize, stored.length - 1 - ivSize);
        try {
            JSONObject object = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            settings.asrKey = object.optString("asr");
            settings.translationKey = object.optString("translation");
            settings.voiceKey = object.optString("voice");
            settings.voiceId = object.optString("voiceId", "male-qn-qingse");
            settings.language = object.optString("language", "en-US");
            settings.enabled = object.optBoolean("enabled", true);
            settings.cloudVoice = object.optBoolean("cloudVoice");
            settings.maxMinutes = object.optInt("maxMinutes", 10);
            // A file with no gateway entry loads as non-gateway, even though a new object starts
            // with gateway set to true.
            settings.gateway = object.optBoolean("gateway", false);
            settings.deviceToken = object.optString("deviceToken");
            settings.deviceName = object.optString("deviceName");
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        return settings;
    }

    static synchronized void clear(Context context) {
        file(context).delete();
    }
}
