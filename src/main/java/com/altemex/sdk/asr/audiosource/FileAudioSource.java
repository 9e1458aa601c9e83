/*
 * Plays a PCM file as if it were live input. openAudioIn opens a stream on the path, and each read
 * first sleeps for the playing time of the requested bytes, then reads them. Results are the byte
 * count, -1 on an open failure or read exception, and -10 at end of file.
 */
package com.altemex.sdk.asr.audiosource;

import android.media.AudioFormat;
import android.text.TextUtils;

import com.altemex.sdk.utils.PcmUtils;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 类描述：文件形式音频获取
 */
public class FileAudioSource extends BaseAudioSource {
    private String filePath;

    private InputStream inputStream;

    private int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    public FileAudioSource(String filePath, int channel) {
        this.filePath = filePath;
        this.channel = channel;
    }

    @Override
    public int openAudioIn() {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                inputStream = new FileInputStream(filePath);
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int readData(byte[] data, int size) {
        try {
            // 按音频时长等待，模拟实时录音
            Thread.sleep(PcmUtils.pcmLenToTime(size, 16000, channel));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Can return fewer than size bytes. After closeAudioIn the stream is null, so the read
            // throws and the catch below returns -1.
            int read = inputStream.read(data, 0, size);
            if (read != -1) {
                return read;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // End of stream gives -10, separate from the -1 error code, so callers can tell the two
        // apart.
        return -10;
    }

    @Override
    public void closeAudioIn() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared even if close throws, so a second close does nothing.
            inputStream = null;
        }
    }

    @Override
    public int set4MicDualWakeup(int status) {
        return 0;
    }
}
