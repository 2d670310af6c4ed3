/*
 * Adapts an OkGo FileCallback to ZghlFileListener. The superclass saves the download under the
 * given path and name, and each progress tick, success and error is passed on when a listener is
 * set.
 */
package com.fenlanor.mclient.others;

import com.fenlanor.mclient.client.ZghlFileListener;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;

/**
 * 下载回调，把进度、结果交给 ZghlFileListener
 */
public class DataFileCallBack extends FileCallback {

    private final ZghlFileListener fileListener;

    public DataFileCallBack(String filePath, String fileName, ZghlFileListener listener) {
        super(filePath, fileName);
        fileListener = listener;
    }

    @Override
    public void downloadProgress(Progress progress) {
        if (fileListener != null) {
            fileListener.onProgress(progress.currentSize, progress.totalSize);
        }
    }

    @Override
    public void onSuccess(Response<File> response) {
        if (fileListener != null) {
            fileListener.onSuccess(response.body());
        }
    }

    @Override
    public void onError(Response<File> response) {
        // The superclass handler runs first. The listener then gets only the exception's message,
        // which Throwable allows to be null.
        super.onError(response);
        if (fileListener != null) {
            fileListener.onError(response.getException().getMessage());
        }
    }
}
