/*
 * Formats a list of PermissionData into one message and shows it in a dialog whose buttons come
 * from DialogPermission.withButtons. The enum supplies only the title, and the body is rebuilt
 * from the list on every call.
 */
package com.fenlanor.openui.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenlanor.openui.R;
import com.fenlanor.openui.beans.PermissionData;

import java.util.List;

/**
 * 列出一组权限及各自是否已授予的对话框：确认去设置，取消交给回调
 */
public class DialogPermissionGroup {

    public enum PERMISSION_GROUP_TYPE {
        LINPHONE(R.string.permission_group_linphone);

        final int title;

        PERMISSION_GROUP_TYPE(int title) {
            this.title = title;
        }
    }

    /**
     * Extends the single-permission callback so it can be passed to withButtons unchanged.
     */
    public interface DialogCameraCallback extends DialogPermission.DialogCameraCallback {
    }

    private final Activity activity;
    private final PERMISSION_GROUP_TYPE type;
    private DialogCameraCallback callback;

    public DialogPermissionGroup(Activity activity, PERMISSION_GROUP_TYPE type) {
        this.activity = activity;
        this.type = type;
    }

    public void setCallback(DialogCameraCallback callback) {
        this.callback = callback;
    }

    public void showPermissions(List<PermissionData> permissions) {
        StringBuilder message = new StringBuilder();
        // Example: a granted row adds its title, a full-width colon, the granted text, a newline,
        // the hint and another newline. An empty list leaves the message empty.
        for (PermissionData permission : permissions) {
            message.append(permission.getTitle()).append("：")
                    .append(activity.getString(permission.isGranted() ? R.string.permission_granted : R.string.permission_not_granted))
                    .append("\n").append(permission.getHint()).append("\n");
        }
        // trim removes the final trailing newline. Because the dialog is not cancelable, back
        // presses and outside taps do nothing, and it closes only through a button.
        DialogPermission.withButtons(new AlertDialog.Builder(activity)
                .setTitle(type.title)
                .setMessage(message.toString().trim())
                .setCancelable(false), callback)
                .show();
    }
}
