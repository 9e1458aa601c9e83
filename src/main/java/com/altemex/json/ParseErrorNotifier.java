package com.altemex.json;

/**
 * Carries a parse failure to the main thread; run() only builds the error text and discards it.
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
        error.toString();
    }
}
