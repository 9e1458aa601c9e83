/*
 * Obtains and keeps a device token. getDeviceToken reuses a stored token while it has more than
 * ten minutes left; otherwise it posts a signed activation request and stores the returned token,
 * its lifetime in seconds and the fetch time. Both paths set the token on AsrServerConfig and
 * schedule the next call through a main-thread Handler five minutes before expiry. Failures retry
 * after three seconds, but a dc_ code other than the time error turns needRetry off and stops
 * further requests.
 */
package com.altemex.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altemex.http.HttpUtils;
import com.altemex.http.ResponseCallBack;
import com.altemex.sdk.asr.param.AsrParams;
import com.altemex.sdk.asr.param.AsrServerConfig;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.SdkLogMgr;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceHttpUtils {

    public static final String CODE_DEVICE_SUCCESS = "dc_0000";
    public static final String CODE_DEVICE_ERROR_TIME = "dc_0002";
    public static final String CODE_DEVICE_ERROR_RESPONSE_PRE = "dc_";
    private static final String TAG = "DeviceHttpUtils";
    /**
     * Every message, whatever its content, triggers getDeviceToken on the main thread;
     * getTokenDelayed is its only sender.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            getDeviceToken();
        }
    };
    private static String memo = "";
    private static final String DEVICE_VALID_TIME = "DEVICE_VALID_TIME";
    private static final String DEVICE_REFRESH_TIME = "DEVICE_REFRESH_TIME";
    private static final String DEVICE_TOKEN = "DEVICE_TOKEN";
    /**
     * Ten minutes in milliseconds (600000). A stored token counts as valid only with more than
     * this left, and a refresh is scheduled at half of it, five minutes, before expiry.
     */
    private static final int ACCESS_DELTA = 10 * 60 * 1000;
    /**
     * In this class the flag only ever becomes false, which silences getDeviceToken unless other
     * code sets it back.
     */
    static boolean needRetry = true;

    private DeviceHttpUtils() {
    }

    public static void setMemo(String memo) {
        DeviceHttpUtils.memo = memo;
    }

    static void getTokenDelayed(long millis) {
        SdkLogMgr.d(TAG, "getTokenDelayed:" + millis);
        // Clearing every pending message first keeps at most one refresh scheduled.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, millis);
    }

    public static void getDeviceToken() {
        if (!AsrParams.isNeedDeviceActive()) {
            return;
        }
        if (hasValidDeviceToken()) {
            return;
        }
        if (!needRetry) {
            return;
        }
        final DeviceActiveRequest request = new DeviceActiveRequest(memo);
        String url = AsrParams.getDeviceUrl();
        String body = formatParam(request);
        HttpUtils.post(TAG, url, null, HttpUtils.MEDIA_TYPE_WWW, body, false,
                new ResponseCallBack<DeviceBaseResponse<DeviceActiveResponse>>() {
                    @Override
                    public void onResponse(DeviceBaseResponse<DeviceActiveResponse> response) {
                        if (response != null && CODE_DEVICE_SUCCESS.equals(response.getReturnCode()) && response.getResult() != null) {
                            AsrServerConfig.setServerPath(response.getResult().getToken());
                            SharedPreferencesHelper.getInstance().saveLongValue(DEVICE_VALID_TIME, response.getResult()
                                    .getValidTime());
                            SharedPreferencesHelper.getInstance().saveStringValue(DEVICE_TOKEN, response
                                    .getResult().getToken());
                            SharedPreferencesHelper.getInstance().saveLongValue(DEVICE_REFRESH_TIME, System.currentTimeMillis());
                            // With a 7200-second lifetime the next call comes after 7200000 -
                            // 300000 = 6900000 ms. By then under ten minutes remain, so
                            // hasValidDeviceToken fails and a fresh request is sent.
                            getTokenDelayed(response.getResult().getValidTime() * 1000L - ACCESS_DELTA / 2);
                        } else {
                            if (response != null && CODE_DEVICE_ERROR_TIME.equals(response.getReturnCode())) {
                                SdkLogMgr.d(TAG, request.getUdid() + "：time not right");
                                retry();
                            } else {
                                // Any other dc_ code is treated as final; responses with no code,
                                // or with codes lacking the prefix, fall through to retry.
                                if (response != null && response.getReturnCode() != null && response.getReturnCode().startsWith(
                                        CODE_DEVICE_ERROR_RESPONSE_PRE)) {
                                    needRetry = false;
                                    SdkLogMgr.d(TAG,request.getUdid() + ":has no active" + ":" + response.getReturnCode());
                                    return;
                                }
                                retry();
                            }

                        }
                    }

                    @Override
                    public void onError(String err) {
                        retry();
                    }
                });

    }

    private static boolean hasValidDeviceToken() {
        // Expiry is refresh time plus lifetime. A token fetched at T with 7200 s lasts to T+120
        // min, counts as valid until T+110 min, and reschedules for T+115 min.
        long validMilis = 1000L * SharedPreferencesHelper.getInstance().getLongValue(DEVICE_VALID_TIME);
        long validTime = validMilis + SharedPreferencesHelper.getInstance().getLongValue(DEVICE_REFRESH_TIME);
        boolean hasValid = ((validTime - ACCESS_DELTA) > System.currentTimeMillis());
        if (hasValid) {
            AsrServerConfig.setServerPath(SharedPreferencesHelper.getInstance()
                    .getStringValue(DEVICE_TOKEN, ""));
            getTokenDelayed(validTime- ACCESS_DELTA/2 - System.currentTimeMillis());
        }
        return hasValid;
    }

    /**
     * Blocks the calling thread for three seconds before starting over; an interrupt ends the
     * retry chain after printing the stack trace.
     */
    public static void retry() {
        try {
            Thread.sleep(3000);
            getDeviceToken();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * appKey goes in as is, while udid, timestamp, memo and signature are URL-encoded; if encoding
     * throws, the text built up to that point is returned.
     */
    public static String formatParam(DeviceActiveRequest data) {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append("appKey=").append(data.getAppKey()).append("&udid=").append
                    (URLEncoder.encode(data.getUdid(), "UTF-8")).append("&timestamp=").append
                    (URLEncoder.encode(String.valueOf(data.getTimestamp()), "UTF-8")).append
                    ("&memo=").append(URLEncoder.encode(String.valueOf(data.getMemo()), "UTF-8")).append("&signature=")
                    .append(URLEncoder.encode(buildActivateSignature(data), "UTF-8"));
        } catch (Exception e) {
            SdkLogMgr.e(TAG, e.toString());
        }
        return builder.toString();
    }

    /**
     * Signs the same four values sent in the body plus the app secret, which is not itself sent.
     */
    private static String buildActivateSignature(DeviceActiveRequest data) {
        List<String> params = new ArrayList<String>();
        params.add(data.getAppKey());
        params.add(data.getUdid());
        params.add(String.valueOf(data.getTimestamp()));
        params.add(data.getMemo());
        params.add(SdkConfig.getAppSecret());
        String signature = buildSignature(params);
        SdkLogMgr.d(TAG, signature);
        return signature;
    }

    /**
     * Sorts the caller's list in place, concatenates the values with nulls as empty text and
     * hashes the result, so only the set of values matters: ["b", "a"] and ["a", "b"] both hash
     * "ab".
     */
    public static String buildSignature(List<String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        Collections.sort(params);
        StringBuilder builder = new StringBuilder();
        for (String item : params) {
            if (item == null) {
                item = "";
            }
            builder.append(item);
        }
        return getSHA1Digest(builder.toString());
    }

    /**
     * Returns 40 uppercase hex characters, or an empty string if hashing fails.
     */
    public static String getSHA1Digest(String data) {
        String ret = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(data.getBytes("UTF-8"));
            ret = byte2hex(bytes);
        } catch (Exception e) {
        }
        return ret;
    }

    private static String byte2hex(byte[] bytes) {
        StringBuilder sign = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps negative bytes to 0-255, and single digits get a leading
            // zero: -1 becomes FF and 10 becomes 0A.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                sign.append("0");
            }
            sign.append(hex.toUpperCase());
        }

        return sign.toString();
    }
}
