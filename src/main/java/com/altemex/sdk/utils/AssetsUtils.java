/*
 * Copies files out of the app's bundled assets into the filesystem and reports success as a
 * boolean instead of throwing. copyAssetsFolder lists an asset directory and passes each entry to
 * copyAssetsFile, which streams the asset into a new FileOutputStream.
 */
package com.altemex.sdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    private static final String TAG = "AssetsUtils";

    private AssetsUtils() {
    }

    /**
     * 拷贝资源文件到指定目录下
     *
     * @param context  上下文
     * @param fileName 文件名称
     * @param path     目标路径
     * @param override 是否覆盖
     * @return true-拷贝成功false-拷贝失败
     */
    public static boolean copyAssetsFile(Context context, String fileName, String path, boolean override) {
        SdkLogMgr.d(TAG, "copy path:" + fileName + " new path:" + path);
        boolean copied = true;
        InputStream in = null;
        OutputStream out = null;

        try {
            File file = new File(path);
            // An existing regular file is kept and counted as success unless override is set. An
            // existing directory is deleted first, which File.delete only manages when it is
            // empty; otherwise opening the output stream fails and the method returns false.
            if (file.exists()) {
                if (file.isFile()) {
                    if (!override) {
                        return copied;
                    }

                    file.delete();
                } else {
                    file.delete();
                }
            }

            // getParentFile returns null for a bare name such as "a.bin", and the resulting
            // NullPointerException is caught below, so the copy reports false.
            file.getParentFile().mkdirs();
            in = context.getAssets().open(fileName);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];

            int len = -1;
            // Copies in 4096-byte chunks until read returns -1; a 10000-byte asset takes reads of
            // 4096, 4096 and 1808 bytes.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

        } catch (Exception e) {
            copied = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return copied;
    }

    /**
     * 拷贝资源文件到指定目录下
     *
     * @param context  上下文
     * @param oldPath  原始路径
     * @param newPath  目标路径
     * @param override 是否覆盖
     * @return true-拷贝成功false-拷贝失败
     */
    public static boolean copyAssetsFolder(Context context, String oldPath, String newPath,
                                           boolean override) {

        boolean result = true;
        try {
            // Only the direct children of oldPath are listed, and each one is copied as a single
            // file; an empty or null listing leaves result true.
            String fileNames[] = context.getAssets().list(oldPath);
            if (fileNames != null && fileNames.length > 0) {
                for (String fileName : fileNames) {

                    String oldSubPath = oldPath + File.separator + fileName;
                    String newSubPath = newPath + File.separator + fileName;
                    // After the first failed entry, result stays false and the remaining entries
                    // are skipped, so true means every listed entry was copied.
                    if (result) {
                        result = copyAssetsFile(context, oldSubPath, newSubPath, override);
                    } else {
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

}
