package com.altemex.sdk.asr.online;

import org.json.JSONObject;

/**
 * Pairs one recognition result with its status tag; the tag is written into the callback JSON as
 * "type".
 */
public final class ResultItem {
    private String text;
    private JSONObject result;

    public ResultItem(String text, JSONObject result) {
        this.text = text;
        this.result = result;
    }

    public final String getText() {
        return this.text;
    }

    private void setText(String text) {
        this.text = text;
    }

    public final JSONObject getResult() {
        return this.result;
    }

    private void setResult(JSONObject result) {
        this.result = result;
    }
}
