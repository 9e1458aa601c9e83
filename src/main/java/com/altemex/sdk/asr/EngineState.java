package com.altemex.sdk.asr;

/**
 * State of AltemexAsrEngine; every state except NotInit counts as initialised.
 */
public enum EngineState {
    /**
     * The state before init; compare against it rather than listing the others.
     */
    NotInit,
    Idle,
    WakeUp,
    Asr
}
