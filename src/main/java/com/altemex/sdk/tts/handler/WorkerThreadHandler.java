package com.altemex.sdk.tts.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers TTS callbacks on the dedicated handler thread's looper.
 */
final class WorkerThreadHandler extends Handler {
    WorkerThreadHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Base implementation does nothing; the real work is the dispatch below.
        super.handleMessage(msg);
        TtsHandler.dispatchMessage(msg);
    }
}
