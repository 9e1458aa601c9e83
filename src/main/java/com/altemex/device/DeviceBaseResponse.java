package com.altemex.device;

/**
 * Envelope of device service answers: returnCode ("dc_0000" = success) and result.
 */
public class DeviceBaseResponse<T> {
    private String returnCode;
    /**
     * May be null; check returnCode for "dc_0000" before using it.
     */
    private T result;

    public String getReturnCode() {
        return returnCode;
    }

    public T getResult() {
        return result;
    }
}
