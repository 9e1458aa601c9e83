/*
 * Wraps the SDK's private preferences file in a lazily made singleton, which is rebuilt whenever
 * ContextUtils returns a different Context. Values are stored and read by key as longs or strings.
 */
package com.altemex.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.altemex.core.ContextUtils;

/**
 * The SDK's own preferences file, opened through ContextUtils.getContext().
 */
public final class SharedPreferencesHelper {
    private static final String SP_NAME = "altemex_sdk";
    private static SharedPreferencesHelper instance;
    private final Context context;
    private final SharedPreferences preferences;

    private SharedPreferencesHelper(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesHelper getInstance() {
        Context context = ContextUtils.getContext();
        // This is a reference comparison, so any new Context object opens the file again through a
        // fresh helper.
        if (instance == null || instance.context != context) {
            instance = new SharedPreferencesHelper(context);
        }
        return instance;
    }

    public void saveLongValue(String key, long value) {
        // apply() updates memory at once, and the disk write follows in the background.
        preferences.edit().putLong(key, value).apply();
    }

    public long getLongValue(String key) {
        // A missing key reads as 0.
        return preferences.getLong(key, 0L);
    }

    public void saveStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getStringValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
