/*
 * Holds one process-wide application Context; init must run before getInstance, which otherwise
 * returns null.
 */
package com.fenlanor.mclient.client.utils;

import android.content.Context;

/**
 * 保存应用上下文，由 ZghlMClient 初始化时设置
 */
public class UtilsLib {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getInstance() {
        return context;
    }
}
