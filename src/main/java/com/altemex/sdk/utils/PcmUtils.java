/*
 * Writes raw PCM audio to files under PCM_PATH and computes durations and a loudness percentage
 * for 16-bit samples. savePcm, markData and closePcm all go through getOutputStream, which opens
 * one append-mode stream per relative path on first use and caches it until closePcm removes it.
 * Every write method does nothing when isSavePcm is false and prints I/O errors instead of
 * throwing them.
 */
package com.altemex.sdk.utils;

import android.os.Environment;

import com.altemex.sdk.asr.param.AsrParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * pcm 数据保存/音量统计
 */
public class PcmUtils {

    public static final String PCM_PATH = Environment.getExternalStorageDirectory() + File.separator
            + "altemex" + File.separator;
    private static HashMap<String, OutputStream> outputStreamMap = new HashMap<>();

    /**
     * Each mark unit that markData writes is this whole zeroed buffer, so num=5 appends 16000 zero
     * bytes.
     */
    private static byte[] markData = new byte[3200];

    static {
        Arrays.fill(markData, (byte) 0);
    }

    private PcmUtils() {
    }

    /**
     * 保存即时数据
     *
     * @param path       地址
     * @param pcm        数据
     * @param len        长度
     * @param isSavePcm  是否保存到文件
     */
    public static void savePcm(String path, byte[] pcm, int len, boolean isSavePcm) {
        if (!isSavePcm) {
            return;
        }
        try {
            getOutputStream(path).write(pcm, 0, len);
            getOutputStream(path).flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存标记数据
     *
     * @param path 地址
     * @param num  标记长度
     * @param isSavePcm 是否保存到文件
     */
    public static void markData(String path, int num, boolean isSavePcm) {
        if (!isSavePcm) {
            return;
        }
        try {
            for (int i = 0; i < num; i++) {
                getOutputStream(path).write(markData, 0, markData.length);
            }
            getOutputStream(path).flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭数据流
     *
     * @param path 地址
     * @param isSavePcm 是否保存到文件
     */
    public static void closePcm(String path, boolean isSavePcm) {
        if (!isSavePcm) {
            return;
        }
        try {
            getOutputStream(path).flush();
            getOutputStream(path).close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            outputStreamMap.remove(path);
        }
    }

    /**
     * 将pcm 数据长度转为 对应语音时长（单通道）
     *
     * @param pcmLen pcm 数据长度
     * @return 时长（毫秒）
     */
    public static int pcmLenToTime(long pcmLen, int sampleRate) {
        // Assumes 2 bytes per sample: at 16000 Hz the divisor is 32 bytes per millisecond, so
        // 32000 bytes give 1000 ms. sampleRate / 1000 is integer division, so 44100 counts as 44,
        // and any rate below 1000 makes the divisor 0 and throws ArithmeticException.
        return (int) (pcmLen / ((sampleRate / 1000) * 2));
    }

    /**
     * 将pcm 数据长度转为 对应语音时长
     *
     * @param pcmLen        pcm 数据长度
     * @param sampleRate    采样率
     * @param channelCount  声道数
     * @return 时长（毫秒）
     */
    public static int pcmLenToTime(long pcmLen, int sampleRate, int channelCount) {
        return (int) (pcmLen / ((sampleRate / 1000) * 2) / channelCount);
    }

    /**
     * 将语音时长转为 对应pcm 数据长度
     *
     * @param pcmTime 时长（毫秒）
     * @return pcm 数据长度
     */
    public static int pcmTimeToLen(int pcmTime, int sampleRate) {
        // Inverse of the mono pcmLenToTime: 1000 ms at 16000 Hz gives 2*16000*1000/1000 = 32000
        // bytes, with the product formed in int before dividing.
        return (2 * sampleRate * pcmTime) / 1000;
    }

    /**
     * 计算PCM音频数据的对应的振幅大小
     *
     * @param buf   buffer 数据
     * @param count 数据长度(应跳过长度为0的数据，且为偶数)
     * @return 参数错误时返回 0,其他返回 0 - 100
     */
    public static int calcVolume(byte[] buf, int count) {
        if (count % 2 != 0) {
            return 0;
        }

        // The mean power energy/(count/2) is turned into decibels with 10*log10 and then into a
        // percentage of AsrParams.getMaxVolume(). If that maximum were 120, a mean power of
        // 1000000 (60 dB) would give 50.
        long energy = 0;
        for (int i = 0; i < count; i += 2) {
            // Samples are little-endian signed 16-bit: bytes 0x18, 0xFC form 0xFC18 = -1000, whose
            // square of 1000000 is added to energy.
            int bits = (buf[i + 1] & 0xff) << 8 | (buf[i] & 0xff);
            short value = (short) bits;
            energy += value * value;
        }
        // 计算百分比
        int volume = (int) ((float) (Math.log10((float) energy / (count / 2)) * 10.0) * 100.0F / AsrParams.getMaxVolume());

        // 修正可能出现的误差
        if (volume < 0) {
            // Pure silence gives log10(0) = -Infinity, which casts to Integer.MIN_VALUE and is
            // raised to 0 here; a count of 0 gives NaN, which casts straight to 0.
            volume = 0;
        }

        if (volume > 100) {
            volume = 100;
        }

        return volume;
    }


    private static OutputStream getOutputStream(String path) throws FileNotFoundException {
        try {
            OutputStream outputStream = outputStreamMap.get(path);
            if (outputStream == null) {
                // Paths are relative to PCM_PATH, and missing parent directories are created. The
                // stream is opened in append mode, so bytes already in the file are kept.
                File file = new File(PCM_PATH + path);
                file.getParentFile().mkdirs();

                outputStream = new FileOutputStream(PCM_PATH + path, true);

                outputStreamMap.put(path, outputStream);
            }
            return outputStream;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }
}
