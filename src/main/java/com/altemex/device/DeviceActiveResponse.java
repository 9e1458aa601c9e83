package com.altemex.device;

/**
 * Activation result: the token and how long it is valid, in seconds.
 */
public class DeviceActiveResponse {
    private String token;
    /**
     * Token lifetime in seconds; 0 if the answer never set it.
     */
    private long validTime;

    public String getToken() {
        return token;
    }

    public long getValidTime() {
        return validTime;
    }
}
