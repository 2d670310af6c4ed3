/*
 * Routes the UI layer's static reads and writes to SpUtil, on the SharedPreferences file SpUtil
 * keeps user data in, or on a named file for putInFile; clearAll empties SpUtil's user and global
 * data. get, put and putInFile open preferences through the stored context, so init must run
 * before them.
 */
package com.fenlanor.openui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlanor.mclient.utils.SpUtil;

/**
 * 界面用的 SharedPreferences，与 SpUtil 的用户数据同一个文件
 */
public class ZGSpUtil {

    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context rather than the one passed in, so the static field never
        // holds an activity.
        context = ctx.getApplicationContext();
    }

    public static Object get(String key, Object def) {
        return SpUtil.get(preferences(SpUtil.FILE_NAME), key, def);
    }

    public static void put(String key, Object value) {
        SpUtil.put(preferences(SpUtil.FILE_NAME), key, value);
    }

    public static void putInFile(String key, String value, String fileName) {
        SpUtil.put(preferences(fileName), key, value);
    }

    /**
     * 清除用户数据和全局数据（授权、基础地址）
     */
    public static void clearAll() {
        SpUtil.clear();
        SpUtil.clearGlobal();
    }

    private static SharedPreferences preferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
