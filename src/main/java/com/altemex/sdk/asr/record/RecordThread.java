package com.altemex.sdk.asr.record;

import android.media.AudioFormat;

import com.altemex.sdk.asr.audiosource.AndroidRecordAudioSource;
import com.altemex.sdk.asr.audiosource.DynamicByteBuffer;
import com.altemex.sdk.asr.audiosource.IAudioSource;
import com.altemex.sdk.asr.handler.AsrHandler;
import com.altemex.sdk.asr.param.AsrParams;
import com.altemex.sdk.asr.vad.VadEngine;
import com.altemex.sdk.utils.PcmUtils;
import com.altemex.sdk.utils.SdkLogMgr;
import com.altemex.sdk.utils.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads 16 kHz 16-bit mono audio from the source and copies every read into each registered
 * buffer (online recognizer, offline engine). One instance records once: startRecord opens the
 * source and starts the loop, stopRecord ends it and closes the source.
 * <p>
 * With a VAD, each read is passed to VadEngine.processData, which returns 0 before speech, 1 in
 * speech and 2 once speech has ended (negative = error); a 2 posts event 3205 (VAD end), then the
 * VAD is reset for the next utterance.
 */
public class RecordThread extends Thread {
    private static final String TAG = "RecordThread";
    /**
     * 16 kHz 16-bit mono: 32 bytes per millisecond, so 320 bytes are 10 ms.
     */
    private static final int BYTES_PER_MS = 32;
    private static final int VAD_END = 2;
    private final IAudioSource audioSource;
    private final VadEngine vad;
    /**
     * Copy-on-write lets buffers be added or removed while the loop iterates; each read goes to
     * the list as it was at that moment.
     */
    private final List<DynamicByteBuffer> bufferList = new CopyOnWriteArrayList<>();
    /**
     * Volatile so stopRecord on another thread ends the loop at its next check.
     */
    private volatile boolean running = false;
    private String pcmFileName;

    public RecordThread(IAudioSource audioSource, VadEngine vad) {
        // A null source means the device microphone in mono.
        this.audioSource = audioSource != null ? audioSource
                : new AndroidRecordAudioSource(AudioFormat.CHANNEL_IN_MONO);
        this.vad = vad;
        setPriority(MAX_PRIORITY);
    }

    /** 打开录音设备并开始录音, 0 = 打开成功 */
    public boolean startRecord() {
        int status = audioSource.openAudioIn();
        SdkLogMgr.d(TAG, "openAudioIn:" + status);
        if (status != 0) {
            return false;
        }
        // One name per recording, so savePcm and closePcm work on the same file.
        pcmFileName = StringUtils.getDateStr() + "-record.pcm";
        if (vad != null) {
            vad.reset();
            // Tail (back) silence is option 0 and head (front) silence option 2, in ms.
            vad.setOption(0, (int) (AsrParams.getVadBackTime() * 1000));
            // Seconds to milliseconds, truncated: 0.5 s becomes 500, 0.0015 s becomes 1.
            vad.setOption(2, (int) (AsrParams.getVadFrontTime() * 1000));
        }
        // Set before start() so the loop does not exit on its first check.
        running = true;
        // A thread starts only once, so a second startRecord on this instance throws
        // IllegalThreadStateException.
        start();
        return true;
    }

    /** 结束录音, waits for the loop before the source is closed. */
    public void stopRecord() {
        SdkLogMgr.d(TAG, "stopRecord:" + running);
        running = false;
        // Joining itself would hang forever, so a stop from the recording thread skips the wait.
        if (isAlive() && Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After the join the loop no longer reads, so the source is closed under no reader, except
        // when stopped from the loop thread.
        audioSource.closeAudioIn();
        PcmUtils.closePcm(pcmFileName, AsrParams.isSaveRecord());
    }

    @Override
    public void run() {
        // Size is read once per recording; a change applies to the next one.
        byte[] buffer = new byte[AsrParams.getRecordBufferSize()];
        long startTime = System.nanoTime();
        long totalBytes = 0;
        while (running) {
            int read = audioSource.readData(buffer, buffer.length);
            // -10 is a normal end of audio, -9 is retried, and any other negative ends the loop as
            // an error.
            if (read == -10) {
                SdkLogMgr.d(TAG, "audio end");
                break;
            }
            if (read < 0 && read != -9) {
                SdkLogMgr.e(TAG, "readData error:" + read);
                break;
            }
            if (read <= 0) {
                // -9 or nothing read: try again shortly.
                sleepMs(10);
                continue;
            }
            // The same array is refilled by the next read, so a buffer that keeps data beyond
            // addBuffer needs its own copy.
            for (DynamicByteBuffer dynamicByteBuffer : bufferList) {
                dynamicByteBuffer.addBuffer(buffer, read);
            }
            PcmUtils.savePcm(pcmFileName, buffer, read, AsrParams.isSaveRecord());
            if (AsrParams.isCallBackVolume()) {
                AsrHandler.callBackResult(3212, String.valueOf(PcmUtils.calcVolume(buffer, read)));
            }
            if (vad != null && vad.processData(buffer, 0, read) == VAD_END) {
                SdkLogMgr.d(TAG, "local vad end");
                AsrHandler.callBackEvent(3205);
                // Reset after each end so the next utterance is detected from the start again.
                vad.reset();
            }
            // A source that returns at once (no real device) is held to real time.
            totalBytes += read;
            // E.g. 64,000 bytes (2,000 ms of audio) after 1,500 ms of wall time gives ahead = 500,
            // a 500 ms sleep.
            long ahead = totalBytes / BYTES_PER_MS - (System.nanoTime() - startTime) / 1000000L;
            if (ahead > 0) {
                sleepMs(ahead);
            }
        }
        SdkLogMgr.d(TAG, "record loop end");
    }

    private static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption only cuts this sleep short; the loop goes on while running is true.
            e.printStackTrace();
        }
    }

    public void addRecordBuffer(DynamicByteBuffer buffer) {
        // Null and already registered buffers are ignored, so no buffer gets the same read twice.
        if (buffer != null && !bufferList.contains(buffer)) {
            bufferList.add(buffer);
        }
    }

    public void removeRecordBuffer(DynamicByteBuffer buffer) {
        bufferList.remove(buffer);
    }

    /** 清除尚未处理的音频缓存: pending audio is dropped and no buffer is fed any more. */
    public void clearBufferList() {
        for (DynamicByteBuffer dynamicByteBuffer : bufferList) {
            dynamicByteBuffer.clear();
        }
        // Buffers added after this are fed again.
        bufferList.clear();
    }

    public void set4MicWakeUpStatus(boolean isWakeUp) {
        audioSource.set4MicWakeUpStatus(isWakeUp);
    }

    public int get4MicDoaResult() {
        return audioSource.get4MicDoaResult();
    }

    public boolean isNeedDoa() {
        return audioSource.isNeedDoa();
    }

    public int set4MicUtteranceTimeLen(int utteranceTimeLength) {
        return audioSource.set4MicUtteranceTimeLen(utteranceTimeLength);
    }

    public int set4MicDelayTime(int delayTime) {
        return audioSource.set4MicDelayTime(delayTime);
    }

    public void calc4MicDoaResult() {
        audioSource.calc4MicDoaResult();
    }

    public int set4MicDualWakeup(int status) {
        return audioSource.set4MicDualWakeup(status);
    }
}
