/*
 * Result callbacks for a request, giving a code and the raw result string on success or on error.
 */
package com.fenlanor.mclient.client;

/**
 * 请求结果监听
 */
public interface ZghlStateListener {

    void onSuccess(int code, String result);

    void onError(int code, String result);
}
