package com.altemex.json;

/**
 * Carries a parse result to the main thread and hands it to the task's callback.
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
        task.callback.onSuccess(result);
    }
}
