/*
 * Handler bound to the given looper that forwards every message to TtsHandler.dispatchMessage,
 * used when callbacks run on the main thread.
 */
package com.altemex.sdk.tts.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainThreadHandler extends Handler {
    MainThreadHandler(Looper mainLooper) {
        super(mainLooper);
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        TtsHandler.dispatchMessage(msg);
    }
}
