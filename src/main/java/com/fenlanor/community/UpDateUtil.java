/*
 * Asks the platform whether a newer build exists. When the reply parses into a JSON object with a
 * non-empty apkUrl, it shows an alert with the version name and release notes. The positive button
 * gets an UpdateStorageClickListener, which receives this object, the URL, the texts, the app's
 * external apk folder and the dialog itself. A forced update has no later button and cannot be
 * cancelled.
 */
package com.fenlanor.community;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.fenlanor.mclient.client.ZghlStateListener;
import com.fenlanor.mclient.client.utils.LogUtil;
import com.fenlanor.mclient.client.utils.NetDataFormat;
import com.fenlanor.mclient.others.ZghlMClientHelper;

/**
 * 检查更新：平台有新版本时弹出更新提示，下载按钮先申请存储权限
 */
public class UpDateUtil {

    /**
     * Hosts the dialog, supplies string resources and resolves the external apk folder.
     */
    private final FragmentActivity activity;

    public UpDateUtil(FragmentActivity activity) {
        this.activity = activity;
    }

    public void checkUpdate() {
        ZghlMClientHelper.getInstance().checkUpdate(new ZghlStateListener() {
            @Override
            public void onSuccess(int code, String result) {
                // A reply that is not valid JSON becomes null here, so no prompt is shown. A
                // missing forceUpdate key reads as false through getBooleanValue.
                JSONObject update = NetDataFormat.getDataByT(JSONObject.class, result);
                if (update != null && !TextUtils.isEmpty(update.getString("apkUrl"))) {
                    showPrompt(update.getString("apkUrl"), update.getString("versionName"),
                            update.getString("updateContent"), update.getBooleanValue("forceUpdate"));
                }
            }

            @Override
            public void onError(int code, String result) {
                // Failures are only logged, and only while LogUtil.isDebug is true; the user sees
                // nothing.
                LogUtil.e("UpDateUtil", "checkUpdate " + code + " " + result);
            }
        });
    }

    private void showPrompt(String apkUrl, String versionName, String updateContent, boolean forceUpdate) {
        // A null positive listener still creates the button; its click handler is replaced after
        // show().
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_title, versionName))
                .setMessage(updateContent)
                .setCancelable(!forceUpdate)
                .setPositiveButton(activity.getString(R.string.update_now), null);
        // An optional update gets a later button that just closes the dialog. A forced one has
        // none, and setCancelable(false) also blocks the back key.
        if (!forceUpdate) {
            builder.setNegativeButton(activity.getString(R.string.update_later), null);
        }
        AlertDialog dialog = builder.create();
        // getButton returns the button only once the dialog has been shown, so show() must come
        // before the listener is attached.
        dialog.show();
        // 点击下载不自动关闭提示，由 UpdateStorageClickListener 关闭
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new UpdateStorageClickListener(this, activity,
                apkUrl, versionName, updateContent, activity.getExternalFilesDir("apk").getAbsolutePath(), dialog, forceUpdate));
    }
}
