package com.altemex.sdk.tts.impl;

/**
 * Target that the play thread writes synthesized PCM to.
 */
public interface IAudioTrack {
    int openAudioOut();//打开音频输出

    int writeData(byte[] data, int len);//写入数据

    void closeAudioOut();//关闭音频输出

    int getSimpleRate();//获取采样率
}
