/*
 * Wraps android.util.Log behind static flags. debug, which is on by default, and debugPro each
 * enable d and the tagged e, debugPro alone enables pro, and debugKws alone enables kws. e(String)
 * logs whatever the flags are.
 */
package com.altemex.sdk.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class SdkLogMgr {

    private static final String TAG = "AltemexUsc";

    /**
     * The flags are plain static fields shared by every caller, so setting debug to false silences
     * d only while debugPro is also false.
     */
    private static boolean debug = true;
    private static boolean debugKws = false;
    private static boolean debugPro = false;

    private SdkLogMgr() {

    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setDebugPro(boolean isDebug) {
        debugPro = isDebug;
    }

    public static void setDebugKws(boolean isDebug) {
        debugKws = isDebug;
    }

    public static boolean isDebugKws() {
        return debugKws;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isDebugPro() {
        return debugPro;
    }

    public static void d(String message) {

        if (debug || debugPro) {
            // The current thread is appended to each message so output from different threads can
            // be told apart.
            Log.d(TAG, message + ",thread:" + Thread.currentThread());
        }
    }

    /**
     * kws adds no thread suffix and ignores debug and debugPro.
     */
    public static void kws(String message) {
        if (debugKws) {
            Log.d(TAG, message);
        }
    }

    public static void d(String tag, String message) {
        if (debug || debugPro) {
            // The tag is appended to the shared prefix, for example "AltemexUscAssetsUtils".
            Log.d(TAG + tag, message + ",thread:" + Thread.currentThread());
        }
    }

    public static void e(String message) {

        Log.e(TAG, message + ",thread:" + Thread.currentThread());

    }

    public static void e(String tag, String message) {
        if (debug || debugPro) {
            Log.e(TAG + tag, message + ",thread:" + Thread.currentThread());
        }
    }

    public static void pro(String message) {
        if (debugPro) {
            Log.d(TAG, message + ",thread:" + Thread.currentThread());
        }
    }

    public static void pro(String tag, String message) {
        if (debugPro) {
            Log.d(TAG + tag, message + ",thread:" + Thread.currentThread());
        }
    }

}
