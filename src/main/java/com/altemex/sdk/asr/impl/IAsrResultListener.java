package com.altemex.sdk.asr.impl;

/**
 * 用户需要实现的接口，用户通过该接口得到语音识别结果
 */
public interface IAsrResultListener {

    /**
     * 回调识别结果文本
     *
     * @param eventType
     * @param result    识别结果文本
     */
    void onResult(int eventType, String result);

    /**
     * 错误回调：
     *
     * @param errorCode 错误码
     */
    void onError(int errorCode);

    /**
     * 事件回调：
     *
     * @param eventType
     */
    void onEvent(int eventType);

    /*** 会话ID回调 */
    void onSessionId(String sessionId);

}
