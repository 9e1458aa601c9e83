package com.altemex.sdk.config;

import android.content.Context;
import android.provider.Settings;

import com.altemex.core.ContextUtils;

import java.util.UUID;

/**
 * App key, app secret and device udid for every engine and request. They start from the system
 * properties altemex.appKey, altemex.appSecret and altemex.udid and can be changed with the
 * setters. Without a udid setting the device's ANDROID_ID is used, else a random id kept for the
 * process, so the udid is never null.
 */
public final class SdkConfig {
    /**
     * Read once when the class loads. Setting the property later changes nothing; only the setters
     * do.
     */
    private static String appKey = System.getProperty("altemex.appKey");
    private static String appSecret = System.getProperty("altemex.appSecret");
    private static String deviceUdid = System.getProperty("altemex.udid");
    private static String randomUdid;

    private SdkConfig() {
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        SdkConfig.appKey = appKey;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static void setAppSecret(String appSecret) {
        SdkConfig.appSecret = appSecret;
    }

    /**
     * Synchronized, so concurrent first calls make only one random id. An empty setting counts as
     * none. ANDROID_ID is read again on each call and is not stored.
     */
    public static synchronized String getDeviceUdid() {
        if (!isEmpty(deviceUdid)) {
            return deviceUdid;
        }
        Context context = ContextUtils.getContext();
        if (context != null) {
            try {
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (!isEmpty(androidId)) {
                    return androidId;
                }
            } catch (Exception e) {
                // Any failure reading ANDROID_ID falls through to the random id instead of
                // reaching the caller.
                e.printStackTrace();
            }
        }
        // Made on first need and reused for the rest of the process: 32 hex characters, the UUID's
        // 36 less its 4 dashes.
        if (randomUdid == null) {
            randomUdid = UUID.randomUUID().toString().replace("-", "");
        }
        return randomUdid;
    }

    public static synchronized void setDeviceUdid(String deviceUdid) {
        SdkConfig.deviceUdid = deviceUdid;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
