package com.altemex.edu.oraleval.sdk.sep15;

/**
 * An evaluation failure: where it happened, a code (HTTP status, or -1) and a message.
 */
public class SDKError {
    public enum Category {AUDIO, NETWORK, SERVER}

    public final Category category;
    /**
     * SERVER: HTTP code or -1; AUDIO: the negative read code or -1; NETWORK: always -1.
     */
    public final int errno;
    public final String message;

    public SDKError(Category category, int errno, String message) {
        this.category = category;
        this.errno = errno;
        this.message = message;
    }

    @Override
    public String toString() {
        return "SDKError{" + category + ", " + errno + ", " + message + "}";
    }
}
