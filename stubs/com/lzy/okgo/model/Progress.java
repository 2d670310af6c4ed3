package com.lzy.okgo.model;

/**
 * Stand-in for OkGo's download progress.
 */
public class Progress {

    public long currentSize;
    public long totalSize;
    public float fraction;
}
