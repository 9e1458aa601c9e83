/*
 * Runs one online synthesis request on its own thread and passes the audio to a TtsPlayThread
 * through a byte buffer. startPlayback opens audio output, sets playing and starts the thread. run
 * sets up the native session and sends the text, then pulls audio chunks into the buffer until the
 * native status reports completion, an error occurs, or playing is cleared. The buffer is static,
 * so all instances share it, and each run clears it before use. stopPlayback stops the player,
 * clears playing and joins, so the caller blocks until run has stopped the native session.
 */
package com.altemex.sdk.tts.online;

import cn.yunzhisheng.tts.JniClient;

import com.altemex.sdk.asr.audiosource.DynamicByteBuffer;
import com.altemex.sdk.config.SdkConfig;
import com.altemex.sdk.tts.TtsPlayThread;
import com.altemex.sdk.tts.handler.TtsHandler;
import com.altemex.sdk.tts.impl.IAudioTrack;
import com.altemex.sdk.tts.param.TtsParams;
import com.altemex.sdk.utils.PcmUtils;
import com.altemex.sdk.utils.SdkLogMgr;
import com.altemex.sdk.utils.StringUtils;

public final class OnlineTtsThread extends Thread {
    private static final String LOG_TAG = "OnlineTtsThread";
    private String pcmFileName;
    private volatile boolean playing = false;//线程控制
    private JniClient jniClient; //Jni对象
    private long handle; // Jni调用句柄
    private IAudioTrack audioTrack; //音频播放器对象
    private String text;//待合成文本
    private TtsPlayThread playThread;//合成音频播放对象
    /**
     * Shared by every instance; created with room for 320000 bytes and handed to the player built
     * in run.
     */
    private static DynamicByteBuffer audioBuffer = new DynamicByteBuffer(320000, false); //动态缓存区
    private int totalBytes = 0;//已合成数据总长度

    public OnlineTtsThread(JniClient jniClient, IAudioTrack audioTrack, String text, long handle) {
        this.jniClient = jniClient;
        this.audioTrack = audioTrack;
        this.text = text;
        this.handle = handle;
        this.setPriority(Thread.MAX_PRIORITY);
        // Name of the debug PCM dump, built from the date, the text and the sample rate (22050
        // with default settings).
        pcmFileName = StringUtils.getDateStr() + ":online:" + text + ":sampleRate:" + TtsParams.getSampleRate() + ".pcm";
    }

    @Override
    public void run() {
        try {
            super.run();
            SdkLogMgr.d(LOG_TAG, "online tts thread run");
            // Clearing here drops any data and end mark left by a previous request, because the
            // buffer is shared.
            audioBuffer.clear();
            totalBytes = 0;
            playThread = new TtsPlayThread(audioTrack, audioBuffer);//在线模式传入缓存区audioBuffer
            playThread.startPlayTts();//启动播放线程

            this.applyOptions();//设置在线合成参数
            //合成
            int initRet = jniClient.nativeStart(this.handle, "audio/x-wav", "opus");
            // A failed start marks the buffer ended before returning, so the finally block does
            // not also stop the player, and -30001 is reported through TtsHandler.
            if (initRet != 0) { //初始化合成失败
                SdkLogMgr.d(LOG_TAG, "online tts start error");
                audioBuffer.setEnd(true);//数据结束
                TtsHandler.callBackError(-30001);
                return;
            }
            int putResult = jniClient.nativeTextPut(this.handle, this.text);//推送业务数据
            if (putResult != 0) { //推送数据错误
                SdkLogMgr.d(LOG_TAG, "online tts setText error");
                audioBuffer.setEnd(true);//数据结束
                TtsHandler.callBackError(-30001);
                return;
            }
            SdkLogMgr.d(LOG_TAG, "online tts put text end");
            while (playing) { //如果为Play状态
                //缓存区数据不足时，继续获取合成数据
                if (audioBuffer.getSize() < 18000) {
                    // One-element arrays that receive the length, status and error values written
                    // by the native call.
                    int[] lenInt = new int[]{0};
                    int[] statusInt = new int[]{0};
                    int[] errorInt = new int[]{0};

                    byte[] ttsBuff = jniClient.nativeGetResult(this.handle, lenInt, statusInt, errorInt);//得到在线合成数据
                    //合成出错
                    if (errorInt[0] != 0) {
                        SdkLogMgr.d(LOG_TAG, "tts nativeGetResult error:" + errorInt[0]);
                        audioBuffer.setEnd(true);//数据结束
                        TtsHandler.callBackError(-30001);
                        break;
                    }
                    //数据不为空，写入缓存区
                    if (ttsBuff != null && ttsBuff.length > 0) {
                        // totalBytes only feeds the log line and is reset at the start of each
                        // run.
                        totalBytes += ttsBuff.length;
                        SdkLogMgr.pro(LOG_TAG, "ttsBuffer.length:" + ttsBuff.length + ",audioLen:" + lenInt[0] + ",totalSize:" + totalBytes);
                        audioBuffer.addBuffer(ttsBuff, ttsBuff.length);//PCM数据加入到缓存区
                        PcmUtils.savePcm(pcmFileName, ttsBuff, ttsBuff.length, TtsParams.isDebugEnabled());
                    }
                    //数据合成结束
                    if (statusInt[0] == 2) {
                        SdkLogMgr.d(LOG_TAG, "synthesisStatus 2");
                        audioBuffer.setEnd(true);//数据结束
                        break;
                    }
                } else { //缓存区数据充足，等待输出
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            SdkLogMgr.d(LOG_TAG, "tts thread stop");
        } catch (Exception e) {
            SdkLogMgr.d(LOG_TAG, "tts exception");
            TtsHandler.callBackError(-30001);
            e.printStackTrace();
        } finally {
            // A player started after stopPlayback looked for it, or left by an exception, gets no
            // end mark, so it is stopped here.
            if (playThread != null && !audioBuffer.isEnd()) {
                playThread.stopPlayTts();
            }
            try {
                PcmUtils.closePcm(pcmFileName, TtsParams.isDebugEnabled());
                // The PCM dump is closed and the native session stopped on every exit path,
                // including early returns; playing is cleared last, so stopPlayback does not join
                // a thread that has finished.
                jniClient.nativeStop(this.handle);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                playing = false;
            }
        }
    }

    /**
     * 停止播放TTS
     */
    public void stopPlayback() {
        SdkLogMgr.d(LOG_TAG, "stopPlayTts:" + playing);
        // The player is stopped before the join, so playback halts even while run is blocked in a
        // native call.
        if (playThread != null) {
            playThread.stopPlayTts();//停止播放线程
            playThread = null;
        }
        // Clearing playing makes the loop exit at its next check, and join blocks the caller until
        // run has finished its cleanup.
        if (playing) {
            playing = false;//设置状态为isStop
            try {
                this.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 启动在线TTS播放
     */
    public boolean startPlayback() {
        // A return of zero from openAudioOut means success; playing is set before start so that
        // the loop in run begins in the playing state.
        if (audioTrack.openAudioOut() == 0) {//打开音频驱动
            SdkLogMgr.d("startPlayTts openAudioOut success");
            playing = true;//设置状态为start
            TtsHandler.callBackEvent(2202);
            start();//启动线程
            return true;
        } else {
            SdkLogMgr.e("startPlayTts openAudioOut fail");
            TtsHandler.callBackError(-30000);
            return false;
        }
    }

    /**
     * Sets four native options from device, config and TtsParams values; each is skipped while the
     * handle is zero.
     */
    private void applyOptions() {
        this.setOption(22, SdkConfig.getDeviceUdid());
        this.setOption(2000, "1048576");
        this.setOption(104, TtsParams.toOnlineEngineParam());
        this.setOption(204, SdkConfig.getAppSecret());
    }

    private void setOption(int param, String value) {
        if (this.handle != 0L) {
            this.jniClient.nativeSetOption(this.handle, param, value);
        }
    }

}
