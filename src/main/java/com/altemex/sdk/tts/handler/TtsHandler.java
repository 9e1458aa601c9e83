/*
 * Turns event and error codes into messages, so the listener's onEvent and onError run on one
 * looper thread instead of the caller's thread. The static initializer chooses once, when the
 * class first loads, between the main looper and a dedicated urgent-audio HandlerThread. Later
 * changes to AltemexTtsEngine's setting therefore have no effect. Both handler classes route
 * delivered messages back to dispatchMessage.
 */
package com.altemex.sdk.tts.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.altemex.sdk.tts.AltemexTtsEngine;
import com.altemex.sdk.tts.impl.ITtsEventListener;
import com.altemex.sdk.utils.SdkLogMgr;

public final class TtsHandler {
    private static final String LOG_TAG = "TtsHandler";
    private static HandlerThread handlerThread;
    static ITtsEventListener eventListener;
    /**
     * Message kinds, while the actual event or error code travels in arg1.
     */
    private static final int MSG_EVENT = 9999;
    private static final int MSG_ERROR = 9998;

    static {
        SdkLogMgr.d(LOG_TAG, "ttsHandler:" + AltemexTtsEngine.isCallBackInMainThread());
        // Read only once per class load.
        if (AltemexTtsEngine.isCallBackInMainThread()) {
            handler = new MainThreadHandler(Looper.getMainLooper());
        } else {
            handlerThread = new HandlerThread("ttsHandler", Process.THREAD_PRIORITY_URGENT_AUDIO);
            handlerThread.start();
            handler = new WorkerThreadHandler(handlerThread.getLooper());
        }
    }

    /**
     * The listener is read at delivery time, so messages delivered while it is null are logged and
     * dropped.
     */
    static void dispatchMessage(Message msg) {
        if (eventListener == null) {
            SdkLogMgr.e(LOG_TAG, "iTtsEventListener null");
            return;
        }
        if (msg.what == MSG_EVENT) {
            SdkLogMgr.d(LOG_TAG, "ttsEvent:" + msg.arg1);
            eventListener.onEvent(msg.arg1);
        } else if (msg.what == MSG_ERROR) {
            SdkLogMgr.d(LOG_TAG, "ttsError:" + msg.arg1);
            eventListener.onError(msg.arg1);
        }
    }

    /**
     * Assigned by the static block above. Java allows this because the field has no initializer of
     * its own that would overwrite that value.
     */
    private static Handler handler;

    public static void setEventListener(ITtsEventListener listener) {
        SdkLogMgr.d(LOG_TAG, "setEventListener:" + listener);
        eventListener = listener;
    }

    private TtsHandler() {
    }

    public static void removeAll() {
        SdkLogMgr.d(LOG_TAG, "removeAll");
        // Drops every pending event and error, for example a queued 2201 from an utterance that
        // has just been cancelled.
        handler.removeCallbacksAndMessages(null);
    }

    public static void callBackEvent(int event) {
        SdkLogMgr.d(LOG_TAG, "callBackEvent:" + event);
        Message msg = handler.obtainMessage(MSG_EVENT);
        msg.arg1 = event;
        handler.sendMessage(msg);
    }

    private static void callBackEventDelayed(int event, int delayTime) {
        SdkLogMgr.d(LOG_TAG, "callBackEvent:" + event + ",delay:" + delayTime);
        Message msg = handler.obtainMessage(MSG_EVENT);
        msg.arg1 = event;
        handler.sendMessageDelayed(msg, delayTime);
    }

    public static void callBackError(int error) {
        SdkLogMgr.e(LOG_TAG, "callBackError:" + error);
        Message msg = handler.obtainMessage(MSG_ERROR);
        msg.arg1 = error;
        handler.sendMessage(msg);
    }
}
