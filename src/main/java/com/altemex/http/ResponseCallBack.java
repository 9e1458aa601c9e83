/*
 * Callback that receives either a result value or an error message.
 */
package com.altemex.http;

import java.io.Serializable;

public interface ResponseCallBack<T> extends Serializable {
    void onResponse(T t);

    void onError(String errMsg);
}
