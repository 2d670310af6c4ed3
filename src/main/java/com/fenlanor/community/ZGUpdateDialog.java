/*
 * Downloads an update package through the client helper into Constants.Download_Path and shows the
 * percentage in a horizontal ProgressDialog. The factory stores every input in the fragment
 * arguments so they survive recreation. The download starts in onCreate only on first creation.
 * The ZghlFileListener callbacks then move the bar, toast the outcome and close the fragment. Back
 * cancels an optional update and stops the download; a forced update cannot be cancelled and stays
 * open even after an error.
 */
package com.fenlanor.community;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenlanor.mclient.client.ZghlFileListener;
import com.fenlanor.mclient.others.ZghlMClientHelper;
import com.fenlanor.openui.utils.ToastUtils;

import java.io.File;

/**
 * 下载更新的对话框：显示版本和更新说明，把安装包下载到 Constants.Download_Path 并显示进度；强制更新时不能关闭
 */
public class ZGUpdateDialog extends DialogFragment implements ZghlFileListener {

    /**
     * Argument keys; onCreate, onCreateDialog, onProgress and onError all read their values back
     * through getArguments().
     */
    private static final String ARG_APK_URL = "apk_url";
    private static final String ARG_VERSION_NAME = "version_name";
    private static final String ARG_UPDATE_CONTENT = "update_content";
    private static final String ARG_APK_SIZE = "apk_size";
    private static final String ARG_APK_NAME = "apk_name";
    private static final String ARG_FORCE_UPDATE = "force_update";

    /**
     * @param apkSize 安装包大小，服务器不给长度时用于计算进度，0 为未知
     * @param apkName 保存的文件名，为空时取下载地址的文件名
     */
    public static ZGUpdateDialog buildDialogFragmentStorage(FragmentActivity activity, String apkUrl, String versionName,
                                                            String updateContent, int apkSize, String apkName, boolean forceUpdate) {
        ZGUpdateDialog dialog = new ZGUpdateDialog();
        Bundle args = new Bundle();
        args.putString(ARG_APK_URL, apkUrl);
        args.putString(ARG_VERSION_NAME, versionName);
        args.putString(ARG_UPDATE_CONTENT, updateContent);
        args.putInt(ARG_APK_SIZE, apkSize);
        // Example: with an empty apkName and an apkUrl ending in /files/app-2.apk, the file is
        // saved as app-2.apk.
        args.putString(ARG_APK_NAME, TextUtils.isEmpty(apkName) ? Uri.parse(apkUrl).getLastPathSegment() : apkName);
        args.putBoolean(ARG_FORCE_UPDATE, forceUpdate);
        dialog.setArguments(args);
        // DialogFragment applies this flag to its dialog, so back cannot cancel a forced update
        // and onCancel is not reached for it.
        dialog.setCancelable(!forceUpdate);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only when the fragment is being recreated, so recreation
        // does not start a second download.
        if (savedInstanceState == null) {
            // Constants.Download_Path must be set before this runs; the fragment passes itself as
            // the progress and result listener.
            ZghlMClientHelper.getInstance().downloadFile(getArguments().getString(ARG_APK_URL), Constants.Download_Path,
                    getArguments().getString(ARG_APK_NAME), this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getString(R.string.update_title, getArguments().getString(ARG_VERSION_NAME)));
        dialog.setMessage(getArguments().getString(ARG_UPDATE_CONTENT));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar runs from 0 to 100, matching the percentage computed in onProgress.
        dialog.setMax(100);
        // A touch outside the dialog never dismisses it; only back can cancel, and only for an
        // optional update.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Asks the helper to stop the running download when the user backs out.
        ZghlMClientHelper.getInstance().cancelDownload();
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {
        // Falls back to the apk_size argument when the server reports no length. Example: 5242880
        // of 10485760 bytes sets the bar to 50.
        long total = totalSize > 0 ? totalSize : getArguments().getInt(ARG_APK_SIZE);
        // An unknown size of 0 leaves the bar unchanged, and the update is skipped while no dialog
        // exists.
        if (total > 0 && getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress((int) (currentSize * 100 / total));
        }
    }

    @Override
    public void onSuccess(File file) {
        ToastUtils.showToast(getString(R.string.update_done));
        // dismissAllowingStateLoss avoids an exception if the callback arrives after the activity
        // state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onError(String msg) {
        ToastUtils.showToast(getString(R.string.update_failed, msg));
        // A forced update stays open after a failure, and the toast is the only feedback.
        if (!getArguments().getBoolean(ARG_FORCE_UPDATE)) {
            dismissAllowingStateLoss();
        }
    }
}
