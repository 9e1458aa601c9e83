/*
 * Keeps one process-wide pool of equally sized byte arrays: getInstance returns it, getBuf hands
 * out a cached array or allocates a new one, and returnBuf stores arrays for reuse.
 */
package com.altemex.sdk.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * byte[]对象池，用于复用内存，减轻GC压力。
 */
public class ByteArrayPool {

    private static ByteArrayPool byteArrayPool;

    private static final int MAX_SIZE = 1280;

    private List<byte[]> bufferPool = new ArrayList<>(64);

    private int bufferSize;


    private ByteArrayPool(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public static ByteArrayPool getInstance(int bufferSize) {

        // Asking for a different size replaces the shared pool with a new empty one, so arrays
        // cached for the old size are dropped and returning them is rejected by the length check.
        if (null == byteArrayPool || byteArrayPool.getBufferSize() != bufferSize) {
            synchronized (ByteArrayPool.class) {
                if (null == byteArrayPool || byteArrayPool.getBufferSize() != bufferSize) {
                    byteArrayPool = new ByteArrayPool(bufferSize);
                }
            }
        }
        return byteArrayPool;
    }

    public int getBufferSize() {
        return bufferSize;
    }


    public synchronized byte[] getBuf() {
        if (bufferPool.size() > 0) {
            return bufferPool.remove(0);
        } else {
            return new byte[bufferSize];
        }
    }

    public synchronized void returnBuf(byte[] buf) {
        if (null == buf || buf.length != bufferSize)
            return;
        // At most 1280 arrays are cached; any beyond that are not stored.
        if (bufferPool.size() < MAX_SIZE) {
            bufferPool.add(buf);
        }
    }
}
