package com.altemex.sdk.tts.param;

/**
 * Chooses which engine produces audio.
 */
public enum AltemexTtsPlayMode {
    //仅播放在线合成音频
    ONLINE,
    //仅播放离线合成音频
    OFFLINE

}
