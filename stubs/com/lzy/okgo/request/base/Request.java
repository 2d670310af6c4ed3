package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Stand-in for OkGo's request builder: url, tag, headers and params, sent with OkHttp. HTTP 404
 * and 5xx end in onError, like any failure of the call; every other status in onSuccess.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected final LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private final HttpHeaders headers = new HttpHeaders();
    private Object tag;

    protected Request(String url) {
        this.url = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R headers(HttpHeaders headers) {
        this.headers.headersMap.putAll(headers.headersMap);
        return (R) this;
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /**
     * Null or empty params add nothing, and a param whose value is null is left out.
     */
    public R params(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    this.params.put(param.getKey(), param.getValue());
                }
            }
        }
        return (R) this;
    }

    /**
     * Sets the url, the method and the params on the builder.
     */
    protected abstract okhttp3.Request.Builder build(okhttp3.Request.Builder builder);

    // Unlike OkGo, this stub never calls onStart before the request or onFinish after it, and it
    // adds no common headers or params set on the OkGo instance.
    public void execute(final Callback<T> callback) {
        okhttp3.Request request;
        try {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().tag(tag);
            for (Map.Entry<String, String> header : headers.headersMap.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            request = build(builder).build();
        } catch (RuntimeException e) {
            deliver(callback, new Response<>(-1, null, e));
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new Response<>(-1, null, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                int code = response.code();
                try {
                    if (code == 404 || code >= 500) {
                        // OkGo reports a 404 or 5xx status with its own HttpException, where this
                        // stub passes an IOException that carries the status line.
                        deliver(callback, new Response<>(code, null, new IOException("HTTP " + code + " " + response.message())));
                    } else {
                        deliver(callback, new Response<>(code, callback.convertResponse(response), null));
                    }
                } catch (Throwable e) {
                    deliver(callback, new Response<>(code, null, e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliver(final Callback<T> callback, final Response<T> response) {
        OkGo.getInstance().getDelivery().post(() -> {
            if (response.getException() == null) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
        });
    }
}
