/*
 * Streams 16-bit mono PCM at the given sample rate through an Android AudioTrack. The track is
 * created lazily on the first openAudioOut, and closeAudioOut stops it but keeps it for the next
 * open.
 */
package com.altemex.sdk.tts.audiotrack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.altemex.sdk.tts.impl.IAudioTrack;
import com.altemex.sdk.utils.SdkLogMgr;

public class AndroidAudioTrack implements IAudioTrack {
    private static final String TAG = "AndroidAudioTrack";
    private AudioTrack audioTrack = null;
    /**
     * Static, so every instance shares it and each first open overwrites it.
     */
    private static int bufferSizeInBytes = 0;
    private int sampleRate;
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    private static final int CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int MODE = AudioTrack.MODE_STREAM;

    public AndroidAudioTrack(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public int openAudioOut() {
        SdkLogMgr.d(TAG, "openAudioOut");
        if (audioTrack == null) {
            // The smallest buffer the platform reports for this rate and format is used as the
            // track's buffer.
            bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_OUT, ENCODING);
            audioTrack = new AudioTrack(STREAM_TYPE, sampleRate, CHANNEL_OUT, ENCODING, bufferSizeInBytes, MODE);
        }
        if (audioTrack.getState() == android.media.AudioRecord.STATE_INITIALIZED) {
            // A track that was stopped by closeAudioOut is reused here and simply played again.
            audioTrack.play();
            return 0;
        }
        return -1;
    }

    @Override
    public int writeData(byte[] audioBuffer, int size) {
        // With no track, the full size is returned as if everything had been written.
        int result = size;
        if (audioTrack != null) {
            result = audioTrack.write(audioBuffer, 0, size);
        }
        return result;
    }

    @Override
    public void closeAudioOut() {
        SdkLogMgr.d(TAG, "closeAudioOut");
        if (audioTrack != null && audioTrack.getState() == android.media.AudioRecord.STATE_INITIALIZED) {
            audioTrack.stop();
        }
    }

    @Override
    public int getSimpleRate() {
        return sampleRate;
    }
}
