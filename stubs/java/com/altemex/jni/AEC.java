/*
 * Stand-in for the native acoustic echo canceller (no native library). Rule: audio passes through
 * unchanged: process(mic, ref) returns a copy of the mic data, getlast() holds nothing back (empty).
 * Options and reset are stored and have no effect.
 */
package com.altemex.jni;

import java.util.HashMap;
import java.util.Map;

public class AEC {
    private static final AEC INSTANCE = new AEC();
    private final Map<Integer, Integer> options = new HashMap<>();

    public static AEC getInstance() {
        return INSTANCE;
    }

    public synchronized int setOptionInt(int id, int value) {
        options.put(id, value);
        return 0;
    }

    public int reset(float a, float b) {
        return 0;
    }

    public byte[] process(byte[] mic, byte[] ref) {
        return mic == null ? null : mic.clone();
    }

    public byte[] getlast() {
        return new byte[0];
    }
}
