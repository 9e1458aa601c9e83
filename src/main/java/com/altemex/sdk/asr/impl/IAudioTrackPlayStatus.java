package com.altemex.sdk.asr.impl;

/**
 * Playback callbacks. Each carries netUrlTag so a listener can tell which source an event belongs
 * to.
 */
public interface IAudioTrackPlayStatus {
    /**
     * 播放开始
     */
    void playStart(String netUrlTag);

    /**
     * 播放时长
     *
     * @param total       总时长
     * @param current     当前时长
     * @param netUrlTag 地址
     */
    void playDuration(int total, int current, String netUrlTag);

    /**
     * 播放错误
     *
     * @param netUrlTag 地址
     */
    void playError(String netUrlTag);

    /**
     * 播放暂停
     *
     * @param netUrlTag 地址
     */
    void playPause(String netUrlTag);

    /**
     * 播放完毕
     *
     * @param netUrlTag 地址
     */
    void playEnd(String netUrlTag);
}
