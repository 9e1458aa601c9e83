/*
 * Produces PCM for one utterance. startPlayTts opens audio, posts 2202, applies options and sets
 * the text, then starts the thread. run starts a TtsPlayThread consumer on the shared buffer and
 * copies engine samples into it until the engine returns nothing, then marks the buffer ended so
 * the consumer finishes on its own. It pauses while the buffer holds 180000 bytes or more.
 * stopPlayTts halts the consumer, then this thread, and finally cancels engine synthesis on every
 * exit.
 */
package com.altemex.sdk.tts.offline;

import cn.yunzhisheng.tts.offline.lib.YzsTts;

import com.altemex.sdk.asr.audiosource.DynamicByteBuffer;
import com.altemex.sdk.tts.TtsOptionApplier;
import com.altemex.sdk.tts.TtsPlayThread;
import com.altemex.sdk.tts.handler.TtsHandler;
import com.altemex.sdk.tts.impl.IAudioTrack;
import com.altemex.sdk.tts.param.TtsParams;
import com.altemex.sdk.utils.PcmUtils;
import com.altemex.sdk.utils.SdkLogMgr;
import com.altemex.sdk.utils.StringUtils;

public final class OfflineTtsThread extends Thread {
    private static final String LOG_TAG = "OfflineTtsThread";
    private volatile boolean running = false;
    private TtsPlayThread playThread;
    private byte[] sampleBuffer = new byte[TtsParams.getAudioChunkSize()];// 每次读取数据大小
    /**
     * Static and shared by every instance, so only one thread may use it at a time, which
     * AltemexOfflineTts ensures by joining the old thread before starting a new one.
     */
    private static DynamicByteBuffer sharedBuffer = new DynamicByteBuffer(320000, false);
    private IAudioTrack audioTrack;
    private int totalBytes = 0;
    private String text;
    private long handle;
    private YzsTts ttsEngine;
    private String pcmFileName;

    public OfflineTtsThread(YzsTts ttsEngine, IAudioTrack audioTrack, String text, long handle) {
        this.ttsEngine = ttsEngine;
        this.audioTrack = audioTrack;
        this.text = text;
        this.handle = handle;
        setPriority(MAX_PRIORITY);
        // Name of the debug PCM dump, built from the date, the text and the sample rate.
        pcmFileName = StringUtils.getDateStr() + ":" + "offline" + ":" + text + ":sampleRate:" + TtsParams.getSampleRate() + ".pcm";
    }

    @Override
    public final void run() {
        super.run();
        try {
            SdkLogMgr.d(LOG_TAG, "online tts thread run tts buffer time wait:" + PcmUtils.pcmLenToTime(sampleBuffer.length, TtsParams.getSampleRate()));
            // Clears data left over from an earlier utterance before the new player starts
            // reading.
            sharedBuffer.clear();
            totalBytes = 0;
            playThread = new TtsPlayThread(audioTrack, sharedBuffer);
            playThread.startPlayTts();
            while (running) {
                // Throttles production. For example, with 170000 bytes queued one more chunk is
                // fetched, while at 180000 the thread sleeps 50 ms and checks again.
                if (sharedBuffer.getSize() < 180000) {
                    int size = ttsEngine.receiveSamples(handle, sampleBuffer);
                    // A size of zero or less is treated as the end of synthesis.
                    if (size > 0) {
                        totalBytes += size;
                        SdkLogMgr.pro(LOG_TAG, "ttsBuffer.length:" + sampleBuffer.length + ",size:" + size + ",totalSize:" + totalBytes);
                        sharedBuffer.addBuffer(sampleBuffer, size);
                        // Writes to the dump only when debug is enabled.
                        PcmUtils.savePcm(pcmFileName, sampleBuffer, size, TtsParams.isDebugEnabled());
                    } else {
                        SdkLogMgr.d(LOG_TAG, "size == 0");
                        // Lets TtsPlayThread write the tail, post 2201 and exit without being
                        // stopped.
                        sharedBuffer.setEnd(true);
                        break;
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SdkLogMgr.d(LOG_TAG, "tts thread buffer enough wait");
                }
            }
        } catch (Exception e) {
            SdkLogMgr.d(LOG_TAG, "tts exception");
            TtsHandler.callBackError(-30001);
            e.printStackTrace();
        } finally {
            // A player started after stopPlayTts looked for it, or left by an exception, gets no
            // end mark, so it is stopped here.
            if (playThread != null && !sharedBuffer.isEnd()) {
                playThread.stopPlayTts();
            }
            running = false;
            if (TtsParams.isDebugEnabled()) {
                PcmUtils.closePcm(pcmFileName, TtsParams.isDebugEnabled());
            }
            SdkLogMgr.d(LOG_TAG, "offline tts cancel");
            // Runs on every exit path, including cancel and exceptions.
            ttsEngine.cancel(handle);
            SdkLogMgr.d(LOG_TAG, "offline tts cancel end");
        }
        SdkLogMgr.d(LOG_TAG, "tts thread stop");
    }

    public final void stopPlayTts() {
        SdkLogMgr.d(LOG_TAG, "stopPlayTts:" + running);
        // Stops the player first, so audio halts even while this thread is asleep waiting for
        // room.
        if (playThread != null) {
            playThread.stopPlayTts();
            playThread = null;
        }
        if (running) {
            running = false;
            try {
                join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean startPlayTts() {
        // Audio must open before anything else. On failure, error -30000 is posted and the thread
        // is never started.
        if (audioTrack.openAudioOut() == 0) {
            SdkLogMgr.d(LOG_TAG, "startPlayTts openAudioOut success");
            running = true;
            TtsHandler.callBackEvent(2202);
            // Options are applied to the handle before the text is set, and both happen before
            // start(), so they are in place before run fetches the first samples.
            TtsOptionApplier.init(ttsEngine, handle);
            ttsEngine.setText(handle, text);
            start();
            return true;
        } else {
            SdkLogMgr.e(LOG_TAG, "startPlayTts openAudioOut fail");
            TtsHandler.callBackError(-30000);
        }
        return false;
    }
}
