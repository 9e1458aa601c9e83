/*
 * Builds signed NLU query parameters and sends them as an HTTP GET. Parameters are gathered in a
 * map and signed by buildSignature with the app secret, with the signature added as appsig.
 * sendRequest appends them URL-encoded to the query string and only logs the JSON response or
 * error through the SDK logger.
 */
package com.altemex.nlu;

import com.google.gson.internal.LinkedTreeMap;
import com.altemex.http.HttpUtils;
import com.altemex.http.ResponseCallBack;
import com.altemex.json.JsonTool;
import com.altemex.sdk.asr.param.AsrQueryParams;
import com.altemex.sdk.asr.param.AsrServerConfig;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.utils.SdkLogMgr;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NluUtils {
    private static final String TAG = "NluUtils";

    private NluUtils() {

    }

    /**
     * Sends the exit-dialog command text to the traffic-router NLU endpoint. The empty-string
     * fields stay in the map, so they take part in both the signature and the query.
     */
    private static void requestExitDialog() {
        String host = AsrServerConfig.getHost() + ":" + AsrServerConfig.getPort();
        String url = "http://" + host + "/trafficRouter/nlu?";

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("text", "cmd_exit_dialog");
        paramMap.put("appkey", SdkConfig.getAppKey());
        paramMap.put("udid", SdkConfig.getDeviceUdid());
        paramMap.put("scenario", AsrQueryParams.getScenario());
        paramMap.put("ver", AsrQueryParams.getVer());
        paramMap.put("showSemantic", "true");
        paramMap.put("appver", "");
        paramMap.put("voiceid", "");
        paramMap.put("history", "");
        paramMap.put("dpi", "");
        paramMap.put("gps", "");
        // The signature is computed before appsig is added, so appsig is not part of the signed
        // string.
        String sig = NluUtils.buildSignature(paramMap, SdkConfig.getAppSecret());
        paramMap.put("appsig", sig);

        sendRequest(url, paramMap);
    }

    /**
     * Sorts the keys alphabetically and takes the SHA-1 of secret&k1=v1&k2=v2&...&secret, as
     * upper-case hex. For example, {b=2, a=1} with secret s hashes "s&a=1&b=2&s". Values go in raw
     * rather than URL-encoded, a null value appears as "null", and any exception returns an empty
     * string.
     */
    public static String buildSignature(Map<String, String> params, String secret) {

        try {
            StringBuilder sb = new StringBuilder();
            List<String> keys = new ArrayList<String>(params.size());
            for (String key : params.keySet()) {
                keys.add(key);
            }
            Collections.sort(keys);
            sb.append(secret);

            sb.append("&");
            for (String key : keys) {
                sb.append(key);
                sb.append("=");
                sb.append(params.get(key));
                sb.append("&");
            }
            sb.append(secret);

            return sha1Hex(sb.toString()).toUpperCase();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the lowercase hex SHA-1 digest of the input's UTF-8 bytes, or an empty string on any
     * exception.
     */
    private static String sha1Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(input.getBytes("UTF-8"));
            byte[] hash = digest.digest();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // The 0xFF mask stops negative bytes from sign-extending, and one-digit results
                // get a leading 0, so byte 0x0A becomes "a" padded to "0a".
                String digits = Integer.toHexString(0xFF & hash[i]);
                if (digits.length() < 2) {
                    hex.append(0);
                }
                hex.append(digits);
            }
            return hex.toString();
        } catch (Exception e) {
        }
        return "";
    }

    public static void sendRequest(String url, Map<String, String> postParams) {
        try {
            if (postParams.size() > 0) {
                for (String key : postParams.keySet()) {
                    if (postParams.get(key) != null) {
                        // Each pair is appended right after the given url, so the url's own
                        // trailing "?" has to separate the first pair; null values are skipped.
                        url += key + "="
                                + URLEncoder.encode(postParams.get(key), "utf-8") + "&";
                    }
                }
                // Drops the final separator. If encoding throws partway through, the partly built
                // url is still logged and sent.
                if (url.endsWith("&")) {
                    url = url.substring(0, url.length() - 1);
                }
            }

        } catch (Exception e) {
            SdkLogMgr.d(e.toString());
        }
        SdkLogMgr.d("url:" + url);


        // The response is parsed as a LinkedTreeMap and only logged; callers get no result back.
        HttpUtils.get(TAG, url, null, false, new ResponseCallBack<LinkedTreeMap>() {
            @Override
            public void onResponse(LinkedTreeMap response) {
                SdkLogMgr.d("onResponse:" + JsonTool.toJson(response));
            }

            @Override
            public void onError(String error) {
                SdkLogMgr.d("onError:" + error);
            }
        });
    }
}
