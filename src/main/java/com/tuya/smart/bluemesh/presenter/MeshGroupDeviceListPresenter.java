/*
 * Drives a screen for choosing which mesh devices belong to a group, either by creating a new
 * group or by editing an existing one. The constructor reads intent extras to pick create or edit
 * mode. It then loads the mesh's devices, filtered by main vendor id, into an unselected list and
 * a selected list. Taps move devices between these lists, and the view is refreshed after each
 * change. On confirm, edit mode compares the current selection with the snapshot taken at load
 * time, while create mode first gets a local id, asks for a name and creates the group. Both paths
 * end in operateDevice, which applies adds and removes through the model and reports progress and
 * results back through mHandler.
 */
package com.tuya.smart.bluemesh.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.user.api.IQurryDomainCallback;
import com.tuya.smart.api.router.UrlRouter;
import com.tuya.smart.bluemesh.R;
import com.tuya.smart.bluemesh.activity.MeshGroupListActivity;
import com.tuya.smart.bluemesh.adapter.MeshGroupAddFailListAdapter;
import com.tuya.smart.bluemesh.bean.MeshGroupFailBean;
import com.tuya.smart.bluemesh.callback.IMeshGetEnableGroupCallback;
import com.tuya.smart.bluemesh.callback.IMeshOperateGroupListener;
import com.tuya.smart.bluemesh.model.MeshGroupDeviceListModel;
import com.tuya.smart.bluemesh.util.ParseMeshUtils;
import com.tuya.smart.bluemesh.view.IMeshGroupDeviceListView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.panel.base.action.DeviceServiceManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.api.bluemesh.IAddGroupCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.uispecs.component.ProgressUtils;
import com.tuya.smart.uispecs.component.dialog.BooleanConfirmAndCancelListener;
import com.tuya.smart.uispecs.component.util.FamilyDialogUtils;
import com.tuya.smart.utils.ProgressUtil;
import com.tuya.smart.utils.ToastUtil;
import com.tuyasmart.stencil.event.EventSender;
import com.tuyasmart.stencil.event.type.PageCloseEventModel;
import com.tuyasmart.stencil.utils.MessageUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class MeshGroupDeviceListPresenter extends BasePresenter implements IMeshGroupListPresenter {
    /**
     * Message codes handled by handleMessage. The failure codes expect a Result in msg.obj, and
     * WHAT_ADD_GROUP_SUCCESS expects a Long group id.
     */
    public static final int WHAT_QUERY_DEVICES_FAILURE = 1;

    public static final int WHAT_QUERY_DEVICES_SUCCESS = 2;

    public static final int WHAT_ADD_GROUP_FAILURE = 3;

    public static final int WHAT_ADD_GROUP_SUCCESS = 4;

    public static final int WHAT_EDIT_DEVICE_FAILURE = 5;

    public static final int WHAT_EDIT_DEVICE_SUCCESS = 6;

    public static final int WHAT_DELETE_DEVICE_SUCCESS = 8;
    private static final String TAG = "GroupDeviceListPresenter";
    public static final String MESH_HELP_URL = "https://help.example/faq/mesh2";

    protected static final int MODE_CREATE = 1;
    protected static final int MODE_EDIT = 2;
    /**
     * Starts at 0 and is set by initData. getData and doConfirm test only for MODE_CREATE, so any
     * other value takes their edit branches.
     */
    protected int MODE = 0;

    protected GroupBean groupBean;
    protected IMeshGroupDeviceListView mView;

    /**
     * Toggling moves a DeviceBean between this list and mAddDeviceBean, so after loading, a device
     * sits in just one of the two.
     */
    protected ArrayList<DeviceBean> mFoundDeviceBean = new ArrayList<>(); //未选中的设备
    protected ArrayList<DeviceBean> mAddDeviceBean = new ArrayList<>(); //选中的设备
    /**
     * The two mOld lists are the baseline that getAddDevice and getDeleteDevice compare against.
     * In create mode mOldAddDeviceBean stays empty, so every selected device counts as an add.
     */
    protected ArrayList<DeviceBean> mOldFoundDeviceBean = new ArrayList<>(); //第一次查询出来的可用设备
    protected ArrayList<DeviceBean> mOldAddDeviceBean = new ArrayList<>(); //第一次查询出来的已选中设备

    protected Activity mActivity;
    protected String mVendorId;
    protected ITuyaBlueMeshDevice mTuyaBlueMesh;
    protected ITuyaGroup mGroup;
    protected String groupName;
    protected MeshGroupDeviceListModel mMeshGroupDeviceListModel;
    protected long mGroupId;
    protected String mMeshId;

    /**
     * The order matters: the model must exist, and initData must set MODE, mMeshId and mVendorId,
     * before getData reads them.
     */
    public MeshGroupDeviceListPresenter(MeshGroupListActivity activity, IMeshGroupDeviceListView view) {
        this.mActivity = activity;
        this.mView = view;
        initModel();
        initData();
        getData();
    }

    protected void initModel() {
        mMeshGroupDeviceListModel = new MeshGroupDeviceListModel(mActivity);
    }

    protected void initData() {
        // The group id may arrive as a long extra or as a string extra. A string is parsed with
        // Long.parseLong, which throws on non-numeric text. If neither extra is present, the id
        // stays -1, which selects create mode.
        long groupIdLong = mActivity.getIntent().getLongExtra("groupId", -1);
        if (groupIdLong == -1) {
            String groupId = mActivity.getIntent().getStringExtra("groupId");
            if (null != groupId && !groupId.isEmpty()) {
                groupIdLong = Long.parseLong(groupId);
            }
        }

        L.d(TAG, "groupId=" + groupIdLong);

        // This vendor id from the extra is the default. In edit mode it is replaced by the group's
        // category whenever the group bean has one.
        if (mActivity.getIntent().getStringExtra("extra_vendor_id") != null) {
            mVendorId = ParseMeshUtils.getDeviceMainVenderId(mActivity.getIntent().getStringExtra("extra_vendor_id"));
        }

        mMeshId = mActivity.getIntent().getStringExtra("meshId");
        mTuyaBlueMesh = getMeshDevice(mMeshId);
        if (groupIdLong != -1) {
            mGroupId = groupIdLong;
            this.MODE = MODE_EDIT;
            // A missing group bean here leaves groupName null; initGroup looks the bean up again
            // and shows a toast if it is still missing.
            groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
            if (groupBean != null) {
                if (groupBean.getCategory() != null) {
                    mVendorId = ParseMeshUtils.getDeviceMainVenderId(groupBean.getCategory());
                }
                groupName = groupBean.getName();
            }
        } else {
            //创建模式
            this.MODE = MODE_CREATE;
        }
    }

    /**
     * Returns devices selected at load time that are no longer selected, using List.contains and
     * therefore DeviceBean.equals. Example: old selection {A, B} and current selection {B, C} give
     * {A}.
     */
    public ArrayList<DeviceBean> getDeleteDevice() {
        ArrayList<DeviceBean> removeList = new ArrayList<>();

        for (DeviceBean deviceBean : mOldAddDeviceBean) {
            if (!mAddDeviceBean.contains(deviceBean)) {
                removeList.add(deviceBean);
            }
        }

        L.e(TAG, "getDeleteDevice:" + removeList.size());
        return removeList;
    }

    /**
     * The mirror of getDeleteDevice: with old selection {A, B} and current selection {B, C}, this
     * returns {C}. In create mode it returns every selected device.
     */
    public ArrayList<DeviceBean> getAddDevice() {
        ArrayList<DeviceBean> addList = new ArrayList<>();

        for (DeviceBean deviceBean : mAddDeviceBean) {
            if (!mOldAddDeviceBean.contains(deviceBean)) addList.add(deviceBean);
        }

        L.e(TAG, "getAddDevice:" + addList.size());
        return addList;
    }

    /**
     * Keeps a device only when the main vendor id parsed from its category equals mVendorId.
     * TextUtils.equals also counts two nulls as a match.
     */
    protected boolean filterDevice(DeviceBean deviceBean) {
        return TextUtils.equals(ParseMeshUtils.getDeviceMainVenderId(deviceBean.getCategory()), mVendorId);
    }

    protected ITuyaBlueMeshDevice getMeshDevice(String meshId) {
        return TuyaHomeSdk.newBlueMeshDeviceInstance(mMeshId);
    }

    protected ITuyaGroup getMeshGroupInstance(long groupId) {
        return TuyaHomeSdk.newBlueMeshGroupInstance(mGroupId);
    }

    @Override
    public void onClickSelect(int currentStatus, DeviceBean deviceBean) {
        // Offline devices cannot be toggled; tapping one opens the help prompt instead. A
        // currentStatus of 1 means the device is currently selected, so tapping it removes it.
        if (!deviceBean.getIsOnline()) {
            showHelpPageDialog();
            return;
        }

        if (currentStatus == 1) {
            removeDeviceToMeshGroup(deviceBean);
        } else {
            addDeviceToMeshGroup(deviceBean);
        }
    }

    /**
     * Moves the device from unselected to selected and pushes both lists to the view.
     */
    public void addDeviceToMeshGroup(DeviceBean deviceBean) {
        L.e(TAG, "addDeviceToMeshGroup  getDevId：" + deviceBean.getDevId());
        mFoundDeviceBean.remove(deviceBean);
        mAddDeviceBean.add(deviceBean);
        updateDeviceList();
    }

    /**
     * The reverse move; the device is appended to the end of the unselected list.
     */
    public void removeDeviceToMeshGroup(DeviceBean deviceBean) {
        mAddDeviceBean.remove(deviceBean);
        mFoundDeviceBean.add(deviceBean);
        updateDeviceList();
    }

    public void getData() {

        // Create mode only lists candidates. Edit mode also needs the group instance and its
        // current members.
        if (MODE == MODE_CREATE) {
            queryMeshDevices();
        } else {
            initGroup();
        }
    }

    /**
     * Re-reads the group bean from the SDK cache. The group instance is created only when the bean
     * exists, so checkGroupInit fails if the bean is missing.
     */
    private void initGroup() {
        groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
        if (groupBean != null) {
            mGroup = getMeshGroupInstance(mGroupId);
            queryDevicesByGroupId();
        } else {
            ToastUtil.shortToast(mActivity, "group init fail");
        }
    }

    /**
     * In create mode every filtered device starts unselected. The message handler for
     * WHAT_QUERY_DEVICES_SUCCESS refreshes the view from the fields and ignores msg.obj.
     */
    protected void queryMeshDevices() {
        mFoundDeviceBean.clear();
        List<DeviceBean> devices = TuyaHomeSdk.getDataInstance().getMeshDeviceList(mMeshId);
        for (DeviceBean device : devices) {
            if (!filterDevice(device)) continue;
            mFoundDeviceBean.add(device);
            mOldFoundDeviceBean.add(device);
        }
        mHandler.sendMessage(MessageUtil.getResultMessage(WHAT_QUERY_DEVICES_SUCCESS, mFoundDeviceBean));
    }

    public boolean checkGroupInit() {
        if (mGroup == null) {
            ToastUtil.shortToast(mActivity, "group init fail");
            return false;
        }
        return true;
    }

    /**
     * Rebuilds both lists from the cache. It lists the mesh's filtered devices as unselected, then
     * moves those whose devId appears in the group's device list into the selected list.
     */
    public void queryDevicesByGroupId() {
        mFoundDeviceBean.clear();
        mAddDeviceBean.clear();
        List<DeviceBean> devices = TuyaHomeSdk.getDataInstance().getMeshDeviceList(mMeshId);
        for (DeviceBean device : devices) {
            if (!filterDevice(device)) continue;
            mFoundDeviceBean.add(device);
            L.d("mesh_debug", "bean--->  nodeid:" + device.getNodeId() + "  productId:" + device.getProductId() + "   devId:" + device.getDevId());
        }

        List<DeviceBean> deviceBeans = TuyaHomeSdk.getDataInstance().getGroupDeviceList(mGroupId);
        if (deviceBeans != null && deviceBeans.size() > 0) {
            List<DeviceBean> tempFound = new ArrayList<>();
            tempFound.addAll(mFoundDeviceBean);
            // Iterates over a copy because matched devices are removed from mFoundDeviceBean
            // inside the loop. Removing from the list being iterated would throw
            // ConcurrentModificationException.
            for (DeviceBean foundDevice : tempFound) {

                for (DeviceBean groupDevice : deviceBeans) {

                    // Matches by devId, because the group list and the mesh list come from
                    // separate cache calls.
                    if (groupDevice.getDevId().equals(foundDevice.getDevId())) {
                        mAddDeviceBean.add(foundDevice);
                        mFoundDeviceBean.remove(foundDevice);
                    }
                }
            }
            // The baselines are filled only when the group has members. For an empty group they
            // stay empty, and every device selected later counts as an add.
            mOldAddDeviceBean.addAll(mAddDeviceBean);
            mOldFoundDeviceBean.addAll(mFoundDeviceBean);
        }

        updateDeviceList();
    }


    /**
     * Collects the devIds of the selected devices in selection order.
     */
    private List<String> getSelectedDeviceIds() {
        List<String> result = new ArrayList<>();
        for (DeviceBean deviceBean : mAddDeviceBean) {
            result.add(deviceBean.getDevId());
        }
        return result;
    }


    @Override
    public void doConfirm() {
        // Create mode needs a free local group id from the model before a name can be chosen. A
        // loading indicator covers the request and is hidden on both outcomes.
        if (MODE == MODE_CREATE) {
            ProgressUtil.showLoading(mActivity, mActivity.getString(R.string.loading));
            mMeshGroupDeviceListModel.getEnableGroupId(mMeshId, new IMeshGetEnableGroupCallback() {
                @Override
                public void onFail(String err) {
                    L.d(TAG, "request localId fail:" + err);
                    ProgressUtil.hideLoading();
                    ToastUtil.shortToast(mActivity, err);
                }

                @Override
                public void onSuccess(String localId) {
                    L.d(TAG, "request localId " + localId);
                    ProgressUtil.hideLoading();
                    // Presets the name dialog with a default derived from the local id; see
                    // getGroupName.
                    groupName = getGroupName(localId);
                    // Hops to the Android main thread before showing the dialog, so the dialog
                    // does not depend on which thread delivers onSuccess.
                    Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            showInputNameDialog(localId);
                        }
                    });

                }
            });

        } else {
            // With no changes in edit mode, the screen just closes and no SDK calls are made.
            if (getAddDevice().isEmpty() && getDeleteDevice().isEmpty()) {
                mView.finishActivity();
            } else {
                operateDevice();
            }

        }
    }

    /**
     * Applies the selection changes to mGroup and shows a progress dialog. Its text is
     * "count/total" plus a tip; with 2 adds and 1 removal it starts as "0/3". The lists are
     * computed once here and captured for the callbacks.
     */
    public void operateDevice() {
        ArrayList<DeviceBean> addList = getAddDevice();
        ArrayList<DeviceBean> deleteList = getDeleteDevice();
        String progressFormat = "%s/" + (addList.size() + deleteList.size()) + "  " + mActivity.getString(R.string.ty_mesh_ble_add_group_tip);

        final Dialog dialog = new Dialog(mActivity, com.tuya.smart.base.R.style.TY_Progress_Dialog);
        dialog.setContentView(R.layout.bluemesh_dialog_progress);
        final TextView view = dialog.findViewById(com.tuya.smart.base.R.id.progress_dialog_message);
        view.setText(String.format(progressFormat, "0"));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The model call is queued on mHandler with a 1000 ms delay. If the screen is destroyed
        // first, onDestroy removes it before it runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMeshGroupDeviceListModel.operateDevice(mGroup, addList, deleteList, new IMeshOperateGroupListener() {
                    @Override
                    public void operateSuccess(DeviceBean deviceBean, int success) {
                        L.d(TAG, "operateSuccess bean:" + deviceBean.getName() + "success " + success);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setText(String.format(progressFormat, "" + success));
                            }
                        });

                    }

                    @Override
                    public void operateFail(DeviceBean deviceBean, int failCount) {
                        L.d(TAG, "operateFail bean:" + deviceBean.getName() + "success " + failCount);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setText(String.format(progressFormat, "" + failCount));
                            }
                        });
                    }

                    @Override
                    public void operateFinish(final ArrayList<MeshGroupFailBean> failList) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (failList == null || failList.isEmpty()) {
                                    showOperateSuccessDialog();
                                } else {
                                    showOperateFaileDialog(failList, addList.size() + deleteList.size());
                                }
                                if (failList != null) {
                                    for (MeshGroupFailBean deviceBean : failList) {
                                        L.e(TAG, "operateFinish fail:" + deviceBean.getName() );
                                    }
                                }
                                dialog.cancel();
                            }
                        });
                    }
                });
            }
        }, 1000);
    }

    private void updateDeviceList() {
        mView.updateAddDeviceList(mAddDeviceBean, mFoundDeviceBean);
        mView.loadFinish();
    }

    /*
    赋值group名称
     */
    protected String getGroupName(String meshGroupId) {
        // Parses the local id as hexadecimal and subtracts 32768 (0x8000). Example: "8003" gives
        // 32771, then 3, so the name is the group label followed by 3. "8000" gives 0, so the
        // label is used alone. Non-hex text throws NumberFormatException.
        int temp = Integer.parseInt(meshGroupId, 16);
        int result = temp - 32768;
        if (result > 0) {
            return mActivity.getString(R.string.group_item_flag) + result;
        } else {
            return mActivity.getString(R.string.group_item_flag);
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Runs results that were posted as messages: it shows toasts, closes the screen and sends
        // navigation events, then defers to BasePresenter.
        switch (msg.what) {

            case WHAT_QUERY_DEVICES_FAILURE:
                ToastUtil.showToast(mActivity, ((Result) msg.obj).getError());
                break;
            case WHAT_ADD_GROUP_FAILURE:
                ToastUtil.showToast(mActivity, ((Result) msg.obj).getError());
                break;
            case WHAT_EDIT_DEVICE_FAILURE:
                ToastUtil.showToast(mActivity, ((Result) msg.obj).getError());
                break;
            // After a group is dismissed in edit mode, the previous activity is closed as well and
            // a PageCloseEventModel is posted.
            case WHAT_DELETE_DEVICE_SUCCESS:
                L.e(TAG, "WHAT_DELETE_DEVICE_SUCCESS ");
                ToastUtil.showToast(mActivity, mActivity.getString(R.string.success));
                mView.finishActivity();
                if (MODE == MODE_EDIT) {
                    EventSender.closeBeforeActivity();
                    TuyaSdk.getEventBus().post(new PageCloseEventModel());
                }
                break;
            case WHAT_QUERY_DEVICES_SUCCESS:
                updateDeviceList();
                break;
            // Registers the new group id with DeviceServiceManager and closes this screen. Only
            // create mode then closes the previous page and jumps to the group page.
            case WHAT_ADD_GROUP_SUCCESS:
                ToastUtil.showToast(mActivity, mActivity.getString(R.string.success));
                DeviceServiceManager.onGroupAdd((Long) msg.obj);
                mView.finishActivity();
                if (MODE == MODE_CREATE) {
                    EventSender.closeBeforeActivity();
                    EventSender.sendJumpToGroupPage((Long) msg.obj);
                }
                break;
            case WHAT_EDIT_DEVICE_SUCCESS:
                ToastUtil.showToast(mActivity, mActivity.getString(R.string.success));
                mView.finishActivity();

                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void doBack() {
        mView.finishActivity();
    }


    @Override
    public void onDestroy() {
        // Releases the SDK mesh and group instances this presenter created, if they were created.
        if (mTuyaBlueMesh != null) {
            mTuyaBlueMesh.onDestroy();
        }
        if (mGroup != null) {
            mGroup.onDestroy();
        }
        // Drops a pending delayed group operation and its progress updates.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The name field is prefilled with groupName, which is set from the local id in doConfirm.
     */
    public void showInputNameDialog(final String localId) {
        FamilyDialogUtils.simpleInputDialog(mActivity
                , mActivity.getString(R.string.group_rename_dialog_title)
                , ""
                , groupName
                , mActivity.getString(R.string.ty_cancel)
                , mActivity.getString(R.string.ty_confirm)
                , new FamilyDialogUtils.InputDialogListener() {
                    @Override
                    public boolean onConfirm(String newName) {
                        // An empty name, or one longer than 25 characters, returns false with a
                        // toast, and no group is created.
                        if (TextUtils.isEmpty(newName)) {
                            ToastUtil.shortToast(mActivity, R.string.group_add_name_empty);
                            return false;
                        }

                        if (newName.length() > 25) {
                            ToastUtil.shortToast(mActivity, "Group name is to long");
                            return false;
                        }
                        createMeshGroup(newName, localId);
                        return true;
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    public void createMeshGroup(final String name, String localId) {
        L.e(TAG, "createMeshGroup  localId:" + localId);
        // Creates the group on the mesh using the entered name, the vendor id and the local id
        // that was reserved earlier. Errors only log and show a toast, so no group id is stored.
        mTuyaBlueMesh.addGroup(name, mVendorId, localId, new IAddGroupCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                L.e(TAG, "addMeshDevicetoGroup error " + errorCode + "  " + errorMessage);
                ToastUtil.showToast(mActivity, mActivity.getString(R.string.ty_ez_status_failed_android));
            }

            @Override
            public void onSuccess(long groupId) {
                L.d(TAG, "addMeshDevicetoGroup onSuccess ");
                // The id, bean and group instance are stored before operateDevice runs, because
                // operateDevice passes mGroup to the model and the later dialogs report mGroupId.
                mGroupId = groupId;
                groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
                mGroup = getMeshGroupInstance(groupId);
                groupName = name;
                operateDevice();
            }
        });
    }


    /**
     * Shown when an offline device is tapped. gotoHelp runs from onCancelClick, while
     * onConfirmClick does nothing.
     */
    public void showHelpPageDialog() {
        FamilyDialogUtils.showConfirmAndCancelDialog(mActivity
                , mActivity.getString(R.string.ty_simple_confirm_title)
                , mActivity.getString(R.string.ty_mesh_ble_group_unadmin)
                , mActivity.getString(R.string.cancel_tip)
                , mActivity.getString(R.string.ty_mesh_ble_open_help)
                , new FamilyDialogUtils.ConfirmAndCancelListener() {
                    @Override
                    public void onConfirmClick() {

                    }

                    @Override
                    public void onCancelClick() {
                        gotoHelp();
                    }
                });
    }

    private void gotoHelp() {
        ProgressUtils.showLoadingViewFullPage(mActivity);
        // Looks up the help page URL by the "faq" biz code and the "mesh2" key. The page opens
        // through UrlRouter with a title in the bundle, and the full-page loader is hidden on both
        // outcomes.
        TuyaHomeSdk.getUserInstance().queryDomainByBizCodeAndKey("faq", "mesh2", new IQurryDomainCallback() {
            @Override
            public void onError(String code, String error) {
                ProgressUtils.hideLoadingViewFullPage();
                ToastUtil.shortToast(mActivity, error);
            }

            @Override
            public void onSuccess(String url) {
                ProgressUtils.hideLoadingViewFullPage();
                Bundle bundle = new Bundle();
                bundle.putString("Title", mActivity.getString(R.string.ty_mesh_ble_user_help_title));
                UrlRouter.execute(UrlRouter.makeBuilder(mActivity, url, bundle));
            }

        });
    }

    /**
     * Confirming dismisses the current group; cancelling does nothing.
     */
    private void showEmptyListDialog() {

        FamilyDialogUtils.showConfirmAndCancelDialog(mActivity
                , mActivity.getString(R.string.ty_simple_confirm_title)
                , mActivity.getString(R.string.ty_mesh_ble_group_nodevice)
                , mActivity.getString(R.string.operation_delete)
                , mActivity.getString(R.string.cancel)
                , new FamilyDialogUtils.ConfirmAndCancelListener() {
                    @Override
                    public void onConfirmClick() {
                        dismissGroup();
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    /**
     * Needs an initialized mGroup. A failed dismissal is only logged. Success goes through
     * WHAT_DELETE_DEVICE_SUCCESS, which shows a toast and closes the screen.
     */
    public void dismissGroup() {
        if (!checkGroupInit()) {
            return;
        }
        mGroup.dismissGroup(new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                L.e(TAG, "dismissGroup fail " + errorCode + "  " + errorMessage);
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "dismissGroup success ");
                mHandler.sendEmptyMessage(WHAT_DELETE_DEVICE_SUCCESS);
            }
        });
    }

    /**
     * Returns true if any device of the mesh is reachable locally, and false for a null or empty
     * device list.
     */
    public boolean checkIsLocalOnline() {
        List<DeviceBean> deviceBeans = TuyaHomeSdk.getDataInstance().getMeshDeviceList(mMeshId);
        if (deviceBeans == null || deviceBeans.isEmpty()) {
            return false;
        }
        for (DeviceBean deviceBean : deviceBeans) {
            if (deviceBean.getIsLocalOnline()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Lists the devices whose operations failed. On confirm in create mode, if all operations
     * failed (for example 3 of 3), the group is still registered and the screen closes without
     * jumping. A partial failure such as 1 of 3 sends WHAT_ADD_GROUP_SUCCESS, which jumps to the
     * group page. In edit mode the screen just closes.
     */
    public void showOperateFaileDialog(final ArrayList<MeshGroupFailBean> failList, final int subOperateCount) {
        final MeshGroupAddFailListAdapter failListAdapter = new MeshGroupAddFailListAdapter(mActivity);
        failListAdapter.setData(failList);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.bluemesh_dialog_custom_list, null);
        RecyclerView recyclerView = view.findViewById(R.id.dialog_simple_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(failListAdapter);

        FamilyDialogUtils.showCustomDialog(mActivity
                , mActivity.getString(R.string.ty_mesh_ble_group_list_failure)
                , ""
                , mActivity.getString(R.string.ty_alert_confirm)
                , ""
                , false
                , view
                , new BooleanConfirmAndCancelListener() {

                    @Override
                    public boolean onConfirm(Object o) {
                        if (
                                MODE == MODE_CREATE) {
                            if (failList.size() == subOperateCount) {
                                DeviceServiceManager.onGroupAdd(mGroupId);
                                mView.finishActivity();
                                EventSender.closeBeforeActivity();
                            } else {
                                mHandler.sendMessage(MessageUtil.getMessage(WHAT_ADD_GROUP_SUCCESS, mGroupId));
                            }
                        } else {
                            mView.finishActivity();
                        }

                        return false;
                    }

                    @Override
                    public boolean onCancel(Object o) {
                        return false;
                    }
                });

    }

    /**
     * Asks whether to keep unsaved changes. Index 0 (save) runs doConfirm, index 1 (discard)
     * closes the screen, and cancel does nothing.
     */
    public void showSaveDialog() {
        FamilyDialogUtils.centerChooseDialog(mActivity
                , mActivity.getString(R.string.ty_mesh_ble_group_list_save)
                , ""
                , new String[]{mActivity.getString(R.string.save), mActivity.getString(R.string.ty_mesh_ble_discard)}
                , mActivity.getString(R.string.cancel)
                , new FamilyDialogUtils.SingleChooseListener() {
                    @Override
                    public void onChoose(int chooseIndex) {
                        if (chooseIndex == 0) {
                            doConfirm();
                        } else if (chooseIndex == 1) {
                            mView.finishActivity();
                        }
                    }

                    @Override
                    public void onCancelClick() {

                    }
                });
    }

    /**
     * Shows no dialog of its own. It posts WHAT_ADD_GROUP_SUCCESS with the current group id, so
     * handleMessage shows the success toast and performs the navigation.
     */
    public void showOperateSuccessDialog() {
        mHandler.sendMessage(MessageUtil.getMessage(WHAT_ADD_GROUP_SUCCESS, mGroupId));
    }
}
