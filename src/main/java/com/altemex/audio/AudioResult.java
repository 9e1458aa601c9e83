package com.altemex.audio;

/**
 * Answer of the audio data-link request.
 */
public class AudioResult {
    /**
     * No constructor or setter fills these fields, so only reflective parsing such as Gson sets
     * them; otherwise they stay null.
     */
    private String returnCode;
    private String message;

    public String getReturnCode() {
        return returnCode;
    }

    public String getMessage() {
        return message;
    }
}
