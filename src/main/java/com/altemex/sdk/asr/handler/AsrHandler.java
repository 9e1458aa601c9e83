/*
 * Passes ASR events, results, errors and session IDs from any thread to a single registered
 * IAsrResultListener through an Android Handler. Each callBack* method packs its values into a
 * Message with its own what code, and dealHandlerMessage unpacks it on the handler's looper and
 * calls the matching listener method. The looper is picked once, when the class loads: the main
 * looper, or a dedicated audio-priority thread. All state is static, so one listener serves the
 * whole process.
 */
package com.altemex.sdk.asr.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.altemex.sdk.asr.AltemexAsrEngine;
import com.altemex.sdk.asr.impl.IAsrResultListener;
import com.altemex.sdk.utils.SdkLogMgr;

import org.json.JSONObject;

public class AsrHandler {
    private AsrHandler() {
    }

    private static final String TAG = "AsrHandler";

    /**
     * These what codes keep the four kinds of message apart in dealHandlerMessage; each must be
     * distinct.
     */
    private static final int ASR_EVENT = 9999;
    private static final int ASR_RESULT = 9998;
    private static final int ASR_ERROR = 9997;
    private static final int ASR_SESSION_ID = 9996;

    /**
     * Set only when callbacks run off the main thread. The thread is started once and never quit.
     */
    private static HandlerThread asrHandlerThread;
    private static Handler asrHandler;


    /**
     * Read on the handler thread when each message is delivered, not when it is sent. A listener
     * swapped in later therefore also receives messages that are already queued.
     */
    private static IAsrResultListener iAsrResultListener;


    static {
        SdkLogMgr.d(TAG, "asrHandler:" + AltemexAsrEngine.isCallBackInMainThread());

        // Read once in the static initializer, so changing the engine setting after AsrHandler is
        // first used has no effect on which thread runs the callbacks.
        if (AltemexAsrEngine.isCallBackInMainThread()) {
            asrHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    dealHandlerMessage(msg);
                }
            };
        } else {
            // THREAD_PRIORITY_URGENT_AUDIO gives the callback thread high scheduling priority.
            // getLooper() blocks until start() has prepared the looper.
            asrHandlerThread = new HandlerThread("asrHandler", Process.THREAD_PRIORITY_URGENT_AUDIO);
            asrHandlerThread.start();
            asrHandler = new Handler(asrHandlerThread.getLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    dealHandlerMessage(msg);
                }
            };
        }
    }

    public static void setResultListener(IAsrResultListener iAsrResultListener) {
        SdkLogMgr.d(TAG, "setResultListener:" + iAsrResultListener);
        AsrHandler.iAsrResultListener = iAsrResultListener;

    }

    /**
     * Package-private so the anonymous Handlers can call it. Messages with an unknown what code
     * are ignored.
     */
    static void dealHandlerMessage(Message msg) {


        // With no listener set, the message has already been taken off the queue, so it is dropped
        // for good rather than kept for later delivery.
        if (iAsrResultListener == null) {
            SdkLogMgr.e(TAG, "iAsrResultListener null");
            return;
        }

        if (msg.what == ASR_EVENT) {
            SdkLogMgr.d(TAG, "asrEvent:" + msg.arg1);
            iAsrResultListener.onEvent(msg.arg1);
        } else if (msg.what == ASR_RESULT) {
            // Results with event type 3212 are delivered but not logged.
            if (msg.arg1 != 3212) {
                SdkLogMgr.d(TAG, "asrEvent:" + msg.arg1 + ",result:" + msg.obj);
            }
            iAsrResultListener.onResult(msg.arg1, (String) msg.obj);
        } else if (msg.what == ASR_ERROR) {
            SdkLogMgr.d(TAG, "asrError:" + msg.arg1);
            iAsrResultListener.onError(msg.arg1);
        } else if (msg.what == ASR_SESSION_ID) {
            SdkLogMgr.d(TAG, "asrSessionId:" + msg.obj);
            iAsrResultListener.onSessionId((String) msg.obj);
        }


    }

    /**
     * Clears every pending callback and message on the handler, so queued events that have not yet
     * been delivered are lost.
     */
    public static void removeAll() {
        SdkLogMgr.d(TAG, "removeAll");
        asrHandler.removeCallbacksAndMessages(null);
    }

    public static void callBackEvent(final int eventType) {
        SdkLogMgr.d(TAG, "callBackEvent:" + eventType);
        // obtainMessage takes a Message from the shared pool and targets it at asrHandler;
        // sendMessage then queues it in order behind earlier callbacks.
        Message msg = asrHandler.obtainMessage(ASR_EVENT);
        msg.arg1 = eventType;
        asrHandler.sendMessage(msg);
    }

    public static void callBackResult(int eventType, String result) {
        if (eventType != 3212) {
            SdkLogMgr.d(TAG, "callBackResult:" + eventType);
        }

        // Only for event 3202 with KWS debugging on and "nlu" in the text: the JSON is logged
        // without its "data" field. Results that contain the error service name get a shorter log
        // prefix. If parsing fails, nothing is logged, but the result is still delivered.
        if (eventType == 3202) {
            if (SdkLogMgr.isDebugKws()) {
                if (result != null && result.contains("nlu")) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result);
                        json.remove("data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        if (result.contains("cn.yunzhisheng.error")) {
                            //nlu问题
                            SdkLogMgr.kws("online_json:[asr_normal]" + "#####" + json.toString());
                        } else {
                            //正常结果
                            SdkLogMgr.kws("KWS" + "#####" + "online_json:[asr_normal]" + "#####" + json.toString());
                        }
                    }
                }
            }
        }
        // The raw result string, not the trimmed JSON, is what reaches the listener.
        Message msg = asrHandler.obtainMessage(ASR_RESULT);
        msg.arg1 = eventType;
        msg.obj = result;
        asrHandler.sendMessage(msg);
    }

    public static void callBackError(final int errorType) {
        SdkLogMgr.d(TAG, "callBackError:" + errorType);
        Message msg = asrHandler.obtainMessage(ASR_ERROR);
        msg.arg1 = errorType;
        asrHandler.sendMessage(msg);
    }

    public static void callBackSessionId(String sessionId) {
        SdkLogMgr.d(TAG, "callBackSessionId:" + sessionId);
        Message msg = asrHandler.obtainMessage(ASR_SESSION_ID);
        msg.obj = sessionId;
        asrHandler.sendMessage(msg);
    }


}
