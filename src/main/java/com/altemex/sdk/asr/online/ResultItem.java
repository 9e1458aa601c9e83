/*
 * Pairs a result status string with its parsed JSON, so handleResult can later add the type and
 * last flags before delivery.
 */
package com.altemex.sdk.asr.online;

import org.json.JSONObject;

public final class ResultItem {
    private String type;
    private JSONObject result;

    public ResultItem(String type, JSONObject result) {
        this.type = type;
        this.result = result;
    }

    public final String getType() {
        return this.type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public final JSONObject getResult() {
        return this.result;
    }

    private void setResult(JSONObject result) {
        this.result = result;
    }
}
