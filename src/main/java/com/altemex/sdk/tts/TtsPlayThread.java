/*
 * Drains PCM from a DynamicByteBuffer that another thread fills and writes it to an IAudioTrack on
 * a max-priority thread. startPlayTts sets the running flag, then starts the thread, and
 * stopPlayTts clears the flag and joins. Full chunks are written as soon as they can be taken.
 * Once the buffer is marked ended and no full chunk is left, the leftover tail is written, event
 * 2201 is posted through TtsHandler and the loop exits. The audio output is closed in finally on
 * every exit path.
 */
package com.altemex.sdk.tts;

import com.altemex.sdk.asr.audiosource.DynamicByteBuffer;
import com.altemex.sdk.tts.handler.TtsHandler;
import com.altemex.sdk.tts.impl.IAudioTrack;
import com.altemex.sdk.tts.param.TtsParams;
import com.altemex.sdk.utils.SdkLogMgr;

public final class TtsPlayThread extends Thread {
    private static final String LOG_TAG = "TtsPlayThread";
    private DynamicByteBuffer byteBuffer;
    private IAudioTrack audioTrack;
    private volatile boolean running = false;
    /**
     * Every read asks for exactly one full chunk of this size, and a shorter tail only arrives
     * through getLastBuffer.
     */
    private byte[] buffer = new byte[TtsParams.getAudioChunkSize()];
    private int totalBytes = 0;

    public TtsPlayThread(IAudioTrack audioTrack, DynamicByteBuffer byteBuffer) {
        this.audioTrack = audioTrack;
        this.byteBuffer = byteBuffer;
        setPriority(MAX_PRIORITY);
    }

    @Override
    public final void run() {
        try {
            super.run();
            totalBytes = 0;
            while (running) {
                // When no full chunk is returned, the end flag decides between writing the tail
                // and polling again after 10 ms.
                if (byteBuffer.getBuffer(buffer, buffer.length)) {
                    SdkLogMgr.pro(LOG_TAG, "tts writeData");
                    audioTrack.writeData(buffer, buffer.length);
                    // Counts the requested length, not what writeData reports, and is used only
                    // for the end log.
                    totalBytes += buffer.length;
                } else {
                    if (byteBuffer.isEnd()) {
                        byte[] remainBuffer = byteBuffer.getLastBuffer();
                        if (remainBuffer != null && remainBuffer.length > 0) {
                            audioTrack.writeData(remainBuffer, remainBuffer.length);
                            totalBytes += remainBuffer.length;
                        }
                        // Posted before finally closes the output, so the listener may receive
                        // 2201 while the track is still being stopped.
                        TtsHandler.callBackEvent(2201);
                        SdkLogMgr.d(LOG_TAG, "tts end:" + totalBytes);
                        break;
                    } else {
                        SdkLogMgr.d(LOG_TAG, "tts wait");
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TtsHandler.callBackError(-30001);
        } finally {
            audioTrack.closeAudioOut();
            running = false;
        }
    }

    public final void stopPlayTts() {
        SdkLogMgr.d(LOG_TAG, "stopPlayTts:" + running);
        if (running) {
            running = false;
            try {
                join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void startPlayTts() {
        SdkLogMgr.d(LOG_TAG, "startPlayTts");
        // The flag must be true before start(), or run would see false and leave the loop at once.
        running = true;
        start();
    }
}
