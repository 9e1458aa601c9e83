/*
 * Payload for device activation: the app key, device UDID and a timestamp in seconds are taken
 * once, when the object is built, together with the memo the caller passes in.
 */
package com.altemex.device;

import com.altemex.sdk.config.SdkConfig;

/**
 * Device activation request; the timestamp is in seconds.
 */
public class DeviceActiveRequest {
    private String appKey = SdkConfig.getAppKey();
    private String udid = SdkConfig.getDeviceUdid();
    /**
     * Integer division truncates, so 12,999 ms becomes 12 s.
     */
    private long timestamp = System.currentTimeMillis() / 1000;
    private String memo;

    public DeviceActiveRequest(String memo) {
        this.memo = memo;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUdid() {
        return udid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMemo() {
        return memo;
    }
}
