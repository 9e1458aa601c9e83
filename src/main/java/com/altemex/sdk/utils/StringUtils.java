/*
 * Helpers for building strings: append adds the key followed by the value to a builder only when
 * both are present and returns the same builder for chaining, and getDateStr formats the current
 * time.
 */
package com.altemex.sdk.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具
 */
public class StringUtils {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private StringUtils() {

    }

    public static StringBuilder append(StringBuilder sb, String key, String value) {
        if (sb != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            sb.append(key + value);
        }
        return sb;
    }

    /**
     * Used when the value is not a String; its toString is appended even when that string is
     * empty.
     */
    public static StringBuilder append(StringBuilder sb, String key, Object value) {
        if (sb != null && !TextUtils.isEmpty(key) && value != null) {
            sb.append(key + value);
        }
        return sb;
    }

    public static String getDateStr(){
        return dateFormat.format(new Date());
    }

}
