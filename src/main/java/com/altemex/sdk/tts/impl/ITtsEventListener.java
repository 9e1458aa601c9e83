/*
 * Callback contract that receives integer event codes and error return codes.
 */
package com.altemex.sdk.tts.impl;

public interface ITtsEventListener {
    void onEvent(int eventCode);

    void onError(int retCode);
}
