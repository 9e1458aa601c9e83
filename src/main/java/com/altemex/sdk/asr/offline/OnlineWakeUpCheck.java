/*
 * Sends recorded wake-up audio and the locally detected word and score to a server for a second
 * check, and parses the JSON reply into an OnlineCheckResult. onlineCheckWakeUp gathers the app
 * key, device ID, fixed user ID, codec, URL-encoded word, timestamp and score, signs them, sends
 * them as headers, and streams the PCM bytes as the POST body. The signature comes from sorting
 * these values, joining them and taking an uppercase hex SHA-1. One shared OkHttpClient is used
 * for every call.
 */
package com.altemex.sdk.asr.offline;

import com.altemex.http.HttpUtils;
import com.altemex.json.JsonTool;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.SdkLogMgr;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OnlineWakeUpCheck {
    private static final String TAG = "OnlineWakeUpCheck";

    // The check server comes from the setting altemex.wakeUpCheckUrl (default: this machine).
    private static final String URL = "http://127.0.0.1:9999/wakeup/m/v1/wakeup";

    /**
     * Shared by all calls: 1 s to connect and 2 s each for reads and writes, with retry on
     * connection failure and a gzip request interceptor added.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(1000, TimeUnit.MILLISECONDS)
            .readTimeout(2000, TimeUnit.MILLISECONDS)
            .writeTimeout(2000, TimeUnit.MILLISECONDS)
            .addInterceptor(new GzipRequestInterceptor())
            .build();

    private OnlineWakeUpCheck() {

    }

    /**
     * Blocks the calling thread for the whole HTTP exchange. It returns null on any exception,
     * including timeouts and a bad reply, so null means "no answer", not "rejected".
     */
    public static OnlineCheckResult onlineCheckWakeUp(final byte[] audio, final String wakeUpWord, final double score) {
        try {
            SdkLogMgr.d(TAG, "onlineCheckWakeUp start");
            String appKey = SdkConfig.getAppKey();
            String udid = SdkConfig.getDeviceUdid();
            String userId = "testUser";
            String audiocodec = "pcm";
            String wakeUpWordEncoded = URLEncoder.encode(wakeUpWord, "utf-8");
            // The timestamp is part of both the signature and the headers, so both carry the same
            // value.
            String timestamp = String.valueOf(System.currentTimeMillis());
            List<String> list = new ArrayList<>();
            list.add(appKey);
            list.add(udid);
            list.add(userId);
            list.add(audiocodec);
            list.add(wakeUpWordEncoded);
            list.add(timestamp);
            // The score is turned into a String the same way here and in the header, so the signed
            // value matches the one sent.
            list.add(String.valueOf(score));
            String signature = buildSignature(list);

            // A system property, if set, replaces the URL constant at each call.
            Request.Builder builder = new Request.Builder().url(System.getProperty("altemex.wakeUpCheckUrl", URL)).tag(TAG);
            builder.addHeader("appkey", appKey);
            builder.addHeader("udid", udid);
            builder.addHeader("userid", userId);
            builder.addHeader("audiocodec", audiocodec);
            builder.addHeader("wakeupword", wakeUpWordEncoded);
            builder.addHeader("timestamp", timestamp);
            builder.addHeader("score", String.valueOf(score));
            builder.addHeader("signature", signature);

            Request request = builder.post(new RequestBody() {
                @Override
                public MediaType contentType() {
                    return HttpUtils.MEDIA_TYPE_TEXT;
                }

                @Override
                public long contentLength() {
                    return audio.length;
                }

                @Override
                public void writeTo(BufferedSink sink) {
                    try {
                        // When audio is null, the body is left empty.
                        if (audio != null) {
                            Source source = Okio.source(new ByteArrayInputStream(audio));
                            Buffer buffer = new Buffer();
                            long read;
                            // Copies the audio in chunks of at most 2048 bytes until the source
                            // returns -1.
                            while ((read = source.read(buffer, 2048)) != -1) {
                                sink.write(buffer, read);
                            }
                        }
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                }

                // The unchecked cast lets a checked exception escape writeTo without a throws
                // clause, so I/O failures reach execute() unchanged.
                private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
                    throw (T) t;
                }
            }).build();

            Response response = okHttpClient.newCall(request).execute();
            // response.body().bytes() reads the whole reply into memory, and new String uses the
            // platform default charset.
            String responseText = new String(response.body().bytes());
            SdkLogMgr.d(TAG, "onlineCheckWakeUp:" + responseText);
            return JsonTool.fromJson(responseText, OnlineCheckResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The signature does not depend on the order the values were added. For example, ["b","a"]
     * becomes "ab" before hashing. The sort changes the caller's list in place.
     */
    private static String buildSignature(List<String> list) {
        Collections.sort(list);
        StringBuilder sb = new StringBuilder();
        for (String param : list) {
            // A null value, such as a missing app key, adds nothing to the joined string instead
            // of the text "null".
            if (param == null) {
                param = "";
            }
            sb.append(param);
        }
        return getSHA1Digest(sb.toString());
    }

    private static String getSHA1Digest(String data) {
        String result;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest(data.getBytes("UTF-8"));
            result = byte2hex(digest);
        } catch (Exception e) {
            // If hashing fails, the result is null rather than an exception.
            result = null;
        }
        return result;
    }

    private static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < b.length; ++i) {
            // The & 255 turns the signed byte into 0 to 255. For example, byte -1 gives "ff" and
            // byte 10 gives "a", which is then padded to "0A".
            String tmp = Integer.toHexString(b[i] & 255);
            if (tmp.length() == 1) {
                sb.append("0");
            }

            sb.append(tmp.toUpperCase());
        }

        return sb.toString();
    }

}
