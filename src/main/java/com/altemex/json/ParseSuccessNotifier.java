package com.altemex.json;

/**
 * Carries a parse result to the main thread; its run() currently does nothing with it.
 */
final class ParseSuccessNotifier implements Runnable {

    final JsonParseTask task;
    final Object result;

    ParseSuccessNotifier(final JsonParseTask task, final Object result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
    }
}
