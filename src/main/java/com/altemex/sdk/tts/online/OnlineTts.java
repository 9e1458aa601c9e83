/*
 * Owns one native synthesis handle and at most one synthesis thread at a time. createHandle must
 * succeed first and give a non-zero handle. speak then replaces any running thread with a new
 * OnlineTtsThread bound to the current audio track and that handle. cancelSpeak stops the thread
 * and clears pending TtsHandler work. release also frees the native handle and zeroes it, so later
 * speak calls do nothing.
 */
package com.altemex.sdk.tts.online;

import android.text.TextUtils;

import cn.yunzhisheng.tts.JniClient;

import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.tts.handler.TtsHandler;
import com.altemex.sdk.tts.impl.IAudioTrack;
import com.altemex.sdk.tts.param.TtsParams;
import com.altemex.sdk.utils.SdkLogMgr;

public final class OnlineTts {
    private static final String LOG_TAG = "AltemexOnlineTts";
    private JniClient jniClient;
    /**
     * Zero means there is no native handle; createHandle sets it and release resets it.
     */
    private long handle;
    private IAudioTrack audioTrack;
    private OnlineTtsThread playThread;

    public OnlineTts(IAudioTrack audioTrack) {
        this.jniClient = new JniClient();
        this.handle = 0;
        this.audioTrack = audioTrack;
    }

    /**
     * 创建Handle
     *
     * @return Handle是否创建成功
     */
    public boolean createHandle() {

        // The port goes to the native call as a decimal string, so the default 80 becomes "80".
        this.handle = this.jniClient.nativeCreateExt(SdkConfig.getAppKey(), TtsParams.getHost(), String.valueOf(TtsParams.getPort()));
        SdkLogMgr.d(LOG_TAG, "onlineHandle:" + this.handle);
        return this.hasHandle();
    }

    /**
     * 判断Handle是否创建
     *
     * @return Handle是否已创建
     */
    private boolean hasHandle() {
        return this.handle != 0;
    }

    /**
     * 更新AudioTrack对象
     *
     * @param audioTrack 新的音频播放器对象
     */
    public void setAudioTrack(IAudioTrack audioTrack) {
        // Only threads created after this call use the new track; a running thread keeps the one
        // it was built with.
        this.audioTrack = audioTrack;
    }

    /**
     * 开始合成语音，需要先调用createHandle
     *
     * @param content 需要合成的文本内容
     */
    public void speak(String content) {
        if (!this.hasHandle()) return;
        SdkLogMgr.d(LOG_TAG, "playTts:" + content);
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // Waits for any previous thread that is still playing to finish before a new one is
        // created.
        this.cancelSpeak();//停止合成线程
        this.playThread = new OnlineTtsThread(this.jniClient, audioTrack, content, handle);
        this.playThread.startPlayback();//启动线程
    }

    /**
     * 停止合成
     */
    public void cancelSpeak() {
        SdkLogMgr.d(LOG_TAG, "cancelTts");
        if (this.playThread != null) {
            this.playThread.stopPlayback();
            this.playThread = null;
            TtsHandler.removeAll();
        }
        SdkLogMgr.d(LOG_TAG, "cancelTts end");
    }

    /**
     * 销毁句柄，释放内存。
     */
    public void release() {
        this.cancelSpeak();
        try {
            if (this.hasHandle()) {
                this.jniClient.nativeRelease(handle);//销毁在线模块Handle
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Zeroed even if the native release throws, so hasHandle turns false and speak becomes
            // a no-op.
            this.handle = 0;
        }
    }

}
