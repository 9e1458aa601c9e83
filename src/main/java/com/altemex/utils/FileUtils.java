/*
 * Small file helpers that read and write text, raw bytes and 32-bit floats, and convert 16-bit
 * little-endian samples to shorts. Each method catches its failures and reports them as an empty
 * or partial string, null or false instead of throwing.
 */
package com.altemex.utils;

import com.altemex.sdk.utils.SdkLogMgr;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FileUtils {

    public static final String TAG = "FileUtils";

    private FileUtils() {
    }

    public static String readFile(String filePath) {
        StringBuilder record = new StringBuilder();
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                String tmp;
                // readLine strips line breaks and none are added back, so lines run together; the
                // platform default charset is used. A missing path or a directory gives an empty
                // string.
                while ((tmp = br.readLine()) != null) {
                    record.append(tmp);
                }
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                SdkLogMgr.e(TAG, e.toString());
            }
        }
        return record.toString();
    }

    public static boolean writeText(String filename, String record) {
        try {
            File f = new File(filename);
            // Any existing file is deleted and recreated, so the new text replaces the old rather
            // than being appended.
            if (f.exists() && f.isFile()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(record);
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same replace-then-write pattern as writeText, returning false on any exception.
     */
    public static boolean writeBytes(String filename, byte[] data) {
        try {
            File f = new File(filename);
            if (f.exists() && f.isFile()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sizes the buffer from the file length cast to int and fills it with one read call; returns
     * null on any exception.
     */
    private static byte[] readBytes(String filePath) {
        try {
            File file = new File(filePath);
            byte[] data = new byte[(int) file.length()];

            FileInputStream fis = new FileInputStream(file);
            fis.read(data);
            fis.close();

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static short[] bytesToShorts(byte[] data) {
        if (data == null) {
            return null;
        }
        // Each pair of bytes is read low byte first, so {0x34, 0x12} becomes 0x1234 (4660); the
        // halving drops an odd final byte.
        short[] shorts = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    public static float[] readFloats(String filePath) {
        try {
            File file = new File(filePath);
            // DataInputStream reads big-endian floats, the layout writeFloats produces. The file
            // length must be a multiple of 4; otherwise the loop runs past the array or the stream
            // and null is returned.
            float values[] = new float[(int) (file.length() / 4)];
            FileInputStream fis = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(fis);
            int count = 0;
            while (dis.available() > 0) {
                values[count] = dis.readFloat();
                count++;
            }
            dis.close();
            fis.close();
            return values;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean writeFloats(String filePath, float values[]) {
        try {
            File file = new File(filePath);
            // FileOutputStream truncates an existing file, and each value takes 4 bytes, so 8
            // floats give 32 bytes.
            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);

            for (int i = 0; i < values.length; i++) {
                dos.writeFloat(values[i]);
            }

            dos.flush();
            dos.close();
            fos.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
