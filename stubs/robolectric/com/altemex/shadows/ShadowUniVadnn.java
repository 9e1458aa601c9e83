/*
 * Robolectric shadow standing in for the native VAD (libvadnn) behind com.altemex.jni.UniVadnn, whose
 * library can't be had. Energy-based: 16 kHz 16-bit mono audio is cut into 10 ms frames (160 samples);
 * a frame is speech when its mean square sample exceeds 100. uniVadProcess2 returns 0 before speech,
 * 1 in speech and 2 once speech has ended (back silence, option 0, default 400 ms of non-speech frames
 * after speech) or when no speech came within the front silence (option 2, default 5000 ms); it stays 2
 * until uniVadReset. An unknown handle gives -1. uniVadInit needs an existing model file or working
 * directory and returns 0 otherwise. List it in robolectric.properties (shadows=...).
 */
package com.altemex.shadows;

import com.altemex.jni.UniVadnn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Implements(value = UniVadnn.class, isInAndroidSdk = false)
public class ShadowUniVadnn {
    private static final int FRAME = 160;
    private static final Map<Long, Vad> VADS = new HashMap<>();
    private static long nextHandle = 1;

    private static final class Vad {
        int backMs = 400, frontMs = 5000, status, silentMs, samples;
        long energy;
    }

    /**
     * With this empty body, Robolectric skips UniVadnn's own static initializer.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long uniVadInit(String workdir, Object configValue) {
        if (workdir == null || !new File(workdir).exists()) return 0;
        VADS.put(nextHandle, new Vad());
        return nextHandle++;
    }

    @Implementation
    protected static int uniVadProcess(long handle, byte[] input, int frameSize) {
        return uniVadProcess2(handle, input, 0, Math.min(frameSize, input == null ? 0 : input.length));
    }

    @Implementation
    protected static synchronized int uniVadProcess2(long handle, byte[] input, int start, int len) {
        Vad v = VADS.get(handle);
        if (v == null || input == null || start < 0 || start + len > input.length) return -1;
        for (int i = start; i + 1 < start + len; i += 2) {
            int s = (short) ((input[i] & 0xff) | (input[i + 1] << 8));
            v.energy += (long) s * s;
            if (++v.samples < FRAME) continue;
            boolean speech = v.energy / FRAME > 100;
            v.samples = 0;
            v.energy = 0;
            if (v.status == 2) continue;
            v.silentMs = speech ? 0 : v.silentMs + 10;
            if (speech) v.status = 1;
            else if (v.silentMs >= (v.status == 1 ? v.backMs : v.frontMs)) v.status = 2;
        }
        return v.status;
    }

    @Implementation
    protected static synchronized int uniVadReset(long handle) {
        Vad v = VADS.get(handle);
        if (v == null) return -1;
        v.status = v.silentMs = v.samples = 0;
        v.energy = 0;
        return 0;
    }

    @Implementation
    protected static synchronized int uniVadSetOption(long handle, int optionID, String optionValue) {
        Vad v = VADS.get(handle);
        if (v == null || optionValue == null || !optionValue.trim().matches("\\d+")) return -1;
        int value = Integer.parseInt(optionValue.trim());
        if (optionID == 0) v.backMs = value;
        else if (optionID == 2) v.frontMs = value;
        return 0;
    }

    @Implementation
    protected static synchronized int uniVadFree(long handle) {
        return VADS.remove(handle) == null ? -1 : 0;
    }
}
