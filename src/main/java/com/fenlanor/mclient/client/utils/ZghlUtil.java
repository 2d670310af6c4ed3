/*
 * Static helpers that read the running app's version, label and device model through the Context
 * held by UtilsLib, plus Base64 and string-reversal helpers. The package name field is a separate
 * value kept by setPackage and getPackage. The version lookups do not use it; they ask for
 * UtilsLib's own package name.
 */
package com.fenlanor.mclient.client.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

/**
 * 应用信息与字符串工具
 */
public class ZghlUtil {

    private static String packageName = "";

    public static void setPackage(String name) {
        packageName = name;
    }

    public static String getPackage() {
        return packageName;
    }

    public static int getAppVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getAppVersionName() {
        return getPackageInfo().versionName;
    }

    public static String getAppName() {
        return UtilsLib.getInstance().getApplicationInfo().loadLabel(UtilsLib.getInstance().getPackageManager()).toString();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Base64 解码，跳过非 Base64 字符；无法解码时返回空内容
     */
    public static byte[] base64Decode(String str) {
        try {
            return Base64.decode(str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Malformed input, such as bad padding, yields an empty array instead of an exception
            // reaching the caller.
            return new byte[0];
        }
    }

    public static String reverse(String str) {
        return new StringBuilder(str).reverse().toString();
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Flag 0 requests no extra package data; only versionCode and versionName are read
            // from the result.
            return UtilsLib.getInstance().getPackageManager().getPackageInfo(UtilsLib.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so getAppVersionCode and getAppVersionName throw rather than
            // return a default.
            throw new IllegalStateException(e);
        }
    }
}
