/*
 * A presenter for the screen that picks the Wi-Fi devices of one product for a group, either when
 * creating a group from a device or when editing an existing group. One of the two initData
 * overloads must run first: it records the product id and either the seed device or the group id,
 * then asks the model for the candidate devices. Model results come back through the handler into
 * handleMessage. A device list flows on through parseData and updateDeviceList to the view, where
 * row taps toggle the check state in place. createGroup or saveGroup then reads the checked rows,
 * sends them through the model, and on success closes the screen and announces the change.
 */
package com.tuya.smart.panel.group.wifi;

import android.content.Context;
import android.os.Message;

import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.api.service.MicroServiceManager;
import com.tuya.smart.commonbiz.api.family.AbsFamilyService;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.network.error.api.NetworkErrorHandler;
import com.tuya.smart.panel.R;
import com.tuya.smart.panel.base.action.DeviceServiceManager;
import com.tuya.smart.panel.base.event.GroupDataChangeEventModel;
import com.tuya.smart.panel.group.bean.GroupDeviceDetailBean;
import com.tuya.smart.panel.group.view.IGroupDeviceListView;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuya.smart.utils.ToastUtil;
import com.tuyasmart.stencil.event.EventSender;

import java.util.ArrayList;
import java.util.List;

public class GroupWifiDeviceListPresenter extends BasePresenter {

    private IGroupDeviceListView mView;
    private Context mContext;
    private IGroupWifiDeviceListModel mModel;
    private long mHomeId;

    /**
     * Keeps the view's row order and includes only the rows whose check flag is set at call time.
     */
    private List<String> getSelectedDeviceIds() {
        List<GroupDeviceDetailBean> beans = mView.getDeviceList();
        List<String> devIds = new ArrayList<>();
        for (GroupDeviceDetailBean groupDeviceBean : beans) {
            if (groupDeviceBean.isChecked()) {
                devIds.add(groupDeviceBean.getDeviceBean().getDevId());
            }
        }
        return devIds;
    }

    /**
     * A null or empty selection shows a toast and returns false, so callers neither start loading
     * nor send a request.
     */
    private boolean checkSelected(List<String> devIds) {
        if (devIds == null || devIds.size() < 1) {
            ToastUtil.shortToast(mContext, R.string.group_add_no_devices_selected);
            return false;
        }
        return true;
    }

    /**
     * After a group is created, this closes this screen and the activity before it, notifies the
     * device service of the new id, and opens the new group's page.
     */
    private void createGroupWifiSuccess(long groupId) {
        mView.finishActivity();
        DeviceServiceManager.onGroupAdd(groupId);
        EventSender.closeBeforeActivity();
        EventSender.sendJumpToGroupPage(groupId);
    }

    /**
     * Posts a change event on the SDK event bus so that subscribers reload group data after a
     * save.
     */
    private void saveGroupDeviceSuccess() {
        mView.finishActivity();
        TuyaSmartSdk.getEventBus().post(new GroupDataChangeEventModel());
    }

    /**
     * Pre-checks the device the group is being created from. When the screen opened on an existing
     * group, mDevId is null and equals returns false, so only the check flags already in the
     * response survive. Null entries are skipped.
     */
    private void parseData(List<GroupDeviceBean> beans) {
        if (beans == null) {
            return;
        }
        for (GroupDeviceBean groupDeviceBean : beans) {
            if (groupDeviceBean != null && groupDeviceBean.getDeviceBean().getDevId().equals(mDevId)) {
                groupDeviceBean.setChecked(true);
            }
        }
        updateDeviceList(beans);
    }


    /**
     * The view is updated even when the list is empty or the home bean is missing, and then
     * receives an empty list. Each row gets the current home's name, and gets a room name only
     * when the device is assigned to a room.
     */
    private void updateDeviceList(List<GroupDeviceBean> groupDeviceList) {
        List<GroupDeviceDetailBean> detailBeans = new ArrayList<>();
        if (groupDeviceList != null && groupDeviceList.size() > 0) {
            HomeBean homeBean = TuyaHomeSdk.newHomeInstance(mHomeId).getHomeBean();
            if (homeBean != null) {
                for (GroupDeviceBean groupDeviceBean : groupDeviceList) {
                    GroupDeviceDetailBean detailBean = new GroupDeviceDetailBean();
                    detailBean.setChecked(groupDeviceBean.isChecked());
                    detailBean.setDeviceBean(groupDeviceBean.getDeviceBean());
                    detailBean.setProductId(groupDeviceBean.getProductId());
                    detailBean.setBelongHomeName(homeBean.getName());
                    RoomBean roomBean = TuyaHomeSdk.getDataInstance().getDeviceRoomBean(groupDeviceBean.getDeviceBean().getDevId());
                    if (roomBean != null) {
                        detailBean.setBelongRoomName(roomBean.getName());
                    }
                    detailBeans.add(detailBean);
                }
            }
        }
        mView.updateDeviceList(detailBeans);
    }

    /**
     * Taken from the group in initData(long) or from the seed device in initData(String), and used
     * later by createGroup.
     */
    private String mProductId;
    /**
     * Set only by initData(long), and read by saveGroup.
     */
    private long mGroupId;
    /**
     * Set only by initData(String), and matched in parseData.
     */
    private String mDevId;

    /**
     * The home id comes from the family microservice and stays 0 if that service is not found.
     */
    public GroupWifiDeviceListPresenter(Context context, IGroupDeviceListView view) {
        mContext = context;
        mView = view;
        mModel = new GroupWifiDeviceListModel(context, mHandler);
        AbsFamilyService familyService = (AbsFamilyService) MicroServiceManager.getInstance().findServiceByInterface(AbsFamilyService.class.getName());
        if (familyService != null) {
            mHomeId = familyService.getCurrentHomeId();
        }
    }

    /**
     * If the group is not in the SDK's local cache, loading ends and no query is sent.
     */
    public void initData(long groupId) {
        mView.loadStart();
        mGroupId = groupId;
        GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
        if (groupBean == null) {
            mView.loadFinish();
            return;
        }
        mProductId = groupBean.getProductId();
        mModel.queryWifiGroupDeviceList(mHomeId, mProductId, mGroupId);
    }

    public void initData(String devId) {
        // 创建群组时获取设备列表
        mView.loadStart();
        mDevId = devId;
        DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(mDevId);
        if (deviceBean == null) {
            mView.loadFinish();
            return;
        }
        mProductId = deviceBean.getProductId();
        // Passes -1 as the group id, which the model treats as no group yet.
        mModel.queryWifiGroupDeviceList(mHomeId, mProductId, -1);
    }

    /**
     * Depends on mProductId having been set by initData(String).
     */
    public void createGroup(String name) {
        List<String> devIds = getSelectedDeviceIds();
        if (checkSelected(devIds)) {
            mView.loadStart();
            mModel.createWifiGroup(mHomeId, name, mProductId, devIds);
        }
    }

    /**
     * Sends the full checked selection for the group held in mGroupId.
     */
    public void saveGroup() {
        List<String> devIds = getSelectedDeviceIds();
        if (checkSelected(devIds)) {
            mView.loadStart();
            mModel.saveDevicesToWifiGroup(mHomeId, devIds, mGroupId);
        }
    }

    /**
     * Toggles the row in place, and getSelectedDeviceIds later reads this flag back.
     */
    public void onDeviceClick(GroupDeviceDetailBean bean) {
        bean.setChecked(!bean.isChecked());
        mView.refreshList();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj carries a Result in every handled case. The three failure codes share one branch
        // that shows the network error tip and ends loading. Success branches end loading before
        // acting, because both create and save then finish the activity.
        switch (msg.what) {
            case GroupWifiDeviceListModel.WHAT_CREATE_WIFI_DEVICE_GROUP_FAILURE:
            case GroupWifiDeviceListModel.WHAT_QUERY_WIFI_DEVICE_GROUP_FAILURE:
            case GroupWifiDeviceListModel.WHAT_SAVE_WIFI_DEVICE_GROUP_FAILURE:
                NetworkErrorHandler.showErrorTip(mContext,((Result)msg.obj).getErrorCode(), ((Result) msg.obj).getError());
                mView.loadFinish();
                break;
            case GroupWifiDeviceListModel.WHAT_CREATE_WIFI_DEVICE_GROUP_SUCCESS:
                mView.loadFinish();
                // For a create, the Result's payload is the new group id as a Long, and for a
                // query it is the device list.
                long groupId = (Long) ((Result) msg.obj).getObj();
                createGroupWifiSuccess(groupId);
                break;
            case GroupWifiDeviceListModel.WHAT_QUERY_WIFI_DEVICE_GROUP_SUCCESS:
                mView.loadFinish();
                List<GroupDeviceBean> beans = (List<GroupDeviceBean>) ((Result) msg.obj).getObj();
                parseData(beans);
                break;
            case GroupWifiDeviceListModel.WHAT_SAVE_WIFI_DEVICE_GROUP_SUCCESS:
                mView.loadFinish();
                saveGroupDeviceSuccess();
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }
}
