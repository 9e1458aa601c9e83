/*
 * Sends a wake-up audio clip to an upload server as a signed HTTP POST. uploadWakeUpWord copies
 * the audio and builds headers from SDK config values, the wake-up word, score, engine version and
 * model id. It signs them through sha1Hex and bytesToHex, then hands everything to HttpUtils.post
 * with a callback that only logs errors.
 */
package com.altemex.upload;

import com.altemex.http.HttpUtils;
import com.altemex.http.ResponseCallBack;
import com.altemex.sdk.asr.param.AsrRuntimeParams;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.SdkLogMgr;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class UploadWakeUpUtils {
    private static final String TAG = "UploadWakeUpUtils";
    // The upload server comes from the setting altemex.wakeUpUploadUrl (default: this machine).
    private static final String UPLOAD_URL = "http://127.0.0.1:8080/uc/m/v2/upload";

    private UploadWakeUpUtils(){

    }

    public static void uploadWakeUpWord(byte[] data, String wakeUpWord, double score, String engineVersion){
        // A null clip returns at once, with no log line and no request.
        if (data == null) {
            return;
        }

        SdkLogMgr.d(TAG, "uploadWakeUpWordCache:" + data.length + ",engineVersion:" + engineVersion);
        // The request body is a separate copy, so later writes to the caller's array do not change
        // what is sent.
        final byte[] cacheDataCopy = new byte[data.length];
        System.arraycopy(data, 0, cacheDataCopy, 0, data.length);

        try {
            Map<String, String> header = new HashMap<>();
            header.put("K", SdkConfig.getAppKey());
            header.put("UI", SdkConfig.getDeviceUdid());
            // Only the header value is URL-encoded; the signature below uses the raw word.
            header.put("WakeupWord", URLEncoder.encode(wakeUpWord, "utf-8"));
            header.put("AC", "pcm");
            // Both this header and the signature concatenate the score the same way, so 0.5
            // becomes "0.5" in each.
            header.put("Score", score + "");

            header.put("EngineVersion", engineVersion);
            header.put("Modelid", AsrRuntimeParams.getWakeUpModelId()+"");
            // Signature source: app key, device id, wake-up word, audio codec, app secret and score
            String origin = SdkConfig.getAppKey() + SdkConfig.getDeviceUdid() + wakeUpWord + "pcm" + SdkConfig.getAppSecret() + score;
            String sign = sha1Hex(origin);
            SdkLogMgr.d(TAG, "sign after:" + sign);
            SdkLogMgr.d(TAG, "EngineVersion:" + engineVersion);
            header.put("Signature", sign);

            HttpUtils.post(TAG, System.getProperty("altemex.wakeUpUploadUrl", UPLOAD_URL), header, HttpUtils.MEDIA_TYPE_STREAM, cacheDataCopy, false, new ResponseCallBack<UploadWakeUpWordResponse>() {
                @Override
                public void onError(String error) {
                    SdkLogMgr.d(TAG, "onError:" + error);
                }

                @Override
                public void onResponse(UploadWakeUpWordResponse result) {
                }
            });
        }catch (Exception e){
            // Any exception while building or posting is printed and swallowed, and the caller
            // gets no result.
            e.printStackTrace();
        }
    }

    private static String sha1Hex(String data) {
        String result = null;
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest(data.getBytes("UTF-8"));
            result = bytesToHex(hash);
        } catch (Exception e) {}
        // Stays null if getting the SHA-1 instance or encoding the text fails.
        return result;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF makes the byte unsigned: -1 gives "ff", shown as "FF", and 10
            // gives "a", padded to "0A".
            String digits = Integer.toHexString(bytes[i] & 0xFF);
            if (digits.length() == 1) {
                hex.append("0");
            }
            hex.append(digits.toUpperCase());
        }
        return hex.toString();
    }
}
