/*
 * Reads audio from a native microphone-array HAL through Uni4micHalJNI. The constructor
 * initialises the HAL, and open, read, close and wake status act only when that succeeded. In
 * single-channel mode reads pass straight through. Otherwise each read fetches twice the requested
 * bytes of two-channel interleaved 16-bit audio and copies out the channel chosen by
 * useAudioChannel. While the HAL's recorder count is positive, reads return -9. The remaining 4Mic
 * calls forward to the HAL without checking init, and the DOA value is cached by calc4MicDoaResult
 * and returned by get4MicDoaResult.
 */
package com.altemex.sdk.asr.audiosource;

import android.util.Base64;

import com.altemex.jni.Uni4micHalJNI;
import com.altemex.sdk.utils.SdkLogMgr;

/**
 * 类描述：麦克风阵列录音形式
 */
public class JniAudioSource implements IAudioSource {
    private static final String TAG = "JniAudioSource";
    private Uni4micHalJNI uni4micHalJNI;
    /**
     * Stays -1 until openAudioIn gets a handle from the HAL. Read and close pass this value to the
     * HAL.
     */
    private long fourMicHandle = -1;
    /**
     * Set only when initHal succeeds, so the methods below that check it do not call into native
     * code after it failed.
     */
    private boolean init = false;
    private byte[] audioBuffer;
    /**
     * Never changed in this class, so isNeedDoa always returns true.
     */
    private boolean isNeedDoa = true;
    private volatile boolean audioOpened = false;
    /**
     * 0 selects the first sample of each frame (bytes 0-1). Any other value selects the second
     * sample (bytes 2-3).
     */
    private int useAudioChannel = 0;
    private boolean isSingleChannel = false;
    protected int doaResult = 0;

    public JniAudioSource(boolean isSingleChannel) {
        uni4micHalJNI = new Uni4micHalJNI();
        // The auth code is the Base64 of a fixed prefix plus the current time in milliseconds,
        // with no line wrapping.
        String authCode = Base64.encodeToString(("Altemex:" + System.currentTimeMillis()).getBytes(), Base64.NO_WRAP);
        this.isSingleChannel = isSingleChannel;
        int status = uni4micHalJNI.initHal(1, authCode);
        SdkLogMgr.d(TAG, "initCode:" + status);
        SdkLogMgr.d(TAG, "4mic HAL Version:" + uni4micHalJNI.get4MicJniVersion());
        if (status == 0) {
            init = true;
            uni4micHalJNI.close4MicAlgorithm(0);
        }
    }

    public int getUseAudioChannel() {
        return useAudioChannel;
    }

    public void setUseAudioChannel(int useAudioChannel) {
        this.useAudioChannel = useAudioChannel;
    }

    @Override
    public int openAudioIn() {
        SdkLogMgr.d(TAG, "openAudioIn isInit:" + init + ",audioOpened:" + audioOpened);
        if (init) {
            if (audioOpened) {
                return 0;
            }
            try {
                // audioOpened is set once the recorder starts, so a repeated open returns 0 above
                // instead of opening a second native recorder.
                fourMicHandle = uni4micHalJNI.openAudioIn(2);
                SdkLogMgr.d(TAG, "openAudioIn fourMicHandle:" + fourMicHandle);
                int status = uni4micHalJNI.startRecorder(fourMicHandle);
                SdkLogMgr.d(TAG, "openAudioIn status:" + status);
                // The flag is set only when startRecorder returns 0. The native status is returned
                // unchanged, so nonzero errors reach the caller.
                audioOpened = status == 0;
                return status;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int readData(byte[] data, int size) {
        if (init) {
            // The count is read before the data. When it is positive, the block read below is
            // thrown away and -9 is returned.
            int count = getUniAudioRecorderCount();
            if (isSingleChannel) {
                int read = uni4micHalJNI.readData(fourMicHandle, data, size);
                SdkLogMgr.pro(TAG, "getUniAudioRecorderCount:" + count + ",read:" + read);
                if (count > 0) {
                    return -9;
                }
                return read;
            }
            // Scratch space for both channels, twice the requested size, for example 640 gives
            // 1280. It only grows.
            if (audioBuffer == null || audioBuffer.length < size << 1) {
                audioBuffer = new byte[size << 1];
            }
            int read = uni4micHalJNI.readData(fourMicHandle, audioBuffer, size << 1);
            SdkLogMgr.pro(TAG, "getUniAudioRecorderCount:" + count + ",read:" + read);
            if (count > 0) {
                return -9;
            }
            // Only whole 4-byte frames (two 16-bit samples) are split. A non-positive read, or one
            // that is not a multiple of 4, falls through to -1.
            if (read > 0 && read % 4 == 0)
            {
                // 从双声道交错数据中取出一个声道
                if (getUseAudioChannel() == 0)
                {
                    for (int i = 0; i < read / 4; i++) {
                        data[2 * i] = audioBuffer[4 * i];
                        data[2 * i + 1] = audioBuffer[4 * i + 1];
                    }
                }
                else
                {
                    for (int i = 0; i < read / 4; i++) {
                        data[2 * i] = audioBuffer[4 * i + 2];
                        data[2 * i + 1] = audioBuffer[4 * i + 3];
                    }
                }
                // One channel is half the interleaved bytes. For example, read 1280 gives 320
                // frames, so 640 bytes are copied and 640 is returned.
                return read / 2;
            }
        }
        return -1;
    }

    @Override
    public void closeAudioIn() {
        SdkLogMgr.d(TAG, "closeAudioIn:" + init);
        if (init) {
            // Runs whenever init is true, even if no recorder was opened. The handle is left
            // unchanged.
            int status = uni4micHalJNI.stopRecorder(fourMicHandle);
            SdkLogMgr.d(TAG, "uni4micHalJNI stop:" + status);
            status = uni4micHalJNI.closeAudioIn(fourMicHandle);
            SdkLogMgr.d(TAG, "uni4micHalJNI close:" + status);
            audioOpened = false;
        }
    }

    @Override
    public void set4MicWakeUpStatus(boolean isWakeUp) {
        SdkLogMgr.d(TAG, "setIsWakeUp:" + init);
        if (init) {
            if (isWakeUp) {
                // The HAL flag is inverted: true sends 0 and false sends 1.
                uni4micHalJNI.set4MicWakeUpStatus(0);
            } else {
                uni4micHalJNI.set4MicWakeUpStatus(1);
            }
        }
    }

    /**
     * This and the following HAL calls forward without checking init, unlike the methods above.
     */
    @Override
    public int set4MicUtteranceTimeLen(int utteranceTimeLength) {
        return uni4micHalJNI.set4MicUtteranceTimeLen(utteranceTimeLength);
    }

    @Override
    public int set4MicDelayTime(int delayTime) {
        return uni4micHalJNI.set4MicDelayTime(delayTime);
    }

    @Override
    public String get4MicBoardVersion() {
        return uni4micHalJNI.get4MicBoardVersion();
    }

    @Override
    public int set4MicDebugMode(int debug) {
        return uni4micHalJNI.set4MicDebugMode(debug);
    }

    @Override
    public int close4MicAlgorithm(int close) {
        return uni4micHalJNI.close4MicAlgorithm(close);
    }

    @Override
    public int get4MicDoaResult() {
        return doaResult;
    }

    @Override
    public int getUniAudioRecorderCount() {
        return uni4micHalJNI.get4MicRecordercount();
    }

    @Override
    public void calc4MicDoaResult() {
        // Stores the HAL's current DOA value. get4MicDoaResult returns this cached value, which is
        // 0 until the first call.
        doaResult = uni4micHalJNI.get4MicDoaResult();
    }

    @Override
    public boolean isNeedDoa() {
        return isNeedDoa;
    }

    @Override
    public int set4MicSSLON(int status) {
        SdkLogMgr.d(TAG, "set4MicSSLON:" + status);
        return uni4micHalJNI.set4MicSSLON(status);
    }

    @Override
    public int set4MicDualWakeup(int status) {
        SdkLogMgr.d(TAG, "set4MicDualWakeup:" + status);
        return uni4micHalJNI.set4MicDualWakeup(status);
    }
}
