/*
 * Fixed-capacity byte window that keeps the newest bytes. When an add does not fit, the oldest
 * bytes are discarded by shifting the rest left. The read position start is moved back by the same
 * amount, so it keeps pointing at the same data. Positions are offsets into storage. setStart
 * places the reader, getBuffer reads forward from it, and memSet and copyBuffer work on offsets
 * below tail.
 */
package com.altemex.sdk.asr.audiosource;

import com.altemex.sdk.utils.SdkLogMgr;

import java.util.Arrays;

/**
 * 类描述：动态缓冲区v2
 */
public class DynamicByteStack {
    private static final String TAG = "DynamicByteStack";
    private final int size;
    private byte[] storage;
    private volatile int tail = 0;
    /**
     * Not volatile, unlike tail, so it is read and written only inside the synchronized methods
     * except getStart.
     */
    private int start = 0;
    private boolean debug = false;

    public DynamicByteStack(int size, boolean debug) {
        this.size = size;
        storage = new byte[size];
        this.debug = debug;
    }

    /**
     * 设置开始标记的指针
     *
     * @param start 起始指针关联绝对值
     */
    public synchronized void setStart(int start) {
        this.start = start;
    }

    /**
     * 缓冲区添加数据
     *
     * @param data
     * @param length
     */
    public synchronized boolean addBuffer(byte[] data, int length) {
        if (debug) {
            SdkLogMgr.pro(TAG, "addBuffer tail:" + tail + ",length:" + length);
        }
        // A chunk larger than the whole capacity is rejected and nothing is changed.
        if (size < length) {
            return false;
        }
        // Example: size 100, tail 90, length 30 gives needLen 20. Bytes 20..89 move to 0..69, the
        // new data fills 70..99, and start drops by 20. start can go below 0 if the discarded
        // bytes had not been read yet.
        if (size - tail < length) {
            int needLen = length - (size - tail);
            tail -= needLen;
            System.arraycopy(storage, needLen, storage, 0, tail);
            start -= needLen;
        }
        System.arraycopy(data, 0, storage, tail, length);
        tail += length;
        return true;
    }

    /**
     * 设置数据值
     *
     * @param data  数值
     * @param from  设置起点
     * @param count 设置个数
     */
    public synchronized void memSet(byte data, int from, int count) {
        if (debug) {
            SdkLogMgr.pro(TAG, "memSet:" + data + ",start:" + from + ",length:" + count);
        }
        if (from < 0) {
            return;
        }
        // An offset at or past tail sets nothing.
        int len = Math.max(0, Math.min(count, tail - from));
        Arrays.fill(storage, from, from + len, data);
    }

    /**
     * 复制一部分数据
     *
     * @param from
     * @param count
     * @return
     */
    public synchronized byte[] copyBuffer(int from, int count) {
        SdkLogMgr.d(TAG, "copyBuffer start:" + from + ",length:" + count);
        // A negative offset is clamped to 0 here, while memSet ignores a negative offset entirely.
        if (from < 0) {
            from = 0;
        }
        // An offset at or past tail gives an empty copy.
        int len = Math.max(0, Math.min(count, tail - from));
        byte[] ret = new byte[len];
        System.arraycopy(storage, from, ret, 0, len);
        return ret;
    }

    /**
     * 从缓冲区取出数据
     *
     * @param data
     * @param size
     * @return
     */
    public synchronized int getBuffer(byte[] data, int size) {
        if (debug) {
            SdkLogMgr.pro(TAG, "getBuffer tail:" + tail + ",start:" + start);
        }
        // A start pushed below 0 means the unread bytes it pointed at were discarded. Reads return
        // 0 until setStart moves it back.
        if (start < 0) {
            return 0;
        }
        if (tail <= start) {
            return 0;
        }
        // Copies up to size bytes, or fewer if less lies between start and tail, and advances
        // start by the amount copied.
        int result = Math.min(size, tail - start);
        System.arraycopy(storage, start, data, 0, result);
        start += result;
        return result;
    }

    /**
     * 清空缓冲区
     */
    public synchronized void clear() {
        // Only tail is reset. start keeps its value, so getSize returns -start until setStart is
        // called.
        tail = 0;
    }

    /**
     * 获取尾部标签
     *
     * @return
     */
    public int getTail() {
        return tail;
    }

    /**
     * 获取当前有效长度
     *
     * @return
     */
    public synchronized int getSize() {
        return tail - start;
    }

    public int getStart() {
        return start;
    }
}
