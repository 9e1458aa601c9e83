package com.altemex.upload;

/**
 * Answer of the wake-up word upload.
 */
public class UploadWakeUpWordResponse {
    /**
     * Holds the answer's return code and message, both as text.
     */
    private String returnCode;
    private String message;
}
