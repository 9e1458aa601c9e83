/*
 * Holds one shared Gson instance with static wrappers that convert between JSON text and objects.
 */
package com.altemex.json;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson helpers shared by the SDK.
 */
public final class JsonTool {
    static final Gson GOOGLE_GSON = new Gson();
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private JsonTool() {
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GOOGLE_GSON.fromJson(json, clazz);
    }

    /**
     * Takes a Type, so generic targets such as a list of some class keep their element type, which
     * the Class overload cannot express.
     */
    public static <T> T fromJson(String json, Type type) {
        return GOOGLE_GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GOOGLE_GSON.toJson(object);
    }

    /**
     * Receiver of an asynchronous parse (JsonParseTask).
     */
    public interface ParseCallback<T> {
        void onSuccess(T result);

        void onError(Exception e);
    }
}
