/*
 * Owns the offline engine's two native handles and at most one synthesis thread at a time. init
 * creates a base handle from the access key and resource path, then a synthesis handle from it.
 * Both must be nonzero before playTts does anything. playTts cancels any running utterance before
 * starting a fresh OfflineTtsThread. release cancels, frees the handles in reverse order of
 * creation and zeroes them, so init can run again.
 */
package com.altemex.sdk.tts.offline;

import android.content.Context;
import android.text.TextUtils;

import cn.yunzhisheng.tts.offline.lib.YzsTts;

import com.altemex.sdk.tts.handler.TtsHandler;
import com.altemex.sdk.tts.impl.IAudioTrack;
import com.altemex.sdk.tts.param.TtsParams;
import com.altemex.sdk.utils.SdkLogMgr;

public final class AltemexOfflineTts {
    private static final String LOG_TAG = "AltemexOfflineTts";
    // tts资源和对象引用
    private YzsTts ttsEngine;
    private long baseHandle = 0;
    private long ttsHandle = 0;
    // tts处理线程
    private OfflineTtsThread offlineThread;
    // 请求上下文
    private Context context;
    // 播放对象
    private IAudioTrack audioTrack;

    public AltemexOfflineTts(Context context, IAudioTrack audioTrack) {
        this.ttsEngine = new YzsTts();
        // Keeps the application context rather than the one passed in, so the engine does not hold
        // on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.audioTrack = audioTrack;
    }

    private boolean isInitialized() {
        return baseHandle != 0 && ttsHandle != 0;
    }

    public final void setAudioTrack(IAudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    public final boolean init() {
        // Repeated calls after success are no-ops.
        if (isInitialized()) {
            return true;
        }
        SdkLogMgr.d(LOG_TAG, "tts init start");
        baseHandle = ttsEngine.createbase(context, TtsParams.getAccessKey(), TtsParams.getResourcePath(), "", "");
        SdkLogMgr.d(LOG_TAG, "ttsEngineInfo:" + ttsEngine.getCheckInfo(null));
        SdkLogMgr.d(LOG_TAG, "tts init baseHandle:" + baseHandle);
        if (baseHandle != 0) {
            ttsHandle = ttsEngine.create(baseHandle);
            SdkLogMgr.d(LOG_TAG, "tts init ttsHandle:" + ttsHandle);
            if (ttsHandle != 0) {
                return true;
            }
        }
        return false;
    }

    public final void playTts(String content) {
        // Calls before a successful init, and empty text, are silently ignored.
        if (!isInitialized()) {
            return;
        }
        SdkLogMgr.d(LOG_TAG, "playTts:" + content);
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // Joins the previous thread first, because it and the next one share one static buffer.
        cancelTts();
        // A new thread is needed per utterance, since a Thread can be started only once.
        offlineThread = new OfflineTtsThread(ttsEngine, audioTrack, content, ttsHandle);
        // The boolean result is not checked here, because an audio-open failure is already
        // reported as error -30000 through TtsHandler.
        offlineThread.startPlayTts();
    }

    public final int switchTtsModel(String modelName) {
        int result = ttsEngine.changeSpeaker(ttsHandle, modelName);
        SdkLogMgr.d(LOG_TAG, "switchTtsModel:" + modelName + ",result:" + result);
        return result;
    }

    public final void cancelTts() {
        SdkLogMgr.d(LOG_TAG, "cancelTts");
        if (offlineThread != null) {
            SdkLogMgr.d(LOG_TAG, "offlineTtsThread not null");
            offlineThread.stopPlayTts();
            offlineThread = null;
            SdkLogMgr.d(LOG_TAG, "offlineTtsThread removeAll start");
            // Runs after the threads have been joined, so events they posted before stopping never
            // reach the listener.
            TtsHandler.removeAll();
            SdkLogMgr.d(LOG_TAG, "offlineTtsThread removeAll end");
        }
        SdkLogMgr.d(LOG_TAG, "cancelTts end");
    }

    public final void release() {
        cancelTts();
        try {
            if (ttsHandle != 0) {
                // The synthesis handle was created from the base handle, so it is released first.
                ttsEngine.release(ttsHandle);
            }
            if (baseHandle != 0) {
                ttsEngine.releasebase(baseHandle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Zeroed even when release throws, so isInitialized turns false and init can start
            // over.
            ttsHandle = 0;
            baseHandle = 0;
        }
    }
}
