/*
 * Shows a system AlertDialog for one permission type, with the enum mapping each type to its
 * message string resource. withButtons is package-visible so DialogPermissionGroup reuses the same
 * two buttons. The callback in place when showDialog runs is the one the buttons call, so
 * setCallback must come first. Tapping a button with no callback set throws NullPointerException.
 */
package com.fenlanor.openui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenlanor.openui.R;

/**
 * 说明缺少哪项权限的对话框：确认去设置，取消关闭
 */
public class DialogPermission {

    public enum PERMISSION_TYPE {
        CAMERA_PHOTO(R.string.permission_message_camera_photo),
        CONTACTS_SMS(R.string.permission_message_contacts_sms),
        CONTACTS(R.string.permission_message_contacts),
        LOCAL(R.string.permission_message_local),
        CAMERA(R.string.permission_message_camera),
        SMS(R.string.permission_message_sms),
        STORAGE(R.string.permission_message_storage);

        /**
         * String resource id passed to setMessage.
         */
        final int message;

        PERMISSION_TYPE(int message) {
            this.message = message;
        }
    }

    public interface DialogCameraCallback {
        /**
         * Shared by every permission type. confirm runs for the settings button and cancel for the
         * other button.
         */
        void confirm();

        void cancel();
    }

    private final Activity activity;
    private final PERMISSION_TYPE type;
    private DialogCameraCallback callback;

    public DialogPermission(Activity activity, PERMISSION_TYPE type) {
        this.activity = activity;
        this.type = type;
    }

    public void setCallback(DialogCameraCallback callback) {
        this.callback = callback;
    }

    public void showDialog() {
        // Each call builds and shows a new dialog.
        withButtons(new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(type.message), callback)
                .show();
    }

    /**
     * 确认去设置，取消交给回调
     */
    static AlertDialog.Builder withButtons(AlertDialog.Builder builder, final DialogCameraCallback callback) {
        // AlertDialog dismisses itself after either button, so the callback does not need to close
        // it.
        return builder
                .setPositiveButton(R.string.permission_go_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing here opens settings; the callback must do so, for example
                        // through IntentUtils.openPermissionSettings.
                        callback.confirm();
                    }
                })
                .setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                });
    }
}
