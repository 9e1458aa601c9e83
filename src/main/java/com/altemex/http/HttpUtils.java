/*
 * Issues asynchronous OkHttp requests through one lazily built client. post and get build a
 * request tagged for later cancel, enqueue it, and turn the outcome into at most one onResponse or
 * onError on the callback. A successful body is converted by JsonTool into the parameter type that
 * the callback class declares for onResponse, which is found by reflection. A transport failure, a
 * non-2xx status or a parse error each becomes an error string instead.
 */
package com.altemex.http;

import android.os.Handler;
import android.os.Looper;

import com.altemex.json.JsonTool;
import com.altemex.sdk.utils.SdkLogMgr;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous HTTP calls. The response body is parsed with Gson into the type that the callback's
 * onResponse takes (String gets the raw body); callbacks run on the main thread or on the OkHttp
 * thread.
 */
public final class HttpUtils {
    private static final String TAG = "HttpUtils";
    public static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType MEDIA_TYPE_WWW = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");
    /**
     * Both fields are created together inside client(), and deliver calls client() before touching
     * mainHandler.
     */
    private static OkHttpClient okHttpClient;
    private static Handler mainHandler;

    private HttpUtils() {
    }

    private static synchronized OkHttpClient client() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return okHttpClient;
    }

    public static <T> void post(Object tag, String url, Map<String, String> headers, MediaType mediaType,
                                String body, boolean callBackOnMainThread, ResponseCallBack<T> callBack) {
        // OkHttp encodes the text as UTF-8 unless the media type names another charset.
        request(tag, url, headers, RequestBody.create(mediaType, body), callBackOnMainThread, callBack);
    }

    public static <T> void post(Object tag, String url, Map<String, String> headers, MediaType mediaType,
                                byte[] body, boolean callBackOnMainThread, ResponseCallBack<T> callBack) {
        request(tag, url, headers, RequestBody.create(mediaType, body), callBackOnMainThread, callBack);
    }

    public static <T> void get(Object tag, String url, Map<String, String> headers,
                               boolean callBackOnMainThread, ResponseCallBack<T> callBack) {
        // A null body leaves the builder's default method, GET.
        request(tag, url, headers, null, callBackOnMainThread, callBack);
    }

    /** 取消该tag下所有请求 */
    public static void cancel(Object tag) {
        // Queued and running calls are scanned separately. Tags are compared with equals, so the
        // caller must pass a tag equal to the one used for the request.
        for (Call call : client().dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client().dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private static <T> void request(Object tag, String url, Map<String, String> headers, RequestBody body,
                                    final boolean callBackOnMainThread, final ResponseCallBack<T> callBack) {
        final Request.Builder builder;
        try {
            // An invalid URL throws here. The error is reported through the callback, on the
            // caller's thread unless main-thread delivery was requested.
            builder = new Request.Builder().url(url).tag(tag);
        } catch (Exception e) {
            deliver(callBackOnMainThread, callBack, null, e.toString());
            return;
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Null header values are sent as empty strings.
                builder.addHeader(header.getKey(), header.getValue() == null ? "" : header.getValue());
            }
        }
        if (body != null) {
            builder.post(body);
        }
        client().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SdkLogMgr.e(TAG, "onFailure:" + e);
                deliver(callBackOnMainThread, callBack, null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object result = null;
                String error = null;
                try {
                    // The body is read in full before the status is checked, so error texts
                    // include the server's reply, e.g. "http 500:<body>".
                    String text = response.body() != null ? response.body().string() : "";
                    if (response.isSuccessful()) {
                        Type type = responseType(callBack);
                        // String callbacks get the raw text. Any other type goes through Gson, so
                        // malformed JSON throws and is delivered as an error.
                        result = type == String.class ? text : JsonTool.fromJson(text, type);
                    } else {
                        error = "http " + response.code() + ":" + text;
                    }
                } catch (Exception e) {
                    SdkLogMgr.e(TAG, "parse error:" + e);
                    error = e.toString();
                } finally {
                    // The response is closed in every case, even when parsing fails, so the
                    // connection is released.
                    response.close();
                }
                deliver(callBackOnMainThread, callBack, result, error);
            }
        });
    }

    /** The generic parameter of the callback's own onResponse, e.g. DeviceBaseResponse<X>. */
    private static Type responseType(ResponseCallBack<?> callBack) {
        // getMethods also returns the synthetic bridge onResponse(Object), which is skipped. For
        // an anonymous ResponseCallBack<DeviceBaseResponse<X>>, the match is
        // onResponse(DeviceBaseResponse<X>) and its full generic type is returned.
        for (Method method : callBack.getClass().getMethods()) {
            if ("onResponse".equals(method.getName()) && !method.isBridge()
                    && method.getParameterTypes().length == 1) {
                return method.getGenericParameterTypes()[0];
            }
        }
        // With no matching method, Gson parses into Object, giving maps, lists, strings and
        // doubles.
        return Object.class;
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(boolean callBackOnMainThread, final ResponseCallBack<T> callBack,
                                    final Object result, final String error) {
        // A null callback drops the result silently.
        if (callBack == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callBack.onError(error);
                } else {
                    callBack.onResponse((T) result);
                }
            }
        };
        if (callBackOnMainThread) {
            // Called first so that mainHandler exists even if this path runs before any request
            // has built the client.
            client();
            mainHandler.post(runnable);
        } else {
            // Otherwise delivery stays on the current thread: OkHttp's callback thread, or the
            // caller's thread for a bad URL.
            runnable.run();
        }
    }
}
