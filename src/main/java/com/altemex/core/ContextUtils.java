/*
 * Keeps one application Context for the whole process; init must run before getContext, which
 * returns null until then.
 */
package com.altemex.core;

import android.app.Application;
import android.content.Context;

/**
 * 全局的Context管理类
 */
public final class ContextUtils {
    private static final String TAG = "ContextUtils";
    private static Context context = null;

    private ContextUtils() {
    }

    public static Context getContext() {
        return context;
    }

    private static Application getApplication() {
        return (Application) context;
    }

    /**
     * 初始化应用程序的上下文
     */
    public static void init(Context context) {
        // Storing the application context rather than the one passed in avoids holding on to an
        // Activity.
        ContextUtils.context = context.getApplicationContext();
    }
}
