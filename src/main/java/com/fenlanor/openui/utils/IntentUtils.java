/*
 * Opens this app's system settings details page, where the user can grant permissions. When the
 * user returns, onActivityResult receives the given requestCode.
 */
package com.fenlanor.openui.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 跳转系统界面
 */
public class IntentUtils {

    /**
     * 打开本应用的设置详情页，返回时带 requestCode
     */
    public static void openPermissionSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }
}
