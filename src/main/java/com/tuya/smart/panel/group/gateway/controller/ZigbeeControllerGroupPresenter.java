/*
 * Drives the screen where a zigbee controller's group members are chosen. It fetches candidate
 * devices and shows them with online ones first. It compares the user's checks against the ids
 * that were checked at load time, then runs gateway removals, then additions, then a cloud save.
 * Each model reply arrives in handleMessage, which starts the next step, and any failed ids open a
 * result screen whose return adjusts the list before saving. initData must run first, because it
 * sets the controller id, group id, mesh id and category that every later call uses.
 */
package com.tuya.smart.panel.group.gateway.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.api.service.MicroServiceManager;
import com.tuya.smart.commonbiz.api.family.AbsFamilyService;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.network.error.api.NetworkErrorHandler;
import com.tuya.smart.panel.R;
import com.tuya.smart.panel.base.event.ZigbeeConfigData;
import com.tuya.smart.panel.group.activity.AddGroupDeviceResultActivity;
import com.tuya.smart.panel.group.bean.GroupDeviceDetailBean;
import com.tuya.smart.panel.group.view.IGroupDeviceListView;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuya.smart.sdk.bean.ZigbeeGroupCreateResultBean;
import com.tuya.smart.uispecs.component.util.FamilyDialogUtils;
import com.tuya.smart.utils.ToastUtil;
import com.tuyasmart.stencil.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class ZigbeeControllerGroupPresenter extends BasePresenter {

    private Context mContext;
    private IZigbeeControllerGroupModel mModel;
    private IGroupDeviceListView mView;
    /**
     * Rebuilt from the view's checked items on each menu click; onActivityResult edits it in place
     * before the save.
     */
    private List<String> mSelectedDeviceIds = new ArrayList<>();

    /**
     * Diff lists for one save: the devices to remove, the devices to add, and the ids that were
     * checked when the list was loaded.
     */
    private List<String> mEditToDeleteDeviceIds = new ArrayList<>();
    private List<String> mEditToAddDeviceIds = new ArrayList<>();
    private List<String> mEditOriginalDeviceIds = new ArrayList<>();

    /**
     * Request code for the result screen that is opened when some ids fail.
     */
    public static final int BACK_FROM_RESULT_CODE = 0xc0;
    /**
     * Per-save outcome lists filled from the gateway result beans; only the failure lists decide
     * whether the result screen appears.
     */
    private List<String> mAddSuccessDeviceIds = new ArrayList<>();
    private List<String> mAddFailDeviceIds = new ArrayList<>();
    private List<String> mDelSuccessDeviceIds = new ArrayList<>();
    private List<String> mDelFailDeviceIds = new ArrayList<>();
    private String mDevId;
    private String mLocalId;
    private String mMeshId;
    private String mCategoryCode;
    /**
     * Stays -1 when no family service is found, and is then sent as-is to the query and save
     * calls.
     */
    private long mHomeId = -1;
    private boolean isMDevIdAlreadyChecked; //mDevId is original in current group

    public ZigbeeControllerGroupPresenter(Context context, IGroupDeviceListView view) {
        mContext = context;
        mView = view;
        // The model posts its results to mHandler, and they arrive in handleMessage.
        mModel = new ZigbeeControllerGroupModel(mContext, mHandler);
        AbsFamilyService familyService = MicroServiceManager.getInstance().findServiceByInterface(AbsFamilyService.class.getName());
        if (familyService != null) {
            mHomeId = familyService.getCurrentHomeId();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case ZigbeeControllerGroupModel.WHAT_QUERY_ZIGBEE_DEVICE_GROUP_FAILURE:
                // The failure cases read msg.obj as a Result that holds the error code and text.
                NetworkErrorHandler.showErrorTip(mContext, ((Result) msg.obj).getErrorCode(), ((Result) msg.obj).getError());
                mView.loadFinish();
                break;
            case ZigbeeControllerGroupModel.WHAT_QUERY_ZIGBEE_DEVICE_GROUP_SUCCESS:
                mView.loadFinish();
                updateDeviceListGroupView((ArrayList<GroupDeviceRespBean>) ((Result) msg.obj).getObj());
                break;
            case ZigbeeControllerGroupModel.WHAT_SAVE_ZIGBEE_DEVICE_GROUP_FAILURE:
                NetworkErrorHandler.showErrorTip(mContext, ((Result) msg.obj).getErrorCode(), ((Result) msg.obj).getError());
                break;
            case ZigbeeControllerGroupModel.WHAT_SAVE_ZIGBEE_DEVICE_GROUP_SUCCESS:
                // The save is the last step: the screen closes and a ZigbeeConfigData event is
                // posted on the SDK event bus.
                mView.finishActivity();
                TuyaSmartSdk.getEventBus().post(new ZigbeeConfigData());
                break;
            case ZigbeeControllerGroupModel.WHAT_ADD_ZIGBEE_DEVICE_GROUP_FAILURE:
                mView.loadFinish();
                NetworkErrorHandler.showErrorTip(mContext, ((Result) msg.obj).getErrorCode(), ((Result) msg.obj).getError());
                break;
            case ZigbeeControllerGroupModel.WHAT_ADD_ZIGBEE_DEVICE_GROUP_SUCCESS:
                mView.loadFinish();
                operateAddData(((ZigbeeGroupCreateResultBean) ((Result) msg.obj).getObj()));
                break;
            // A failed removal does not stop pending additions; its devices count as failed to
            // leave. The error tip is shown only when nothing is left to add.
            case ZigbeeControllerGroupModel.WHAT_DEL_ZIGBEE_DEVICE_GROUP_FAILURE:
                if (mEditToAddDeviceIds.size() > 0) {
                    mDelFailDeviceIds.addAll(mEditToDeleteDeviceIds);
                    mModel.addGateWayZigbeeGroup(mMeshId, mLocalId, mEditToAddDeviceIds);
                } else {
                    mView.loadFinish();
                    NetworkErrorHandler.showErrorTip(mContext, ((Result) msg.obj).getErrorCode(), ((Result) msg.obj).getError());
                }
                break;
            case ZigbeeControllerGroupModel.WHAT_DEL_ZIGBEE_DEVICE_GROUP_SUCCESS:
                // A successful removal may still be followed by additions; see operateDelData.
                operateDelData(((ZigbeeGroupCreateResultBean) ((Result) msg.obj).getObj()));
                break;
        }
        return super.handleMessage(msg);
    }

    private void operateAddData(ZigbeeGroupCreateResultBean bean) {
        if (bean == null) {
            return;
        }
        // Each list is replaced only when the bean has entries, so an empty side keeps its
        // contents, which updateZigbeeGroup cleared at the start of the save.
        if (bean.getSuccess() != null && bean.getSuccess().size() > 0) {
            mAddSuccessDeviceIds.clear();
            mAddSuccessDeviceIds.addAll(bean.getSuccess());
        }
        if (bean.getFailure() != null && bean.getFailure().size() > 0) {
            mAddFailDeviceIds.clear();
            mAddFailDeviceIds.addAll(bean.getFailure());
        }
        goToShowUpdateGroupResult();
    }

    private void operateDelData(ZigbeeGroupCreateResultBean bean) {
        if (bean != null) {
            if (bean.getSuccess() != null && bean.getSuccess().size() > 0) {
                mDelSuccessDeviceIds.clear();
                mDelSuccessDeviceIds.addAll(bean.getSuccess());
            }
            if (bean.getFailure() != null && bean.getFailure().size() > 0) {
                mDelFailDeviceIds.clear();
                mDelFailDeviceIds.addAll(bean.getFailure());
            }
        }
        // Removals run first; once they are recorded, pending additions are sent and the outcome
        // is judged after the add reply instead.
        if (mEditToAddDeviceIds.size() > 0) {
            if (mModel != null) {
                mModel.addGateWayZigbeeGroup(mMeshId, mLocalId, mEditToAddDeviceIds);
            }
        } else {
            mView.loadFinish();
            goToShowUpdateGroupResult();
        }
    }

    private void goToShowUpdateGroupResult() {
        // With no failures, the checked ids are saved to the cloud right away. Example: original
        // [A, B], checked [B, C], A removed and C added without error, so [B, C] is saved.
        if ((mAddFailDeviceIds == null || mAddFailDeviceIds.size() <= 0)
                && (mDelFailDeviceIds == null || mDelFailDeviceIds.size() <= 0)) {
            updateZigbeeGroupDeviceList(mSelectedDeviceIds);
        } else {
            Intent intent = new Intent(mContext, AddGroupDeviceResultActivity.class);

            if (mAddFailDeviceIds != null && mAddFailDeviceIds.size() > 0) {
                // When the controller itself failed to join, only a notice dialog appears; no
                // result screen opens and nothing is saved.
                if (mAddFailDeviceIds.contains(mDevId)) {
                    FamilyDialogUtils.showConfirmAndCancelDialog(mContext, "", mContext.getString(R.string.group_save_fail), new FamilyDialogUtils.ConfirmListener() {
                        @Override
                        public void onConfirmClick() {

                        }
                    });
                    return;
                }
                intent.putStringArrayListExtra("add_group_device_fail_result", (ArrayList<String>) mAddFailDeviceIds);
            }
            if (mDelFailDeviceIds != null && mDelFailDeviceIds.size() > 0) {
                intent.putStringArrayListExtra("del_group_device_fail_result", (ArrayList<String>) mDelFailDeviceIds);
            }

            ActivityUtils.startActivityForResult((Activity) mContext, intent, BACK_FROM_RESULT_CODE, 0x03, false);
        }

    }

    public void onMenuItemClick() {

        List<String> deviceIds = getSelectedDeviceIds();
        // The toast appears only when nothing is checked and nothing was in the group; unchecking
        // every original member still goes on, which removes them all.
        if ((deviceIds == null || deviceIds.size() == 0)
                && (mEditOriginalDeviceIds == null || mEditOriginalDeviceIds.size() == 0)) {
            ToastUtil.shortToast(mContext, mContext.getString(R.string.group_add_no_devices_selected));
            return;
        }

        updateZigbeeGroup(deviceIds);
    }


    private List<String> getSelectedDeviceIds() {
        mSelectedDeviceIds.clear();
        for (GroupDeviceDetailBean devicesDetailBean : mView.getDeviceList()) {
            if (devicesDetailBean.isChecked()) {
                // The controller's own id never appears here, because updateDeviceListGroupView
                // keeps it out of the view's list.
                mSelectedDeviceIds.add(devicesDetailBean.getDeviceBean().getDevId());
            }
        }
        return mSelectedDeviceIds;
    }

    public void onDeviceClick(GroupDeviceDetailBean item) {

        // Toggles only the view item; no request is sent until the menu click.
        item.setChecked(!item.isChecked());
        mView.refreshList();
    }

    public void initData(String devId, String localId, String categoryCode) {
        mView.loadStart();
        mDevId = devId;
        mLocalId = localId;
        mCategoryCode = categoryCode;
        // mMeshId is left unchanged when the device is not in the local cache, and the query is
        // sent with it anyway.
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(mDevId);
        if (deviceBean != null) {
            mMeshId = deviceBean.getMeshId();
        }
        if (mModel != null) {
            mModel.queryZigbeeDeviceListToAddGroup(mHomeId, mDevId, mMeshId, mCategoryCode);
        }
    }

    public void onActivityResult() {
        // Ids whose removal failed are still in the group, so they go back into the list to save;
        // ids whose addition failed are taken out. Example: checked [B, C], removal of A failed,
        // addition of C failed, so [B, A] is saved.
        if (mDelFailDeviceIds != null && mDelFailDeviceIds.size() > 0) {
            for (String delFailDeviceId : mDelFailDeviceIds) {
                mSelectedDeviceIds.add(delFailDeviceId);
            }
        }
        if (mAddFailDeviceIds != null && mAddFailDeviceIds.size() > 0) {
            // If the controller itself failed to join, no save is made.
            if (mAddFailDeviceIds.contains(mDevId)) {
                return;
            }
            for (String addFailDeviceId : mAddFailDeviceIds) {
                if (mSelectedDeviceIds.contains(addFailDeviceId)) {
                    mSelectedDeviceIds.remove(addFailDeviceId);
                }
            }
        }
        updateZigbeeGroupDeviceList(mSelectedDeviceIds);
    }

    private void updateZigbeeGroup(List<String> selectedIds) {
        // mLocalId is the group id passed to the gateway calls; without it nothing is sent and no
        // loading state starts.
        if (TextUtils.isEmpty(mLocalId)) {
            return;
        }
        // Each save starts from empty lists, so an earlier save's ids and failures are neither
        // sent nor shown again.
        mEditToAddDeviceIds.clear();
        mEditToDeleteDeviceIds.clear();
        mAddFailDeviceIds.clear();
        mDelFailDeviceIds.clear();

        // Example: original [A, B] and checked [B, C] give add [C] and remove [A].
        for (String deviceId : selectedIds) {
            if (!mEditOriginalDeviceIds.contains(deviceId)) {
                mEditToAddDeviceIds.add(deviceId);
            }
        }
        for (String deviceId : mEditOriginalDeviceIds) {
            if (!selectedIds.contains(deviceId)) {
                mEditToDeleteDeviceIds.add(deviceId);
            }
        }
        // Removals go first and additions follow from the removal reply, so only one gateway call
        // is in flight at a time.
        if (mEditToDeleteDeviceIds.size() > 0) {
            mView.loadStart();
            mModel.delGateWayZigbeeGroup(mMeshId, mLocalId, mEditToDeleteDeviceIds);
        } else if (mEditToAddDeviceIds.size() > 0) {
            // On this add-only branch, the controller's own id is appended when it was not checked
            // in the fetched list.
            if (!isMDevIdAlreadyChecked) {
                mEditToAddDeviceIds.add(mDevId);
            }
            mView.loadStart();
            mModel.addGateWayZigbeeGroup(mMeshId, mLocalId, mEditToAddDeviceIds);
        }
    }

    private void updateZigbeeGroupDeviceList(List<String> deviceIds) {
        if (deviceIds == null) {
            return;
        }
        if (mModel != null) {
            // The controller id is sent separately as devId, beside the list of member ids.
            mModel.saveZigbeeDeviceListToGroup(mHomeId, mDevId, deviceIds, mCategoryCode);
        }
    }

    public static GroupDeviceBean toGroupDeviceBean(GroupDeviceRespBean devicesRespBean) {
        // Returns null for ids missing from the local device cache; callers skip those entries.
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(devicesRespBean.getDevId());
        if (deviceBean != null) {
            GroupDeviceBean groupDeviceBean = new GroupDeviceBean();
            groupDeviceBean.setDeviceBean(deviceBean);
            groupDeviceBean.setChecked(devicesRespBean.isChecked());
            groupDeviceBean.setProductId(devicesRespBean.getProductId());
            return groupDeviceBean;
        }

        return null;
    }

    private void updateDeviceListGroupView(ArrayList<GroupDeviceRespBean> resultList) {
        if (resultList == null) {
            return;
        }
        // Reset before rebuilding, so a reload through updateData starts from the fresh server
        // state.
        mEditOriginalDeviceIds.clear();
        isMDevIdAlreadyChecked = false;
        List<GroupDeviceBean> deviceList = new ArrayList<>();
        for (GroupDeviceRespBean groupDeviceRespBean : resultList) {
            GroupDeviceBean groupDeviceBean = toGroupDeviceBean(groupDeviceRespBean);
            if (groupDeviceBean != null) {
                // A device counts as online only when both its gateway and the device itself
                // report online.
                if (groupDeviceRespBean.isGwOnline()) {
                    groupDeviceBean.setOnline(groupDeviceRespBean.isDevOnline());
                } else {
                    groupDeviceBean.setOnline(false);
                }
                // The controller is kept out of the visible list; whether it was already in the
                // group is stored in isMDevIdAlreadyChecked instead.
                if (!TextUtils.equals(groupDeviceRespBean.getDevId(), mDevId)) {
                    deviceList.add(groupDeviceBean);
                    if (groupDeviceBean.isChecked()) {
                        mEditOriginalDeviceIds.add(groupDeviceBean.getDeviceBean().getDevId());
                    }
                } else if (groupDeviceRespBean.isChecked()) {
                    isMDevIdAlreadyChecked = true;
                }
            }
        }
        updateDeviceList(deviceList);
    }

    private void updateDeviceList(List<GroupDeviceBean> allDeviceList) {
        List<GroupDeviceDetailBean> deviceList = new ArrayList<>();
        List<GroupDeviceDetailBean> devicesInLine = new ArrayList<>();
        List<GroupDeviceDetailBean> devicesOffLine = new ArrayList<>();
        if (allDeviceList != null && allDeviceList.size() > 0) {
            // Without a home bean the view is given an empty list.
            HomeBean homeBean = TuyaHomeSdk.newHomeInstance(mHomeId).getHomeBean();
            if (homeBean != null) {
                for (GroupDeviceBean bean : allDeviceList) {

                    GroupDeviceDetailBean item = changeToDetailBean(bean, homeBean);

                    // Online devices are listed before offline ones, and each group keeps the
                    // server's order.
                    if (bean.isOnline()) {
                        devicesInLine.add(item);
                    } else {
                        devicesOffLine.add(item);
                    }
                }
                deviceList.addAll(devicesInLine);
                deviceList.addAll(devicesOffLine);
            }
        }

        mView.updateDeviceList(deviceList);
    }

    private GroupDeviceDetailBean changeToDetailBean(GroupDeviceBean bean, HomeBean homeBean) {
        GroupDeviceDetailBean item = new GroupDeviceDetailBean();
        item.setChecked(bean.isChecked());
        item.setDeviceBean(bean.getDeviceBean());
        item.setProductId(bean.getProductId());
        item.setBelongHomeName(homeBean.getName());
        item.setOnline(bean.isOnline());
        // The room name is left unset for devices that have no room.
        RoomBean roomBean = TuyaHomeSdk.getDataInstance().getDeviceRoomBean(bean.getDeviceBean().getDevId());
        if (roomBean != null) {
            item.setBelongRoomName(roomBean.getName());
        }
        return item;
    }

    /**
     * Re-runs the candidate query with the ids stored by initData, so initData must have run
     * first.
     */
    public void updateData() {
        if (mModel != null) {
            mModel.queryZigbeeDeviceListToAddGroup(mHomeId, mDevId, mMeshId, mCategoryCode);
        }
    }
}
