package com.lzy.okgo.request.base;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Stand-in for OkGo's request with a body: the params as a form, or as multipart when a file is
 * among them.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BodyRequest<T, R extends BodyRequest> extends Request<T, R> {

    private final String method;
    private final LinkedHashMap<String, File> files = new LinkedHashMap<>();

    protected BodyRequest(String method, String url) {
        super(url);
        this.method = method;
    }

    public R params(String key, File file) {
        files.put(key, file);
        return (R) this;
    }

    @Override
    protected okhttp3.Request.Builder build(okhttp3.Request.Builder builder) {
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : params.entrySet()) {
                multipart.addFormDataPart(param.getKey(), param.getValue());
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                // This stub sends every file part as application/octet-stream, whereas OkGo
                // guesses each part's content type from the file name.
                multipart.addFormDataPart(file.getKey(), file.getValue().getName(),
                        RequestBody.create(file.getValue(), MediaType.get("application/octet-stream")));
            }
            body = multipart.build();
        }
        return builder.url(url).method(method, body);
    }
}
