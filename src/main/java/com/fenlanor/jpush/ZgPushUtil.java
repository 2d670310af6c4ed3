/*
 * Thin wrappers around JPush initialization and its debug-logging switch.
 */
package com.fenlanor.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送服务
 */
public class ZgPushUtil {

    public static void init(Context context) {
        JPushInterface.init(context);
    }

    public static void setDebugMode(boolean debug) {
        JPushInterface.setDebugMode(debug);
    }
}
