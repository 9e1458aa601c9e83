/*
 * Stand-in for the 4-mic array board's native HAL (a device that is not here). Rule: the board's
 * output is 2-channel 16-bit interleaved audio at 16 kHz: channel 0 is the phone's microphone
 * (android.media.AudioRecord, mono 16 kHz) passed through, channel 1 (the echo reference) is silence.
 * When no AudioRecord can be opened, channel 0 is silence too. Reads are paced to real time from
 * startRecorder(). initHal accepts any key; no other recorder is counted (get4MicRecordercount 0);
 * no direction is computed (get4MicDoaResult 0); the set4Mic... settings have no effect (0 = ok).
 */
package com.altemex.jni;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class Uni4micHalJNI {
    private static final int RATE = 16000;
    private AudioRecord record;
    private long handle, startMs, framesRead;

    public int initHal(int mode, String key) {
        return 0;
    }

    public String get4MicJniVersion() {
        return "4mic-hal-standin-1.0";
    }

    public String get4MicBoardVersion() {
        return "4mic-board-standin-1.0";
    }

    public int close4MicAlgorithm(int close) {
        return 0;
    }

    public synchronized long openAudioIn(int channels) {
        try {
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                record = null;
            }
        } catch (Exception e) {
            record = null;
        }
        handle = System.identityHashCode(this) | 1L;
        return handle;
    }

    public synchronized int startRecorder(long h) {
        if (h != handle) return -1;
        if (record != null) record.startRecording();
        startMs = System.nanoTime() / 1000000;
        framesRead = 0;
        return 0;
    }

    /** Fills data with whole 4-byte frames (mic, silence); returns the bytes written. */
    public int readData(long h, byte[] data, int size) {
        if (h != handle || h == 0) return -1;
        int frames = Math.min(size, data.length) / 4;
        byte[] mono = new byte[frames * 2];
        AudioRecord r = record;
        int got = r == null ? 0 : r.read(mono, 0, mono.length);
        for (int i = 0; i < frames; i++) {
            boolean has = 2 * i + 1 < got;
            data[4 * i] = has ? mono[2 * i] : 0;
            data[4 * i + 1] = has ? mono[2 * i + 1] : 0;
            data[4 * i + 2] = 0;
            data[4 * i + 3] = 0;
        }
        framesRead += frames;
        long wait = startMs + framesRead * 1000 / RATE - System.nanoTime() / 1000000;
        try {
            if (wait > 0) Thread.sleep(wait);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return frames * 4;
    }

    public synchronized int stopRecorder(long h) {
        if (record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
        return 0;
    }

    public synchronized int closeAudioIn(long h) {
        if (record != null) record.release();
        record = null;
        handle = 0;
        return 0;
    }

    public int set4MicWakeUpStatus(int status) {
        return 0;
    }

    public int set4MicUtteranceTimeLen(int len) {
        return 0;
    }

    public int set4MicDelayTime(int time) {
        return 0;
    }

    public int set4MicDebugMode(int debug) {
        return 0;
    }

    public int set4MicSSLON(int status) {
        return 0;
    }

    public int set4MicDualWakeup(int status) {
        return 0;
    }

    public int get4MicDoaResult() {
        return 0;
    }

    public int get4MicRecordercount() {
        return 0;
    }
}
