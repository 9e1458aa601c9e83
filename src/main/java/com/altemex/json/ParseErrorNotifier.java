package com.altemex.json;

/**
 * Carries a parse failure to the main thread and hands it to the task's callback.
 */
final class ParseErrorNotifier implements Runnable {

    final JsonParseTask task;
    final Exception error;

    ParseErrorNotifier(final JsonParseTask task, final Exception error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public final void run() {
        task.callback.onError(error);
    }
}
