/*
 * Mutable static settings for the UI library; the fields stay null or false until the app assigns
 * them.
 */
package com.fenlanor.openui;

/**
 * 应用配置，由应用启动时设置
 */
public class ZgAppConfig {

    public static boolean specialFlavor;
    public static String wxAppId;
    public static String agreementUrl;
    public static String privacyUrl;
    public static String cancelAccountUrl;
}
