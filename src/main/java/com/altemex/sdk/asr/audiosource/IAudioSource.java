package com.altemex.sdk.asr.audiosource;

/**
 * 类描述：底层音频获取接口
 */
public interface IAudioSource {
    /**
     * 打开音源
     *
     * @return
     */
    int openAudioIn();

    /**
     * 读取音频数据
     *
     * @param data
     * @param size
     * @return
     */
    int readData(byte[] data, int size);

    /**
     * 关闭音源
     */
    void closeAudioIn();

    /**
     * 麦克风阵列是否唤醒
     *
     * @param isWakeUp
     */
    void set4MicWakeUpStatus(boolean isWakeUp);

    /**
     * 设置语音时长
     *
     * @param utteranceTimeLength
     * @return
     */
    int set4MicUtteranceTimeLen(int utteranceTimeLength);

    /**
     * 设置延迟时间
     *
     * @param delayTime
     * @return
     */
    int set4MicDelayTime(int delayTime);

    /**
     * 获取版本号
     *
     * @return
     */
    String get4MicBoardVersion();

    /**
     * 设置debug模式
     *
     * @param debug
     * @return
     */
    int set4MicDebugMode(int debug);

    /**
     * 关闭算法
     *
     * @param close
     * @return
     */
    int close4MicAlgorithm(int close);

    /**
     * 获取doa方位角的计算结果
     *
     * @return
     */
    int get4MicDoaResult();

    /**
     * 获取数据获取计数
     *
     * @return
     */
    int getUniAudioRecorderCount();

    /**
     * 计算DOA结果并存储结果值
     */
    void calc4MicDoaResult();

    /**
     * 判断是否需要DOA
     *
     * @return
     */
    boolean isNeedDoa();

    /**
     *  设置双唤醒
     */
    int set4MicDualWakeup(int status);

    /**
     *  SSL 开关
     */
    int set4MicSSLON(int status);
}
