/*
 * Handles the storage button of an update prompt. On click it shows a toast with the
 * storage-permission title, then asks for storage permission. If permission is granted, it stores
 * the download path in the shared Constants field and, when an APK URL is present, opens the
 * storage variant of the update dialog. The prompt dialog is closed whether permission is granted
 * or denied. Every value it uses is captured once by the constructor and never reassigned.
 */
package com.fenlanor.community;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.fenlanor.openui.utils.PermissionUtil;
import com.fenlanor.openui.utils.ToastUtils;

class UpdateStorageClickListener implements View.OnClickListener {
    final UpDateUtil owner;
    final FragmentActivity activity;
    final String apkUrl;
    final String versionName;
    final String updateContent;
    final String filePath;
    final AlertDialog dialog;
    final boolean forceUpdate;

    UpdateStorageClickListener(UpDateUtil upDateUtil, FragmentActivity fragmentActivity, String apkUrl, String versionName, String updateContent, String filePath, AlertDialog alertDialog, boolean forceUpdate) {
        this.owner = upDateUtil;
        this.activity = fragmentActivity;
        this.apkUrl = apkUrl;
        this.versionName = versionName;
        this.updateContent = updateContent;
        this.filePath = filePath;
        this.dialog = alertDialog;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void onClick(View view) {
        // The toast goes up before the permission request starts, so the user sees the storage
        // title while the system prompt is open.
        ToastUtils.showCustomToastPositioned(this.activity.getResources().getString(R.string.permission_dialog_title_storage), 1);
        PermissionUtil.getInstance().requestStorage(this.activity, new PermissionUtil.OnRequestCallBack() {
            public void onSuccess() {
                // The global path is written even when no dialog follows, because this assignment
                // comes before the empty-URL check.
                Constants.Download_Path = UpdateStorageClickListener.this.filePath;
                // A null or empty apkUrl skips the update dialog, but the prompt below is still
                // dismissed.
                if (!TextUtils.isEmpty(UpdateStorageClickListener.this.apkUrl)) {
                    // The zero and the empty string are fixed arguments here; the fragment is
                    // shown under the tag "update_storage".
                    ZGUpdateDialog.buildDialogFragmentStorage(UpdateStorageClickListener.this.activity, UpdateStorageClickListener.this.apkUrl, UpdateStorageClickListener.this.versionName, UpdateStorageClickListener.this.updateContent, 0, "", UpdateStorageClickListener.this.forceUpdate).show(UpdateStorageClickListener.this.activity.getSupportFragmentManager(), "update_storage");
                }
                UpdateStorageClickListener.this.dialog.dismiss();
            }

            public void onFail() {
                // Dismissing on failure too means a denied request never leaves the prompt on
                // screen.
                UpdateStorageClickListener.this.dialog.dismiss();
            }
        });
    }
}
