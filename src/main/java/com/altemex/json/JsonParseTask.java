/*
 * Parses JSON text into the target class with the shared Gson instance on whichever thread runs
 * it. It then posts either the result or the exception to the main handler, so the callback's
 * onSuccess or onError runs there.
 */
package com.altemex.json;

final class JsonParseTask implements Runnable {

    final String jsonText;
    final Class targetClass;
    final JsonTool.ParseCallback callback;

    JsonParseTask(final String jsonText, final Class targetClass, final JsonTool.ParseCallback callback) {
        this.jsonText = jsonText;
        this.targetClass = targetClass;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            final Object parsed = JsonTool.GOOGLE_GSON.fromJson(jsonText, targetClass);

            JsonTool.mainHandler.post(new ParseSuccessNotifier(this, parsed));

        } catch (final Exception e) {
            e.printStackTrace();
            JsonTool.mainHandler.post(new ParseErrorNotifier(this, e));
        }
    }
}
