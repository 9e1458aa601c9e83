/*
 * Sends a GET for a data link by appending the AudioHttpParam query string to the base URL and
 * passing the reply to the caller's callback, optionally on the main thread.
 */
package com.altemex.audio;

import com.altemex.http.HttpUtils;
import com.altemex.http.ResponseCallBack;

public class AudioHttpUtils {

    private static final String TAG = "AudioHttpUtils";
    // The data-link server comes from the setting altemex.dataLinkUrl (default: this machine).
    private final static String URL = "http://127.0.0.1:8080/data-link/rest/v1/link/get_data_link?";

    private AudioHttpUtils() {
    }

    public static void getAudioHttpUrl(AudioHttpParam param,boolean callBackOnMainThread,ResponseCallBack<AudioResult> responseCallBack) {
        StringBuilder urlBuilder = new StringBuilder();
        // The base is used as a plain prefix, so an override must end with '?' like the default.
        urlBuilder.append(System.getProperty("altemex.dataLinkUrl", URL));
        urlBuilder.append(param.toParam());
        HttpUtils.get(TAG, urlBuilder.toString(), null, callBackOnMainThread, responseCallBack);
    }

    public static void cancelAll() {
        HttpUtils.cancel(TAG);
    }
}
