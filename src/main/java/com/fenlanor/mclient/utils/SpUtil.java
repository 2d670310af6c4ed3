/*
 * Type-dispatching wrapper over two private SharedPreferences files. Each call opens its file
 * through UtilsLib's Context, so UtilsLib.init must run first. The public overloads pick a file
 * and pass it to the shared put and get helpers, which choose the typed setter or getter from the
 * value's runtime type. Writes use apply, so later reads see them at once while the disk write
 * happens in the background.
 */
package com.fenlanor.mclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlanor.mclient.client.utils.UtilsLib;

/**
 * SharedPreferences 存取。用户数据在 FILE_NAME 中，退出登录时清除；全局数据（授权、基础地址）在
 * GLOBAL_FILE_NAME 中，clear() 不会清除。值的类型由默认值决定。
 */
public class SpUtil {

    public static final String FILE_NAME = "zg_sp";
    public static final String GLOBAL_FILE_NAME = "zg_sp_global";

    public static Object get(String key, Object def) {
        return get(preferences(FILE_NAME), key, def);
    }

    public static void put(String key, Object value) {
        put(preferences(FILE_NAME), key, value);
    }

    public static Object getGlobal(String key, Object def) {
        return get(preferences(GLOBAL_FILE_NAME), key, def);
    }

    public static void putGlobal(String key, Object value) {
        put(preferences(GLOBAL_FILE_NAME), key, value);
    }

    public static void remove(String key) {
        preferences(FILE_NAME).edit().remove(key).apply();
    }

    public static void removeGlobal(String key) {
        preferences(GLOBAL_FILE_NAME).edit().remove(key).apply();
    }

    public static void clear() {
        preferences(FILE_NAME).edit().clear().apply();
    }

    public static void clearGlobal() {
        preferences(GLOBAL_FILE_NAME).edit().clear().apply();
    }

    /**
     * 按值的类型保存，null 即删除
     */
    public static void put(SharedPreferences preferences, String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, Double included, is stored as its toString text, so reading it back
            // needs a String default.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * 按默认值的类型读取
     */
    public static Object get(SharedPreferences preferences, String key, Object def) {
        if (def instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) def);
        } else if (def instanceof Integer) {
            return preferences.getInt(key, (Integer) def);
        } else if (def instanceof Long) {
            return preferences.getLong(key, (Long) def);
        } else if (def instanceof Float) {
            return preferences.getFloat(key, (Float) def);
        }
        // A default that is not Boolean, Integer, Long or Float is cast to String, so a Double
        // default throws ClassCastException. A null default returns null for a missing key.
        // Example: put("k", 1.5) stores the string "1.5", and get("k", 0f) then throws, because
        // getFloat finds a String.
        return preferences.getString(key, (String) def);
    }

    private static SharedPreferences preferences(String name) {
        return UtilsLib.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
