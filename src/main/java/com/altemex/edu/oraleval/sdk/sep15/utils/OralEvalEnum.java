package com.altemex.edu.oraleval.sdk.sep15.utils;

/**
 * Evaluation engine: OnlineUS (English, the default) or OnlineCH (Chinese; HttpConnection then
 * sends X-EngineType: oral.zh_CH).
 */
public enum OralEvalEnum {
    /**
     * OnlineUS is the value a new StartConfig starts with.
     */
    OnlineUS, OnlineCH
}
