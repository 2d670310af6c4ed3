/*
 * Callbacks for a file download: progress in bytes, the saved file on success, or an error
 * message.
 */
package com.fenlanor.mclient.client;

import java.io.File;

/**
 * 文件下载监听
 */
public interface ZghlFileListener {

    void onProgress(long currentSize, long totalSize);

    void onSuccess(File file);

    void onError(String msg);
}
