/*
 * Linear byte queue filled by addBuffer at tail and drained by getBuffer at head. Both methods are
 * synchronized, so one thread can write while another reads. Consumed space is not reused as a
 * ring. Instead, after every add or get, once tail passes adjustThreshold of capacity, the unread
 * bytes are moved back to offset 0. The end flag is only stored and reported here.
 */
package com.altemex.sdk.asr.audiosource;

import com.altemex.sdk.utils.SdkLogMgr;

/**
 * 类描述：动态缓冲区，可以处理边写边读的情况，会进行循环特殊处理
 */
public class DynamicByteBuffer {
    private static final String TAG = "DynamicByteBuffer";
    private final int size;
    private byte[] storage;
    private volatile int tail = 0;
    private volatile int head = 0;
    /**
     * A fraction of capacity. With 640000 bytes and 0.7, compaction runs whenever tail is above
     * 448000.
     */
    private float adjustThreshold = 0.7f;
    private boolean debug = false;
    private boolean end = false;

    public DynamicByteBuffer(int size, float adjustThreshold, boolean debug) {
        this.size = size;
        storage = new byte[size];
        this.adjustThreshold = adjustThreshold;
        this.debug = debug;
    }

    public DynamicByteBuffer(int size, boolean debug) {
        this.size = size;
        storage = new byte[size];
        this.debug = debug;
    }

    /**
     * 表示音频流是否已经结束
     *
     * @return
     */
    public boolean isEnd() {
        return end;
    }

    /**
     * 表示音频流是否已经结束
     *
     * @param end
     */
    public void setEnd(boolean end) {
        this.end = end;
    }

    /**
     * 缓冲区添加数据
     *
     * @param data
     * @param length
     */
    public synchronized boolean addBuffer(byte[] data, int length) {
        boolean result = false;
        // Free space is measured only from tail to the end of storage, not counting consumed bytes
        // before head. A chunk that does not fit is dropped whole and false is returned.
        if (size - tail >= length) {
            result = true;
        }
        if (debug) {
            SdkLogMgr.pro(TAG, "addBuffer tail:" + tail + ",head:" + head);
        }
        if (result) {
            System.arraycopy(data, 0, storage, tail, length);
            tail += length;
        } else {
            SdkLogMgr.e(TAG, "addBuffer fail tail:" + tail + ",size:" + size);
        }
        // Runs even after a failed add, so compaction may make room for the next call.
        adjustBuffer();
        return result;
    }

    /**
     * 从缓冲区取出数据
     *
     * @param data
     * @param size
     * @return
     */
    public synchronized boolean getBuffer(byte[] data, int size) {
        boolean result = false;
        int length = tail - head;
        if (debug) {
            SdkLogMgr.pro(TAG, "getBuffer tail:" + tail + ",head:" + head);
        }
        // All or nothing: fewer queued bytes than requested copies nothing and returns false.
        if (length >= size) {
            result = true;
        }
        if (result) {
            System.arraycopy(storage, head, data, 0, size);
            head += size;
        }
        adjustBuffer();
        return result;
    }

    /**
     * 获取剩余的缓冲数据
     *
     * @return
     */
    public synchronized byte[] getLastBuffer() {
        int length = tail - head;
        if (debug) {
            SdkLogMgr.pro(TAG, "getLastBuffer tail:" + tail + ",head:" + head);
        }
        if (length > 0) {
            byte[] data = new byte[length];
            // The caller already holds the lock, and Java monitors are reentrant, so this nested
            // synchronized call does not block. It drains everything, so head reaches tail.
            getBuffer(data, length);
            return data;
        }
        return null;
    }

    /**
     * Callers hold the lock. Example with size 100 and threshold 0.7: head 60 and tail 80 move the
     * 20 unread bytes to 0..19, leaving head 0 and tail 20. While tail stays above the threshold,
     * this runs on every call.
     */
    private void adjustBuffer() {
        if (tail > size * adjustThreshold) {
            System.arraycopy(storage, head, storage, 0, tail - head);
            tail = tail - head;
            head = 0;
            if (debug) {
                SdkLogMgr.pro(TAG, "adjustBuffer tail:" + tail + ",head:" + head);
            }
        }
    }

    /**
     * 清空缓冲区
     */
    public synchronized void clear() {
        tail = 0;
        head = 0;
        end = false;
    }

    /**
     * 获取尾部标签
     *
     * @return
     */
    public int getTail() {
        // Reads the volatile field without taking the lock, so the value may change right after it
        // is returned.
        return tail;
    }

    /**
     * 获取头部标签
     *
     * @return
     */
    public int getHead() {
        return head;
    }

    /**
     * 获取当前有效长度
     *
     * @return
     */
    public synchronized int getSize() {
        return tail - head;
    }
}
