/*
 * Wraps a native voice-activity library that is loaded when the class loads. The constructor
 * checks that the SDK working directory exists, gets a native handle from uniVadInit, and sets the
 * head and tail durations as options. deal feeds audio through the handle, reset clears its state,
 * and release frees it and clears the init flag.
 */
package com.altemex.jni;

import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

import java.io.File;

public class UniVadnn {
    private boolean isInit = false;
    /**
     * Native handle from uniVadInit, where -1 means failure; every native call takes it as its
     * first argument.
     */
    private long handle;

    static {
        Log.e("load is or not?", "yes");
        System.loadLibrary("vadnn");
    }

    /**
     * Throws VADInitFailException if the working directory file is missing or native init returns
     * -1.
     */
    public UniVadnn(Object srcConfig, int headMs, int tailMs) throws VADInitFailException {
        File file = new File(OralEvalSDKFactory.WORKINGDIRFILE);
        if (!file.exists()) {
            throw new VADInitFailException();
        }
        Log.d("UniVadnn", OralEvalSDKFactory.WORKINGDIRFILE);
        handle = uniVadInit(OralEvalSDKFactory.WORKINGDIRFILE, srcConfig);

        if (handle == -1) {
            throw new VADInitFailException();
        } else {
            isInit = true;
        }
        // Runs only after a successful init: tailMs is sent as option ID 0 and headMs as ID 2,
        // each as a decimal string, so 500 becomes "500".
        uniVadSetOption(handle, 0, String.valueOf(tailMs));
        uniVadSetOption(handle, 2, String.valueOf(headMs));
    }

    public void uniVadSetOption(int optionID, Object optionValue) {
        // A null value is ignored; any other value is sent as its toString() only once init has
        // succeeded.
        if (optionValue == null) {
            return;
        }
        if (isInit()) {
            uniVadSetOption(handle, optionID, optionValue.toString());
        }
    }

    public static class VADInitFailException extends Exception {

    }

    public int deal(byte[] input) {
        // Passes the whole buffer with a fixed frame size of 320 and returns the native result
        // unchanged.
        return uniVadProcess(handle, input, 320);
    }


    public void release() {
        uniVadFree(handle);
        isInit = false;
    }

    public void reset() {
        uniVadReset(handle);
    }

    public boolean isInit() {
        return isInit;
    }


    public static native long uniVadInit(String workdir, Object configValue);

    public static native int uniVadProcess(long handle, byte[] input, int frameSize);

    public static native int uniVadProcess2(long handle, byte[] input, int start, int len);

    public static native int uniVadReset(long handle);

    public static native int uniVadSetOption(long handle, int optionID, String optionValue);

    public static native int uniVadFree(long handle);

}
