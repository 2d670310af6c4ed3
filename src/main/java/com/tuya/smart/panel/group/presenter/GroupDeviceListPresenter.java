/*
 * Drives a screen for picking the devices of a group: it either creates a new group from the
 * device named in the intent or edits the members of an existing group. The constructor reads the
 * mode and the home, then getData loads the candidate devices. SDK callbacks post message codes,
 * and handleMessage turns them into list updates, error tips or closing the screen. Ordinary
 * groups are created or updated with one cloud call. Gateway groups (Zigbee or 433 sub-devices
 * when creating, group type 2 when editing) take several steps: create an empty group, delete then
 * add devices on the gateway, show any per-device failures, and finally commit the member list to
 * the cloud. Shared fields carry ids and partial results between these asynchronous steps.
 */
package com.tuya.smart.panel.group.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.api.service.MicroServiceManager;
import com.tuya.smart.commonbiz.api.family.AbsFamilyService;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.network.error.api.NetworkErrorHandler;
import com.tuya.smart.panel.base.action.DeviceServiceManager;
import com.tuya.smart.panel.group.activity.AddGroupDeviceResultActivity;
import com.tuya.smart.panel.group.activity.GroupDeviceListActivity;
import com.tuya.smart.panel.group.bean.GroupDeviceDetailBean;
import com.tuya.smart.panel.group.view.IGroupDeviceListView;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaZigbeeGroup;
import com.tuya.smart.sdk.bean.CloudZigbeeGroupCreateBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuya.smart.sdk.bean.ZigbeeGroupCreateResultBean;
import com.tuya.smart.uispecs.component.util.FamilyDialogUtils;
import com.tuya.smart.utils.ToastUtil;
import com.tuyasmart.stencil.R;
import com.tuyasmart.stencil.event.EventSender;
import com.tuyasmart.stencil.utils.ActivityUtils;
import com.tuyasmart.stencil.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupDeviceListPresenter extends BasePresenter {
    /**
     * Message codes posted from SDK callbacks and switched on in handleMessage. Failure codes
     * carry a Result built by MessageUtil.getCallFailMessage, and WHAT_ADD_GROUP_SUCCESS carries
     * the new group id as a Long.
     */
    public static final int WHAT_QUERY_DEVICES_FAILURE = 0x01;
    public static final int WHAT_QUERY_DEVICES_SUCCESS = 0x02;
    public static final int WHAT_ADD_GROUP_FAILURE = 0x03;
    public static final int WHAT_ADD_GROUP_SUCCESS = 0x04;
    public static final int WHAT_EDIT_DEVICE_FAILURE = 0x05;
    public static final int WHAT_EDIT_DEVICE_SUCCESS = 0x06;
    public static final int WHAT_ADD_ZIGBEE_EMPTY_GROUP_SUCCESS = 0x07;
    public static final int WHAT_ADD_ZIGBEE_GROUP_FAILURE = 0x08;
    public static final int WHAT_DELETE_ZIGBEE_GROUP_FAILURE = 0x09;

    /**
     * Screen modes, chosen in initMode by whether the intent carries a group id.
     */
    private static final int MODE_CREATE = 0x01;
    private static final int MODE_EDIT = 0x02;

    /**
     * Stays 0 only until initMode runs in the constructor; every later branch compares it against
     * MODE_CREATE or MODE_EDIT.
     */
    private int MODE = 0;
    /**
     * Stays -1 when no family service is found; it is passed to the home instance and to the
     * member-list commit.
     */
    private long mHomeId = -1L;
    private String mShortCutDevId;
    private String mProductId;
    /**
     * In edit mode this is the group being edited. In create mode it stays 0 until addZigbeeGroup
     * stores the id of the newly created group.
     */
    private long mGroupId;
    private IGroupDeviceListView mView;
    private Activity mActivity;
    /**
     * Filled by getSelectedDeviceIds when the user saves; later gateway steps and onActivityResult
     * read and change this same list.
     */
    private List<String> mSelectedDeviceIds;
    private  ITuyaZigbeeGroup mITuyaZigbeeGroup;
    /**
     * Gateway-local group id, taken from the cached group bean when editing or from the cloud
     * create result; every gateway add and delete call needs it.
     */
    private  String mGId;
    /**
     * Ids that the query returned already checked, which are the members before editing;
     * editZigbeeGroup compares them with the new selection.
     */
    private  List<String> mEditOriginalDeviceIds;
    /**
     * Mesh id of the group or of the shortcut device, set in getData and passed to each gateway
     * add and delete call.
     */
    private String meshId;
    private List<String> mAddSuccessDeviceIds; //添加成功的设备id集合
    private List<String> mAddFailDeviceIds; //添加失败的设备id集合
    private List<String> mDelSuccessDeviceIds; //删除成功的设备id集合
    private List<String> mDelFailDeviceIds; //删除失败的设备id集合

    private List<String> mEditToAddDeviceIds; //需求添加的设备id集合
    private List<String> mEditToDeleteDeviceIds; //需求删除的设备id集合

    /**
     * True when the edited group has type 2; editGroup then goes through the gateway instead of a
     * single cloud update.
     */
    private boolean isEditZigbeeGroup;
    private final ITuyaHome mITuyaHome;
    /**
     * The device the screen was opened from. It is only set in create mode, and addGroup does
     * nothing without it.
     */
    private DeviceBean mDeviceBean;

    /**
     * initMode must run first because getData branches on MODE. The home id must also be read
     * before mITuyaHome is built, since the device queries go through that instance.
     */
    public GroupDeviceListPresenter(GroupDeviceListActivity activity, IGroupDeviceListView view) {
        mActivity = activity;
        mView = view;
        initMode();
        AbsFamilyService absFamilyService = (AbsFamilyService) MicroServiceManager.getInstance().findServiceByInterface(AbsFamilyService.class.getName());
        if (absFamilyService != null) {
            mHomeId = absFamilyService.getCurrentHomeId();
        }
        mITuyaHome = TuyaHomeSdk.newHomeInstance(mHomeId);
        getData();
    }

    private void initMode() {
        // A group id of -1, meaning none was passed, selects create mode; any other value makes
        // the screen edit that group.
        long groupId = mActivity.getIntent().getLongExtra("extra_group_id", -1);
        if (groupId != -1) {
            mGroupId = groupId;
            MODE = MODE_EDIT;
            mActivity.setTitle(R.string.group_title_select_device);
        } else {
            mProductId = mActivity.getIntent().getStringExtra("extra_product_id");
            mShortCutDevId = mActivity.getIntent().getStringExtra("extra_dev_id");
            MODE = MODE_CREATE;
        }
    }

    public void getData() {
        mView.loadStart();
        if (MODE == MODE_EDIT) {
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
            if (groupBean != null) {
                if(groupBean.getType()==2){
                    isEditZigbeeGroup = true; //type为2表示zigbee群组
                    meshId = groupBean.getMeshId();
                    queryZigbeeDevicesByProductId(meshId);
                }else {
                    queryDevicesByProductId();
                }
            } else {
                // Unknown group: loading just stops and the list stays empty.
                mView.loadFinish();
            }
        } else {
            // In create mode, the device the screen was opened from decides whether the group is
            // created through a gateway.
            mDeviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(mShortCutDevId);
            if (mDeviceBean != null) {
                if(mDeviceBean.isZigBeeSubDev()||mDeviceBean.is433SubDev()){
                    // zigbee或433子设备走网关创建群组
                    meshId = mDeviceBean.getMeshId();
                    queryZigbeeDevicesByProductId(meshId);
                }else {
                    queryDevicesByProductId();
                }
            } else {
                mView.loadFinish();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            case WHAT_QUERY_DEVICES_FAILURE:
                // A failed query ends loading here. The other failure codes below only show the
                // tip; where loading was started, the flow that posted the code ends it.
                NetworkErrorHandler.showErrorTip(mActivity, ((Result) msg.obj).getErrorCode(), ((Result) msg.obj).getError());
                mView.loadFinish();
                break;
            case WHAT_ADD_GROUP_FAILURE:
            case WHAT_ADD_ZIGBEE_GROUP_FAILURE: //添加zigbee失败
                NetworkErrorHandler.showErrorTip(mActivity, ((Result) msg.obj).getErrorCode(), ((Result) msg.obj).getError());
                break;
            case WHAT_ADD_GROUP_SUCCESS:
                // Group created: close this screen, notify the device service, and open the new
                // group's page using the id in msg.obj.
                mView.finishActivity();
                DeviceServiceManager.onGroupAdd((Long) msg.obj);
                EventSender.closeBeforeActivity();
                EventSender.sendJumpToGroupPage((Long) msg.obj);
                break;
            case WHAT_EDIT_DEVICE_FAILURE:
            case WHAT_DELETE_ZIGBEE_GROUP_FAILURE:
                NetworkErrorHandler.showErrorTip(mActivity, ((Result) msg.obj).getErrorCode(), ((Result) msg.obj).getError());
                break;
            case WHAT_EDIT_DEVICE_SUCCESS:
                mView.finishActivity();
                break;
            case WHAT_QUERY_DEVICES_SUCCESS:
                // The candidate list from either query. Before the rows are built, the entry
                // matching the shortcut device gets its checked flag set; in edit mode
                // mShortCutDevId is null, so equals never matches and the server's checked flags
                // stay as they are.
                ArrayList<GroupDeviceBean> list = (ArrayList<GroupDeviceBean>) ((Result) msg.obj).getObj();

                for(GroupDeviceBean  bean : list){
                    if(bean.getDeviceBean().getDevId().equals(mShortCutDevId)){
                        if(bean.getDeviceBean().isZigBeeSubDev()||bean.getDeviceBean().is433SubDev()){
                           // 从zigbee或433子设备进入时，该设备在线才默认选择
                            if(bean.isOnline()) {
                                bean.setChecked(true);
                            }else {
                                bean.setChecked(false);
                            }
                        }else {
                            //其他品类进入，默认选择
                            bean.setChecked(true);
                        }

                    }
                }

                updateDeviceList(list);
                break;
            case WHAT_ADD_ZIGBEE_EMPTY_GROUP_SUCCESS:
                //zigbee空群组创建成功 再更新设备
                addGateWayZigbeeGroup(mGId,mSelectedDeviceIds);
                break;
            default:
                break;
        }
        // Every code, handled or not, is also passed on to the base handler.
        return super.handleMessage(msg);
    }

    public void onDeviceClick(GroupDeviceDetailBean groupDeviceDetailBean) {
        // The flag is flipped on the bean the list already holds, so a refresh is enough to redraw
        // the check mark.
        groupDeviceDetailBean.setChecked(!groupDeviceDetailBean.isChecked());
        mView.refreshList();
    }

    public boolean onMenuItemClick() {
        checkSelected();
        // Always reports the menu click as handled, whether or not a save started.
        return true;
    }

    private void checkSelected() {
        List<String> selectedIds = getSelectedDeviceIds();
        // Saving needs at least one checked device; otherwise a toast explains and nothing is
        // sent.
        if (selectedIds == null || selectedIds.size() < 1) {
            ToastUtil.shortToast(mActivity, R.string.group_add_no_devices_selected);
        } else {
            saveResult(selectedIds);
        }

    }

    /**
     * Returns the name of the first checked device in list order, or an empty string when none is
     * checked; it fills the default group name.
     */
    private String getFirstSelectedName(){
        List<GroupDeviceDetailBean> list = mView.getDeviceList();
        for(GroupDeviceDetailBean bean: list ){
            if(bean.isChecked()){
                return bean.getDeviceBean().getName();
            }
        }
        return "";
    }

    private void saveResult(final List<String> selectedIds) {
        if (MODE == MODE_CREATE) {
            showInputNameDialog(selectedIds);
        } else if (MODE == MODE_EDIT) {
            if(mEditOriginalDeviceIds!=null&&selectedIds.equals(mEditOriginalDeviceIds)){ //如果设备没有变化 不需要调接口
                mView.finishActivity();
            }else {
                // Also reached when only the order differs, because List.equals is
                // order-sensitive; the gateway path then finds nothing to add or delete.
                editGroup(selectedIds);
            }
        }
    }

    private void editGroup(List<String> selectedIds) {
        if(isEditZigbeeGroup){// 群组内设备类型为zigbee走网关添加群或删除群组设备
            mView.loadStart();
            editZigbeeGroup(selectedIds);
        }else {
            // Non-gateway groups replace the whole member list in one cloud call, and the outcome
            // returns as an edit success or failure message.
            TuyaHomeSdk.newGroupInstance(mGroupId).updateDeviceList( selectedIds, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_EDIT_DEVICE_FAILURE, code, error));
                }

                @Override
                public void onSuccess() {
                    mHandler.sendEmptyMessage(WHAT_EDIT_DEVICE_SUCCESS);
                }
            });
        }

    }

    /*
  编辑网关下zigbee群组的设备：先删除再添加
   */
    private void editZigbeeGroup(List<String> selectedIds) {
        // Example: original [a, b, c] and selection [b, c, d] give to-add [d] and to-delete [a].
        // Both lists are rebuilt on every save.
        mEditToAddDeviceIds = new ArrayList<>();
        mEditToDeleteDeviceIds = new ArrayList<>();
        // Failures of an earlier save are not shown or applied again.
        mAddFailDeviceIds = null;
        mDelFailDeviceIds = null;

        for (String id : selectedIds) {
            if (!mEditOriginalDeviceIds.contains(id)) {
                mEditToAddDeviceIds.add(id);
            }
        }

        for (String id : mEditOriginalDeviceIds) {
            if (!selectedIds.contains(id)) {
                mEditToDeleteDeviceIds.add(id);
            }
        }
            // mGId comes from the cached group bean. Without it no gateway call can be made, so
            // loading stops and the edit ends with no message.
            mITuyaZigbeeGroup = TuyaHomeSdk.newZigbeeGroupInstance(mGroupId);
                    GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
                    if (groupBean != null) {
                        mGId = groupBean.getLocalId();
                    }
                    if(TextUtils.isEmpty(mGId)){
                       mView.loadFinish();
                       return;
                    }

                    // Deletions run first, and additions start from the delete callback, so the
                    // two gateway calls never overlap.
                    if(mEditToDeleteDeviceIds.size()>0){
                        mITuyaZigbeeGroup.delDeviceToGroup(meshId, mEditToDeleteDeviceIds, mGId, new ITuyaResultCallback<ZigbeeGroupCreateResultBean>() {
                            @Override
                            public void onSuccess(ZigbeeGroupCreateResultBean result) {
                                // Partial outcomes are recorded per device. Failures are later
                                // shown on the result page and then put back into the selection.
                                if(result!=null){
                                    if(result.getSuccess() != null && result.getSuccess().size()>0){
                                        mDelSuccessDeviceIds = new ArrayList<>();
                                        mDelSuccessDeviceIds.addAll(result.getSuccess());
                                    }
                                    if(result.getFailure() != null && result.getFailure().size()>0){
                                        mDelFailDeviceIds = new ArrayList<>();
                                        mDelFailDeviceIds.addAll(result.getFailure());
                                    }
                                }

                                if(mEditToAddDeviceIds.size()>0){
                                    addGateWayZigbeeGroup(mGId,mEditToAddDeviceIds);
                                }else { //只需删除
                                    // Delete-only edit: go straight to the failure check and the
                                    // commit.
                                    mView.loadFinish();
                                    goToShowUpdateGroupResult();
                                }
                            }

                            @Override
                            public void onError(String errorCode, String errorMessage) {
                                mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_DELETE_ZIGBEE_GROUP_FAILURE, errorCode, errorMessage));
                                // A failed delete does not stop the edit: its devices count as
                                // still in the group, the additions still go ahead, and the
                                // error tip is posted separately.
                                if(mEditToAddDeviceIds.size()>0){
                                    mDelFailDeviceIds = new ArrayList<>(mEditToDeleteDeviceIds);
                                    addGateWayZigbeeGroup(mGId,mEditToAddDeviceIds);
                                }else {
                                    // With nothing to add, the edit ends here after the error tip,
                                    // and nothing is committed.
                                    mView.loadFinish();
                                }
                            }

                        });
                    }
                    else  if(mEditToAddDeviceIds.size()>0){
                        // Add-only edit: go straight to the gateway add.
                        addGateWayZigbeeGroup(mGId,mEditToAddDeviceIds);
                    } else { // 设备没有变化，只是顺序不同
                        mView.loadFinish();
                        mView.finishActivity();
                    }
    }

    private void showInputNameDialog(final List<String> selectedIds) {
        // The default name is a string resource formatted with the first checked device's name.
        String firstName = getFirstSelectedName();
        FamilyDialogUtils.showInputNotEmptyDialog(mActivity, mActivity.getString(R.string.group_rename_dialog_title), "", "", mActivity.getString(R.string.group_add_default_name,firstName), mActivity.getString(com.tuya.smart.panel.R.string.save), mActivity.getString(com.tuya.smart.panel.R.string.cancel), new FamilyDialogUtils.SaveListener() {
            @Override
            public boolean onConfirm(String name) {
                // An empty name shows a toast and does not create the group.
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.shortToast(mActivity, R.string.group_add_name_empty);
                    return true;
                }
                addGroup(name, selectedIds);
                return false;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void addGroup(final String name, final List<String> selectedIds) {
        // Only reached in create mode. Without the shortcut device bean neither path can be
        // chosen, so nothing happens.
        if (mDeviceBean == null) {
            return;
        }
        // Ordinary devices create the group with its members in one cloud call, and the new id
        // returns through WHAT_ADD_GROUP_SUCCESS.
        if(!mDeviceBean.isZigBeeSubDev()&&!mDeviceBean.is433SubDev()) {
        TuyaHomeSdk.newHomeInstance(mHomeId).createGroup(mProductId, name, selectedIds, new ITuyaResultCallback<Long>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_ADD_GROUP_FAILURE, errorCode, errorMessage));
            }

            @Override
            public void onSuccess(Long result) {
                mHandler.sendMessage(MessageUtil.getMessage(WHAT_ADD_GROUP_SUCCESS, result));
            }

        });
        } else {
          // 走网关逻辑
            mView.loadStart();
            addZigbeeGroup(mDeviceBean,name);
        }
    }

    /*
    先在网关下创建空的zigbee群组，成功后再添加设备
     */
    private void addZigbeeGroup(DeviceBean deviceBean, String name) {
        // Only the empty group is created here. mGroupId and mGId are stored first, then
        // WHAT_ADD_ZIGBEE_EMPTY_GROUP_SUCCESS triggers adding the selected devices.
        TuyaHomeSdk.newHomeInstance(mHomeId).createZigbeeGroup(mProductId, deviceBean.getMeshId(), name, new ITuyaResultCallback<CloudZigbeeGroupCreateBean>() {
            @Override
            public void onSuccess(final CloudZigbeeGroupCreateBean result) {
                if(result!=null) {
                    mGroupId = result.getGroupId();
                    mGId = result.getLocalId();
                    mHandler.sendMessage(MessageUtil.getMessage(WHAT_ADD_ZIGBEE_EMPTY_GROUP_SUCCESS));
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_ADD_ZIGBEE_GROUP_FAILURE, errorCode, errorMessage));
                mView.loadFinish();
            }
        });

    }

    private void addGateWayZigbeeGroup(String gid, List<String> selectedIds) {
        // A null or empty list returns at once, without ending loading.
        if(selectedIds==null||selectedIds.size()==0) return;
        // Built for the current mGroupId, which in create mode is the id just returned by
        // addZigbeeGroup; updateZigbeeGroupDeviceList later reuses this instance.
        mITuyaZigbeeGroup = TuyaHomeSdk.newZigbeeGroupInstance(mGroupId);
            mITuyaZigbeeGroup.addDeviceToGroup(meshId, selectedIds, gid, new ITuyaResultCallback<ZigbeeGroupCreateResultBean>() {

                @Override
                public void onSuccess(ZigbeeGroupCreateResultBean result) {
                    // The success and failure lists are replaced only when the result has entries
                    // for them.
                    if(result!=null){
                        if(result.getSuccess() != null && result.getSuccess().size()>0){
                            mAddSuccessDeviceIds = new ArrayList<>();
                            mAddSuccessDeviceIds.addAll(result.getSuccess());
                        }
                        if(result.getFailure() != null && result.getFailure().size()>0){
                            mAddFailDeviceIds = new ArrayList<>();
                            mAddFailDeviceIds.addAll(result.getFailure());
                        }
                        mView.loadFinish();
                        goToShowUpdateGroupResult();
                    }
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    // A failed add ends the flow with a tip, and nothing is committed to the cloud
                    // member list.
                    mView.loadFinish();
                    mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_ADD_ZIGBEE_GROUP_FAILURE, errorCode, errorMessage));
                }
            });

    }

    /*
    zigbee展示添加群组设备失败的列表。
     */
    private void goToShowUpdateGroupResult() {
        //添加或删除有部分失败时跳转失败列表页，否则直接更新群组设备
        if((mAddFailDeviceIds != null && mAddFailDeviceIds.size()>0)||(mDelFailDeviceIds != null && mDelFailDeviceIds.size()>0)){
            Intent intent = new Intent(mActivity, AddGroupDeviceResultActivity.class);
            intent.putStringArrayListExtra("add_group_device_fail_result", (ArrayList<String>) mAddFailDeviceIds);
            intent.putStringArrayListExtra("del_group_device_fail_result", (ArrayList<String>) mDelFailDeviceIds);
            ActivityUtils.startActivityForResult(mActivity, intent,
                    2092, 3, false);

            return;
        }
        // Every gateway change succeeded, so the saved selection is committed as it is.
        updateZigbeeGroupDeviceList(mSelectedDeviceIds);

    }

    private void updateZigbeeGroupDeviceList(List<String> selectedIds) {
        // Relies on mITuyaZigbeeGroup having been built earlier in the same flow. An empty or null
        // list commits nothing.
        if(selectedIds==null||selectedIds.size()==0) return;
        if (MODE == MODE_CREATE) {
            // Create mode reports success with mGroupId, so handleMessage can open the new group's
            // page.
            mITuyaZigbeeGroup.updateGroupDeviceList(mHomeId, selectedIds, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_ADD_GROUP_FAILURE, code, error));
                }

                @Override
                public void onSuccess() {
                    mHandler.sendMessage(MessageUtil.getMessage(WHAT_ADD_GROUP_SUCCESS, mGroupId));
                }
            });
        }else if(MODE == MODE_EDIT){
            // On success, edit mode only closes the screen.
            mITuyaZigbeeGroup.updateGroupDeviceList(mHomeId, selectedIds, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_EDIT_DEVICE_FAILURE, code, error));
                }

                @Override
                public void onSuccess() {
                    mHandler.sendEmptyMessage(WHAT_EDIT_DEVICE_SUCCESS);
                }
            });

        }

    }

    /**
     * The request code, result code and data are ignored; the member list is corrected from the
     * stored failures and then committed. Example: selection [b, c, d], with the delete of a
     * failed and the add of d failed, gives [b, c, a].
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mDelFailDeviceIds!=null&&mDelFailDeviceIds.size()>0){
            for(String id : mDelFailDeviceIds){ //删除失败的设备仍在群组中
                mSelectedDeviceIds.add(id);
            }
        }
        if(mAddFailDeviceIds!=null&&mAddFailDeviceIds.size()>0) {
            for (String id : mAddFailDeviceIds) { //添加失败的设备不在群组中
                if (mSelectedDeviceIds.contains(id)) {
                    mSelectedDeviceIds.remove(id);
                }
            }
        }
            updateZigbeeGroupDeviceList(mSelectedDeviceIds); // 更新可选设备集合  提交修改


    }

    /**
     * Rebuilds mSelectedDeviceIds in list order from the checked rows, so later steps work on the
     * same list instance that is returned.
     */
    private List<String> getSelectedDeviceIds() {
        List<GroupDeviceDetailBean> list = mView.getDeviceList();
        mSelectedDeviceIds = new ArrayList<>();
        for (GroupDeviceDetailBean bean : list) {
            if (bean.isChecked()) {
                mSelectedDeviceIds.add(bean.getDeviceBean().getDevId());
            }
        }
        return mSelectedDeviceIds;
    }

    public void queryDevicesByProductId() {
        // In edit mode the product comes from the group. In create mode it is the intent's product
        // id, and mGroupId is still 0.
        if (MODE == MODE_EDIT) {
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
            if (groupBean != null) {
                mProductId = groupBean.getProductId();
            }
        }
        mITuyaHome.queryDeviceListToAddGroup(mGroupId, mProductId, new ITuyaResultCallback<List<GroupDeviceBean>>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_QUERY_DEVICES_FAILURE, errorCode, errorMessage));
            }

            @Override
            public void onSuccess(List<GroupDeviceBean> result) {
                //记录原先已在群组中的设备（接口返回为已勾选）
                mEditOriginalDeviceIds = new ArrayList<>();
                for (GroupDeviceBean bean : result) {
                    if(bean.isChecked()){
                        mEditOriginalDeviceIds.add(bean.getDeviceBean().getDevId());
                    }
                }
                // Recorded in both modes; the message then marks the shortcut device and builds
                // the rows.
                mHandler.sendMessage(MessageUtil.getResultMessage(WHAT_QUERY_DEVICES_SUCCESS, result));
            }
        });
    }

    private void queryZigbeeDevicesByProductId( String meshId) {
        if (MODE == MODE_EDIT) {
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
            if (groupBean != null) {
                mProductId = groupBean.getProductId();
            }
        }
        mITuyaHome.queryZigbeeDeviceListToAddGroup(mGroupId, mProductId, meshId, new ITuyaResultCallback<List<GroupDeviceBean>>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                mHandler.sendMessage(MessageUtil.getCallFailMessage(WHAT_QUERY_DEVICES_FAILURE, errorCode, errorMessage));
            }

            @Override
            public void onSuccess(List<GroupDeviceBean> result) {
                // 编辑时记录原先已在群组中的设备（接口返回为已勾选）
                if (MODE == MODE_EDIT) {
                    mEditOriginalDeviceIds = new ArrayList<>();
                    for (GroupDeviceBean bean : result) {
                        if(bean.isChecked()){
                            mEditOriginalDeviceIds.add(bean.getDeviceBean().getDevId());
                        }
                    }
                }

                mHandler.sendMessage(MessageUtil.getResultMessage(WHAT_QUERY_DEVICES_SUCCESS, result));
            }
        });
    }

    private void updateDeviceList(ArrayList<GroupDeviceBean> result) {
        List<GroupDeviceDetailBean> deviceList = new ArrayList<>();
        List<GroupDeviceDetailBean> onlineDevices = new ArrayList<>();
        List<GroupDeviceDetailBean> offlineDevices = new ArrayList<>();
        // An empty result or a missing home bean shows an empty list and still ends loading.
        if (result != null && result.size() > 0) {
            HomeBean homeBean = TuyaHomeSdk.newHomeInstance(mHomeId).getHomeBean();
            if (homeBean != null) {// 在线设备排在前面
                for (GroupDeviceBean item : result) {
                    GroupDeviceDetailBean detailBean = changeToDetailBean(item, homeBean);
                    if (item.isOnline()) {
                        onlineDevices.add(detailBean);
                    } else {
                        offlineDevices.add(detailBean);
                    }
                }
                // Online rows come first, and each part keeps the query's order. Example: [A
                // offline, B online, C offline] is shown as B, A, C.
                deviceList.addAll(onlineDevices);
                deviceList.addAll(offlineDevices);
            }
        }
        mView.updateDeviceList(deviceList);
        mView.loadFinish();
    }

    /**
     * Copies the checked, online and product fields, adds the home name, and adds the room name
     * when the device has a room.
     */
    private GroupDeviceDetailBean changeToDetailBean(GroupDeviceBean bean, HomeBean homeBean) {
        GroupDeviceDetailBean detailBean = new GroupDeviceDetailBean();
        detailBean.setChecked(bean.isChecked());
        detailBean.setDeviceBean(bean.getDeviceBean());
        detailBean.setProductId(bean.getProductId());
        detailBean.setBelongHomeName(homeBean.getName());
        detailBean.setOnline(bean.isOnline());
        RoomBean deviceRoomBean = TuyaHomeSdk.getDataInstance().getDeviceRoomBean(bean.getDeviceBean().getDevId());
        if (deviceRoomBean != null) {
            detailBean.setBelongRoomName(deviceRoomBean.getName());
        }
        return detailBean;
    }

}
