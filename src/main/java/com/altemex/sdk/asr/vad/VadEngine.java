/*
 * Wraps a native voice-activity-detection engine that is loaded from a model file. init copies
 * vadnn.dat from the app assets into the app's files directory and creates a native handle.
 * processData, reset and setOption act only while that handle is non-zero. release frees the
 * handle and sets it back to 0, so init can run again.
 */
package com.altemex.sdk.asr.vad;

import android.content.Context;

import com.altemex.jni.UniVadnn;
import com.altemex.sdk.utils.AssetsUtils;
import com.altemex.sdk.utils.SdkLogMgr;

import java.io.File;

public final class VadEngine {
    private static final String LOG_TAG = "AltemexVad";
    private static final String MODEL_FILE_NAME = "vadnn.dat";
    /**
     * 0 means "not initialized". Every native call is guarded by this value.
     */
    private long nativeHandle = 0;
    private Context context;
    private String modelPath;
    private String filesDir;

    public VadEngine(Context context) {
        // Keeping the application context avoids holding on to an Activity passed in by the
        // caller.
        this.context = context.getApplicationContext();
        // Ends with a separator, so the model file name can be appended directly.
        filesDir = context.getFilesDir() + File.separator;
    }

    /**
     * Does the same copy that init performs inline, and records modelPath only when the copy
     * succeeds.
     */
    private boolean copyVadFile() {
        boolean isSuccess = AssetsUtils.copyAssetsFile(context, MODEL_FILE_NAME, filesDir + MODEL_FILE_NAME, true);
        if (isSuccess) {
            modelPath = filesDir + MODEL_FILE_NAME;
        }
        SdkLogMgr.d(LOG_TAG, "copyVadFile:" + isSuccess);
        return isSuccess;
    }

    /**
     * Returns true straight away if a handle already exists. Otherwise it returns false if the
     * asset copy fails or the native init returns 0; in that case the handle stays 0 and the next
     * call tries again.
     */
    public final boolean init() {
        SdkLogMgr.d(LOG_TAG, "init:" + nativeHandle);
        if (nativeHandle == 0) {
            boolean isSuccess = AssetsUtils.copyAssetsFile(context, MODEL_FILE_NAME, filesDir + MODEL_FILE_NAME, true);
            if (isSuccess) {
                modelPath = filesDir + MODEL_FILE_NAME;
            }
            SdkLogMgr.d(LOG_TAG, "copyVadFile:" + isSuccess);
            if (isSuccess) {
                nativeHandle = UniVadnn.uniVadInit(modelPath, context.getApplicationContext());
                if (nativeHandle != 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean isInitialized() {
        return nativeHandle != 0;
    }

    /**
     * Returns -1 before init or after release; otherwise it returns whatever the native engine
     * gives for data[start, start+len).
     */
    public final int processData(byte[] data, int start, int len) {
        SdkLogMgr.pro(LOG_TAG, "processData:" + data.length + ",start:" + start + ",len:" + len);
        if (isInitialized()) {
            return UniVadnn.uniVadProcess2(nativeHandle, data, start, len);
        }
        return -1;
    }

    public final void reset() {
        SdkLogMgr.d(LOG_TAG, "reset:" + isInitialized());
        if (isInitialized()) {
            UniVadnn.uniVadReset(nativeHandle);
        }
    }

    /**
     * A null value is ignored. Any other value is passed as its toString(). Options set before
     * init are dropped, not stored.
     */
    public final void setOption(int key, Object value) {
        if (value == null) {
            return;
        }
        if (isInitialized()) {
            SdkLogMgr.d(LOG_TAG, "setOption:" + key + ",value:" + value);
            UniVadnn.uniVadSetOption(nativeHandle, key, value.toString());
        }
    }

    public void release() {
        if (isInitialized()) {
            SdkLogMgr.d(LOG_TAG, "release:" + nativeHandle);
            try {
                UniVadnn.uniVadFree(nativeHandle);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even if the native free throws, so the engine always counts as
                // uninitialized afterwards and a second release does nothing.
                nativeHandle = 0;
            }
        }
    }
}
