package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.util.Log;

/**
 * Log sink of the oral-evaluation SDK (one shared instance).
 */
public enum LogBuffer {
    ONE;

    public void i(String tag, String msg) {
        // Goes straight to Android Log.i; nothing is kept in memory.
        Log.i(tag, msg);
    }
}
