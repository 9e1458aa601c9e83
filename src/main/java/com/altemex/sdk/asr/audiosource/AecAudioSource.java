/*
 * Wraps another audio source and passes its audio through the shared echo-cancellation processor
 * on a background thread, queuing the processed bytes for callers. openAudioIn opens the wrapped
 * source, stops any running worker, configures and resets the processor, clears the queue and then
 * starts a new worker. The worker reads blocks from the wrapped source, processes each one and
 * appends the output to a static DynamicByteBuffer. readData only takes from that queue, so
 * callers poll it. closeAudioIn joins the worker, which flushes the processor's remaining output,
 * before it closes the wrapped source.
 */
package com.altemex.sdk.asr.audiosource;

import com.altemex.jni.AEC;
import com.altemex.sdk.asr.param.AsrParams;
import com.altemex.sdk.utils.PcmUtils;
import com.altemex.sdk.utils.SdkLogMgr;

import java.util.Arrays;

/**
 * 类描述：回声消除算法
 */
public class AecAudioSource implements IAudioSource {
    private static final String BEFORE_AEC_PCM = "beforeAec.pcm";
    private static final String AFTER_AEC_PCM = "afterAec.pcm";
    private static final String TAG = "AecAudioSource";
    private IAudioSource audioSource;
    private AEC aec = AEC.getInstance();
    private byte[] audioBuffer;
    private AECThread aecThread;
    /**
     * Static, so every AecAudioSource shares one 640000-byte queue. It compacts once its tail
     * passes 0.7 of capacity (448000 bytes). A processed chunk that does not fit is dropped by
     * DynamicByteBuffer.addBuffer.
     */
    private static DynamicByteBuffer dynamicByteBuffer = new DynamicByteBuffer(640000, false);

    /**
     * Byte counts before and after processing. The worker thread writes them, startAec resets
     * them, and they are used only in log output.
     */
    private int sizeBefore = 0;
    private int sizeAfter = 0;

    public AecAudioSource(IAudioSource audioSource) {
        this.audioSource = audioSource;
    }

    private class AECThread extends Thread {
        /**
         * Volatile so the loop in run sees the false written by stopAec on another thread. The
         * flag is checked only between reads.
         */
        private volatile boolean isRun = false;

        public void startAec() {
            isRun = true;
            sizeAfter = 0;
            sizeBefore = 0;
            // A Thread can be started only once, so startAecThread builds a new AECThread for
            // every session.
            this.start();
        }

        /**
         * join() blocks until the current readData returns and the tail is flushed.
         */
        public void stopAec() {
            isRun = false;
            try {
                join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Null or empty processor output is skipped. Any other output is counted, optionally saved
         * to the after-processing dump, and queued.
         */
        private void addBuffer(byte[] data) {
            //写入数据
            if (data != null && data.length > 0) {
                sizeAfter += data.length;
                SdkLogMgr.pro("aec sizeAfter:" + sizeAfter + ",sizeBefore:" + sizeBefore);
                PcmUtils.savePcm(AFTER_AEC_PCM, data, data.length, AsrParams.isSaveRecord());
                dynamicByteBuffer.addBuffer(data, data.length);
            }
        }

        @Override
        public void run() {
            super.run();
            while (isRun) {
                // The wrapped source fills audioBuffer. Stopping waits for this call to return
                // before the loop can exit.
                int read = audioSource.readData(audioBuffer, audioBuffer.length);
                SdkLogMgr.pro("read size:" + read + ",audioBuffer:" + audioBuffer.length + ",record size:" + AsrParams.getRecordBufferSize());
                sizeBefore += read;
                if (read > 0) {
                    PcmUtils.savePcm(BEFORE_AEC_PCM, audioBuffer, read, AsrParams.isSaveRecord());
                    byte[] data;
                    // A full block is passed as is. A short read is trimmed to its valid bytes
                    // first, for example a 1280-byte buffer with read 640 passes a 640-byte copy.
                    if (read == audioBuffer.length) {
                        data = aec.process(audioBuffer, null);
                    } else {
                        data = aec.process(Arrays.copyOfRange(audioBuffer, 0, read), null);
                    }
                    addBuffer(data);
                }
            }
            // After the loop ends, any output the processor still holds is queued, so a stop does
            // not lose the tail of the session.
            byte[] data = aec.getlast();
            addBuffer(data);
        }
    }

    @Override
    public int set4MicDualWakeup(int status) {
        return 0;
    }


    @Override
    public int set4MicSSLON(int status) {
        return 0;
    }

    private void startAecThread() {
        // The block size is twice the configured record buffer size, for example 640 gives 1280
        // bytes. It is reallocated only when that setting changes.
        if (audioBuffer == null || audioBuffer.length != AsrParams.getRecordBufferSize() << 1) {
            audioBuffer = new byte[AsrParams.getRecordBufferSize() << 1];
        }
        SdkLogMgr.d(TAG, "audioBuffer size:" + audioBuffer.length);
        // Any earlier worker is joined first, so only one thread reads the wrapped source and
        // writes the shared queue.
        stopAecThread();
        aecThread = new AECThread();
        aecThread.setPriority(Thread.MAX_PRIORITY);
        aecThread.startAec();
    }

    private void stopAecThread() {
        if (aecThread != null) {
            aecThread.stopAec();
            aecThread = null;
        }
    }

    @Override
    public int openAudioIn() {
        int status = audioSource.openAudioIn();
        if (status == 0) {
            // A session still running is stopped first, so its thread neither uses the processor
            // during the reset nor adds audio after the clear.
            stopAecThread();
            aec.setOptionInt(0, 600);
            aec.setOptionInt(2, 1);
            aec.setOptionInt(3, AsrParams.getAecMicChannel());
            aec.reset(0.0F, 0.0F);
            PcmUtils.markData(BEFORE_AEC_PCM, 2, AsrParams.isSaveRecord());
            PcmUtils.markData(AFTER_AEC_PCM, 1, AsrParams.isSaveRecord());
            // Cleared before the new worker starts, so the reader does not get processed audio
            // left from an earlier session.
            dynamicByteBuffer.clear();
            startAecThread();
        }
        return status;
    }

    @Override
    public int readData(byte[] data, int size) {
        // All or nothing: size is returned only when at least size bytes are queued. Otherwise
        // nothing is copied and -9 is returned, so the caller retries later.
        if (dynamicByteBuffer.getBuffer(data, size)) {
            return size;
        }
        return -9;
    }

    @Override
    public void closeAudioIn() {
        // The worker is stopped first, so it no longer reads the wrapped source or writes the dump
        // files when they are closed below.
        stopAecThread();
        PcmUtils.closePcm(BEFORE_AEC_PCM, AsrParams.isSaveRecord());
        PcmUtils.closePcm(AFTER_AEC_PCM, AsrParams.isSaveRecord());
        audioSource.closeAudioIn();
    }

    @Override
    public void set4MicWakeUpStatus(boolean isWakeUp) {
        audioSource.set4MicWakeUpStatus(isWakeUp);
    }

    @Override
    public int set4MicUtteranceTimeLen(int utteranceTimeLength) {
        return audioSource.set4MicUtteranceTimeLen(utteranceTimeLength);
    }

    @Override
    public int set4MicDelayTime(int delayTime) {
        return audioSource.set4MicDelayTime(delayTime);
    }

    @Override
    public String get4MicBoardVersion() {
        return audioSource.get4MicBoardVersion();
    }

    @Override
    public int set4MicDebugMode(int debug) {
        return audioSource.set4MicDebugMode(debug);
    }

    @Override
    public int close4MicAlgorithm(int close) {
        return audioSource.close4MicAlgorithm(close);
    }

    @Override
    public int get4MicDoaResult() {
        return audioSource.get4MicDoaResult();
    }

    @Override
    public int getUniAudioRecorderCount() {
        return audioSource.getUniAudioRecorderCount();
    }

    @Override
    public void calc4MicDoaResult() {
        audioSource.calc4MicDoaResult();
    }

    @Override
    public boolean isNeedDoa() {
        return audioSource.isNeedDoa();
    }
}
