/*
 * Error logging gated by a static flag; while isDebug is false, e() does nothing.
 */
package com.fenlanor.mclient.client.utils;

import android.util.Log;

/**
 * 日志，由 ZghlMClient.setDebug 开关
 */
public class LogUtil {

    /**
     * Defaults to false, so logging stays off until ZghlMClient.setDebug(true) is called.
     */
    public static boolean isDebug;

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }
}
