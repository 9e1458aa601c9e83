/*
 * Records 16 kHz 16-bit PCM from the device's default microphone through Android AudioRecord,
 * using the channel configuration given to the constructor. openAudioIn builds the recorder the
 * first time, starts it, and returns 0 right away while already open. readData reads directly from
 * AudioRecord, so it must be called only after an open that returned 0. closeAudioIn stops and
 * releases the recorder and drops it, so the next open builds a new one.
 */
package com.altemex.sdk.asr.audiosource;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.altemex.sdk.utils.SdkLogMgr;

/**
 * 类描述：普通单声道麦克风录音形式
 */
public class AndroidRecordAudioSource extends BaseAudioSource {
    private static final int SAMPLE_RATE = 16000;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private AudioRecord audioRecord;
    private int bufferSizeInBytes;
    /**
     * True from a successful startRecording until closeAudioIn. It makes a repeated open a no-op.
     */
    private volatile boolean audioOpened = false;

    public AndroidRecordAudioSource(int channel) {
        this.channel = channel;
    }

    @Override
    public int openAudioIn() {
        SdkLogMgr.d(TAG, "openAudioIn:" + audioOpened);
        if (audioOpened) {
            return 0;
        }
        try {
            if (audioRecord == null)
            {
                // This is the platform's minimum buffer for this rate, channel and encoding. If it
                // is not a valid size, constructing AudioRecord throws, and the catch below
                // returns -1.
                bufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, channel, ENCODING);
                SdkLogMgr.d(TAG, "bufferSizeInBytes:" + bufferSizeInBytes);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, channel, ENCODING, bufferSizeInBytes);
            }
            // If construction left the recorder uninitialised, it is released and dropped, and -1 is
            // returned; a later open builds a fresh recorder.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
                audioOpened = true;
                return 0;
            }
            audioRecord.release();
            audioRecord = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int readData(byte[] data, int size) {
        // Returns the number of bytes read, which can be less than size, or AudioRecord's negative
        // error code.
        return audioRecord.read(data, 0, size);
    }

    @Override
    public void closeAudioIn() {
        SdkLogMgr.d(TAG, "closeAudioIn");
        if (audioRecord != null)
        {
            // stop() is called only on an initialised recorder, because AudioRecord throws
            // IllegalStateException otherwise. Release and reset happen in either case.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
            audioOpened = false;
        }
    }

    @Override
    public int set4MicDualWakeup(int status) {
        return 0;
    }
}
