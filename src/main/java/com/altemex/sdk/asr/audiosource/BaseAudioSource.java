/*
 * Gives default answers for the microphone-array methods of IAudioSource, so plain sources need
 * only open, read, close and set4MicDualWakeup. Setters return 0, the board version is empty, DOA
 * is reported as not needed, and the recorder count is always 1.
 */
package com.altemex.sdk.asr.audiosource;

/**
 * 类描述：默认基础实现类
 */
public abstract class BaseAudioSource implements IAudioSource {
    protected static final String TAG = "AltemexRecord";

    /**
     * Nothing here changes this value, and calc4MicDoaResult does nothing. get4MicDoaResult
     * therefore returns 0 unless a subclass assigns it.
     */
    protected int doaResult = 0;

    @Override
    public void set4MicWakeUpStatus(boolean isWakeUp) {

    }

    @Override
    public int set4MicUtteranceTimeLen(int utteranceTimeLength) {
        return 0;
    }

    @Override
    public int set4MicDelayTime(int delayTime) {
        return 0;
    }

    @Override
    public String get4MicBoardVersion() {
        return "";
    }

    @Override
    public int set4MicDebugMode(int debug) {
        return 0;
    }

    @Override
    public int close4MicAlgorithm(int close) {
        return 0;
    }

    @Override
    public int get4MicDoaResult() {
        return doaResult;
    }

    @Override
    public int getUniAudioRecorderCount() {
        return 1;
    }

    @Override
    public void calc4MicDoaResult() {

    }

    @Override
    public boolean isNeedDoa() {
        return false;
    }

    @Override
    public int set4MicSSLON(int status) {
        return 0;
    }
}
