/*
 * Forwards to ZghlUtil, so it needs UtilsLib to be initialized first.
 */
package com.fenlanor.openui.utils;

import com.fenlanor.mclient.client.utils.ZghlUtil;

/**
 * 应用信息
 */
public class AppUtils {

    public static int getVersionCode() {
        return ZghlUtil.getAppVersionCode();
    }
}
