/*
 * Runs each feature's runtime permission request through one call. The public methods pass one or
 * more Manifest permissions to ZGPermissionUtil.requestPermissions. When everything is granted,
 * they run the caller's action or a fixed one. On refusal, ZGPermissionUtil.isPermissionRevoked
 * decides between two outcomes. Either a private show...Dialog builds a DialogPermission whose
 * confirm button calls IntentUtils.openPermissionSettings with one of the request code constants,
 * or a plain toast is shown. The singleton holds no state of its own, so calls need no set order
 * beyond a live FragmentActivity.
 */
package com.fenlanor.openui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.fenlanor.mclient.client.utils.LogUtil;
import com.fenlanor.openui.R;
import com.fenlanor.openui.beans.LocalPhoneItem;
import com.fenlanor.openui.beans.PermissionData;
import com.fenlanor.openui.dialog.DialogPermission;
import com.fenlanor.openui.dialog.DialogPermissionGroup;
import com.fenlanor.openui.ui.key.QRCodeActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {


    /**
     * Created lazily by getInstance. The class has no other instance fields, so the shared object
     * carries nothing from one caller to the next.
     */
    private static PermissionUtil instance;
    /**
     * Request codes handed to IntentUtils.openPermissionSettings when a settings dialog is
     * confirmed. Camera is passed by both showCameraPhotoDialog and showCameraDialog.
     */
    public static final int requestCodeCamera = 101;
    public static final int requestCodeContacts = 102;
    public static final int requestCodeContactsSms = 103;
    public static final int requestCodeSms = 104;
    public static final int requestCodeExtra = 105;
    public static final int requestCodeStorage = 106;
    public static final int requestCodeLocal = 107;
    /**
     * Passed only by showContactsSmsAltDialog. That method shows the same CONTACTS_SMS dialog type
     * as showContactsSmsDialog, but under its own code.
     */
    public static final int requestCodeContactsSmsAlt = 108;


    /**
     * Synchronized so two threads calling at the same moment cannot both see null and build
     * separate instances.
     */
    public static final synchronized PermissionUtil getInstance() {
        if (instance == null) {
            instance = new PermissionUtil();
        }
        return instance;
    }



    /**
     * 请求相机权限
     *
     * @param activity     activity
     * @param runnable     权限申请成功调用的回调
     */
    public void requestCamera(FragmentActivity activity, OnPermissionGranted runnable) {
        // The runnable runs only when CAMERA is granted. A refusal never reaches the caller, so
        // callers get no failure signal from this method.
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {
                runnable.onGranted();
            }

            //denied
            @Override
            public void onDenied(List<String> permission) {
                // A camera permission that RxPermissions reports as revoked gets the CAMERA_PHOTO
                // dialog leading to settings. Any other refusal only shows a toast.
                if (ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.CAMERA)) {
                    showCameraPhotoDialog(activity);
                } else {
                    // Generic message shared by most request methods. Only requestReadContacts and
                    // requestSendSms use their own texts.
                    ToastUtils.showToast(activity.getString(R.string.permission_ondenied_cant_do_next));
                }
            }
        }, Manifest.permission.CAMERA);
    }


    /**
     * Same pattern as every show...Dialog method here: confirm opens the permission settings with
     * this dialog's request code, and cancel does nothing.
     */
    private void showCameraPhotoDialog(Activity activity) {
        DialogPermission dialogPermission = new DialogPermission(activity, DialogPermission.PERMISSION_TYPE.CAMERA_PHOTO);
        dialogPermission.setCallback(new DialogPermission.DialogCameraCallback() {
            @Override
            public void confirm() {
                IntentUtils.openPermissionSettings(activity, requestCodeCamera);
            }

            @Override
            public void cancel() {

            }
        });
        dialogPermission.showDialog();
    }
    /**
     * 请求读取联系人权限
     */
    public void requestReadContacts(FragmentActivity activity, OnPermissionGranted runnable) {
        // Same flow as requestCamera, but for READ_CONTACTS. The revoked case shows the
        // CONTACTS_SMS dialog with requestCodeContactsSms, and the toast uses a contacts-specific
        // message.
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {
                runnable.onGranted();
            }

            @Override
            public void onDenied(List<String> permission) {

                if (ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.READ_CONTACTS)) {
                    showContactsSmsDialog(activity);
                } else {
                    ToastUtils.showToast(activity.getString(R.string.read_contacts_permissions_denial));
                }
            }
        }, Manifest.permission.READ_CONTACTS);
    }

    private void showContactsSmsDialog(Activity activity) {
        DialogPermission dialogPermission = new DialogPermission(activity, DialogPermission.PERMISSION_TYPE.CONTACTS_SMS);
        dialogPermission.setCallback(new DialogPermission.DialogCameraCallback() {
            @Override
            public void confirm() {
                IntentUtils.openPermissionSettings(activity, requestCodeContactsSms);
            }

            @Override
            public void cancel() {

            }
        });
        dialogPermission.showDialog();
    }

    /**
     * 添加联系人时,检查读写权限
     *
     * @param activity       activity
     * @param localPhoneList 要添加的联系人列表
     */

    public void importLocalContacts(FragmentActivity activity, List<LocalPhoneItem> localPhoneList) {
        // Asks for WRITE_CONTACTS and READ_CONTACTS together. Adding starts only when
        // RxPermissions reports both granted.
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {
                // Adds each item in list order with one ContactsUtil.addContact call each. An
                // empty list adds nothing but still shows the success toast.
                for (int j = 0; j < localPhoneList.size(); j++) {
                    //添加联系人
                    ContactsUtil.addContact(activity, localPhoneList.get(j).getName(), localPhoneList.get(j).getPhone());
                }
                ToastUtils.showToast(activity.getString(R.string.localphone_update_ok));
            }


            @Override
            public void onDenied(List<String> permission) {
                // Both permissions must report revoked to reach the settings dialog; if only one
                // does, the user sees the toast. requestStorage, by contrast, accepts either one.
                if (ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.WRITE_CONTACTS)
                        && ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.READ_CONTACTS)) {
                    showContactsDialog(activity);
                } else {
                    ToastUtils.showToast(activity.getString(R.string.permission_ondenied_cant_do_next));
                }
            }
        }, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
    }


    /**
     * Uses the CONTACTS dialog type and requestCodeContacts, separate from the two CONTACTS_SMS
     * dialogs.
     */
    private void showContactsDialog(Activity activity) {
        DialogPermission dialogPermission = new DialogPermission(activity, DialogPermission.PERMISSION_TYPE.CONTACTS);
        dialogPermission.setCallback(new DialogPermission.DialogCameraCallback() {
            @Override
            public void confirm() {
                IntentUtils.openPermissionSettings(activity, requestCodeContacts);
            }

            @Override
            public void cancel() {

            }
        });
        dialogPermission.showDialog();
    }


    /**
     * Asks for CALL_PHONE, RECORD_AUDIO and CAMERA together. A grant triggers nothing here, so any
     * follow-up work stays with the caller.
     */
    public void requestPhoneRecordCamera(FragmentActivity activity) {
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(List<String> permission) {
                // Logs the still-missing permissions, for example [android.permission.CAMERA] when
                // only the camera was refused. It then shows the group dialog whether or not
                // anything is revoked.
                LogUtil.e("onDenied",permission.toString());
                showPermissionGroupDialog(activity);
            }
        }, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
               );
    }


    /**
     * Requests ACCESS_COARSE_LOCATION alone with no grant action. A revoked refusal leads to the
     * LOCAL dialog with requestCodeLocal; any other refusal leads to a toast.
     */
    public void requestLocation(FragmentActivity activity) {
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {


            }

            @Override
            public void onDenied(List<String> permission) {
                if (ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    showLocalDialog(activity);
                } else {
                    ToastUtils.showToast(activity.getString(R.string.permission_ondenied_cant_do_next));
                }
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    private void showLocalDialog(Activity activity) {
        DialogPermission dialogPermission = new DialogPermission(activity, DialogPermission.PERMISSION_TYPE.LOCAL);
        dialogPermission.setCallback(new DialogPermission.DialogCameraCallback() {
            @Override
            public void confirm() {
                IntentUtils.openPermissionSettings(activity, requestCodeLocal);
            }

            @Override
            public void cancel() {

            }
        });
        dialogPermission.showDialog();
    }

    /**
     * Starts QRCodeActivity only inside onGranted, so this path never opens the scanner without
     * CAMERA.
     */
    public void openQrCodeScanner(FragmentActivity activity) {
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {
                activity.startActivity(new Intent(activity, QRCodeActivity.class));
            }

            @Override
            public void onDenied(List<String> permission) {
                if (ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.CAMERA)) {
                    //显示相机权限对话框
                    showCameraDialog(activity);
                } else {
                    ToastUtils.showToast(activity.getString(R.string.permission_ondenied_cant_do_next));
                }
            }
        }, Manifest.permission.CAMERA);
    }

    /**
     * Differs from showCameraPhotoDialog only in the CAMERA dialog type. Both confirm with
     * requestCodeCamera.
     */
    private void showCameraDialog(Activity activity) {
        DialogPermission dialogPermission = new DialogPermission(activity, DialogPermission.PERMISSION_TYPE.CAMERA);
        dialogPermission.setCallback(new DialogPermission.DialogCameraCallback() {
            @Override
            public void confirm() {
                IntentUtils.openPermissionSettings(activity, requestCodeCamera);
            }

            @Override
            public void cancel() {

            }
        });
        dialogPermission.showDialog();
    }

    /**
     * Requests READ_CONTACTS alone, with no grant action. It differs from requestReadContacts in
     * the request code its settings dialog confirms with and in the generic toast text.
     */
    public void requestContactsSms(FragmentActivity activity) {
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {
            }
            @Override
            public void onDenied(List<String> permission) {
                // The revoked check and the dialog type match requestReadContacts. Only the
                // request code passed on confirm differs.
                if (ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.READ_CONTACTS)) {
                    showContactsSmsAltDialog(activity);
                } else {
                    ToastUtils.showToast(activity.getString(R.string.permission_ondenied_cant_do_next));
                }
            }
        }, Manifest.permission.READ_CONTACTS);
    }

    private void showContactsSmsAltDialog(Activity activity) {
        DialogPermission dialogPermission = new DialogPermission(activity, DialogPermission.PERMISSION_TYPE.CONTACTS_SMS);
        dialogPermission.setCallback(new DialogPermission.DialogCameraCallback() {
            @Override
            public void confirm() {
                IntentUtils.openPermissionSettings(activity, requestCodeContactsSmsAlt);
            }

            @Override
            public void cancel() {

            }
        });
        dialogPermission.showDialog();
    }


    /**
     * SEND_SMS counterpart of requestCamera. It runs the runnable on grant, shows the SMS dialog
     * with requestCodeSms when revoked, and shows an SMS-specific toast otherwise.
     */
    public void requestSendSms(FragmentActivity activity, OnPermissionGranted runnable) {
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {
                runnable.onGranted();
            }

            @Override
            public void onDenied(List<String> permission) {
                if (ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.SEND_SMS)) {
                    showSmsDialog(activity);
                } else {
                    ToastUtils.showToast(activity.getString(R.string.send_sms_permissions_denial));
                }
            }
        }, Manifest.permission.SEND_SMS);
    }

    private void showSmsDialog(Activity activity) {
        DialogPermission dialogPermission = new DialogPermission(activity, DialogPermission.PERMISSION_TYPE.SMS);
        dialogPermission.setCallback(new DialogPermission.DialogCameraCallback() {
            @Override
            public void confirm() {
                IntentUtils.openPermissionSettings(activity, requestCodeSms);
            }

            @Override
            public void cancel() {

            }
        });
        dialogPermission.showDialog();
    }


    /**
     * Adapts the one-method callback to OnRequestCallBack with an empty onFail. Refusals are then
     * handled only by the dialog or toast inside the other overload.
     */
    public void requestStorage(FragmentActivity activity, OnPermissionGranted runnable) {
        requestStorage(activity, new OnRequestCallBack() {
            @Override
            public void onSuccess() {
                runnable.onGranted();
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * Like requestStorage with OnPermissionGranted; onFail runs on refusal, after the dialog or
     * toast.
     */
    public void requestStorage(FragmentActivity activity, OnRequestCallBack callBack) {
        // Both storage permissions are requested at once, so onSuccess needs both to be granted.
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {
                callBack.onSuccess();
            }

            @Override
            public void onDenied(List<String> permission) {
                // Either storage permission reporting revoked is enough for the settings dialog,
                // unlike importLocalContacts, which needs both.
                if (ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ZGPermissionUtil.isPermissionRevoked(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    //show dialog to ask
                    showStorageDialog(activity);
                } else {
                    ToastUtils.showToast(activity.getString(R.string.permission_ondenied_cant_do_next));
                }
                // Runs right after the dialog is shown or the toast is posted, not after the user
                // answers. onFail therefore cannot depend on what happens in settings.
                callBack.onFail();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }


    /**
     * STORAGE dialog type, confirmed with requestCodeStorage.
     */
    private void showStorageDialog(Activity activity) {
        DialogPermission dialogPermission = new DialogPermission(activity, DialogPermission.PERMISSION_TYPE.STORAGE);
        dialogPermission.setCallback(new DialogPermission.DialogCameraCallback() {
            @Override
            public void confirm() {
                IntentUtils.openPermissionSettings(activity, requestCodeStorage);
            }

            @Override
            public void cancel() {

            }
        });
        dialogPermission.showDialog();
    }

    /**
     * 显示权限组对话框
     *
     * @param activity activity
     */
    public void showPermissionGroupDialog(FragmentActivity activity) {
        // Builds one row per permission asked by requestPhoneRecordCamera, in the same order. Each
        // row has a title, the shared hint text and whether that permission is granted at the
        // moment the dialog opens.
        List<PermissionData> list = new ArrayList<>();
        list.add(new PermissionData(activity.getString(R.string.permission_phone), activity.getString(R.string.permission_linphone_hint), ZGPermissionUtil.isPermissionGranted(activity, Manifest.permission.CALL_PHONE)));
        list.add(new PermissionData(activity.getString(R.string.permission_record), activity.getString(R.string.permission_linphone_hint), ZGPermissionUtil.isPermissionGranted(activity, Manifest.permission.RECORD_AUDIO)));
        list.add(new PermissionData(activity.getString(R.string.permission_camera), activity.getString(R.string.permission_linphone_hint), ZGPermissionUtil.isPermissionGranted(activity, Manifest.permission.CAMERA)));
        DialogPermissionGroup dialogPermissionGroup = new DialogPermissionGroup(activity, DialogPermissionGroup.PERMISSION_GROUP_TYPE.LINPHONE);
        dialogPermissionGroup.setCallback(new DialogPermissionGroup.DialogCameraCallback() {
            @Override
            public void confirm() {
                // Confirm passes requestCodeContacts, the same code showContactsDialog uses, so a
                // result with that code can come from either dialog.
                IntentUtils.openPermissionSettings(activity, requestCodeContacts);
            }

            // The only dialog in this class whose cancel has an effect: it finishes the calling
            // activity.
            @Override
            public void cancel() {
                // 直接退出
                activity.finish();
            }
        });
        dialogPermissionGroup.showPermissions(list);
    }

    /**
     * Taken by requestCamera, requestReadContacts, requestSendSms and the first requestStorage
     * overload. It has no failure method, so refusals reach callers only through
     * OnRequestCallBack.
     */
    public interface OnPermissionGranted {
        void onGranted();
    }

    /**
     * Outcome of requestStorage: granted or refused.
     */
    public interface OnRequestCallBack {
        void onSuccess();

        void onFail();
    }

}
