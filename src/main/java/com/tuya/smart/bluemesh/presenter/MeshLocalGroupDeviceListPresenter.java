/*
 * Backs a screen that edits which devices belong to a local mesh group. Construction reads the
 * mesh id, group id and vendor-id filter from the launching intent, creates a local group handle
 * and queries the group's member node ids. showDevices then splits the mesh's matching devices
 * into members and candidates, snapshots both lists, and posts a message so handleMessage
 * refreshes the view. Taps move online devices between the two lists, and doConfirm diffs the
 * members against the snapshot and applies adds and removals through the model behind a progress
 * dialog. The result is either a success toast that closes the page or a dialog listing the
 * failures.
 */
package com.tuya.smart.bluemesh.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.user.api.IQurryDomainCallback;
import com.tuya.smart.api.router.UrlRouter;
import com.tuya.smart.bluemesh.R;
import com.tuya.smart.bluemesh.activity.MeshGroupListActivity;
import com.tuya.smart.bluemesh.adapter.MeshGroupAddFailListAdapter;
import com.tuya.smart.bluemesh.bean.MeshGroupFailBean;
import com.tuya.smart.bluemesh.callback.IMeshOperateGroupListener;
import com.tuya.smart.bluemesh.model.MeshGroupDeviceListModel;
import com.tuya.smart.bluemesh.util.ParseMeshUtils;
import com.tuya.smart.bluemesh.view.IMeshGroupDeviceListView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.uispecs.component.ProgressUtils;
import com.tuya.smart.uispecs.component.dialog.BooleanConfirmAndCancelListener;
import com.tuya.smart.uispecs.component.util.FamilyDialogUtils;
import com.tuya.smart.utils.DialogUtil;
import com.tuya.smart.utils.ProgressUtil;
import com.tuya.smart.utils.ToastUtil;
import com.tuyasmart.stencil.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Add mesh sudo groups to device operations
 */
public class MeshLocalGroupDeviceListPresenter extends BasePresenter implements IMeshGroupListPresenter {
    private static final String TAG = "MeshLocalGroupDeviceListPresenter";
    //search device
    protected ArrayList<DeviceBean> mFoundDeviceBean = new ArrayList<>();
    //owned device
    protected ArrayList<DeviceBean> mAddDeviceBean = new ArrayList<>();
    /**
     * Snapshots of the member and candidate lists taken once the query has finished; getAddDevice
     * and getDeleteDevice compare the live lists against them to find what the user changed.
     */
    protected ArrayList<DeviceBean> mOldFoundDeviceBean = new ArrayList<>();
    protected ArrayList<DeviceBean> mOldAddDeviceBean = new ArrayList<>();
    /**
     * Performs the batch add/remove against the group in operateDevice; the presenter only feeds
     * it the two diff lists and reacts to its callbacks.
     */
    protected MeshGroupDeviceListModel mMeshGroupDeviceListModel;
    protected Activity mActivity;
    /**
     * Handle for the local group, created in initData, used for both the member query and the
     * batch operation, and released in onDestroy.
     */
    protected ITuyaBlueMeshGroup mMeshLocalGroup;
    protected IMeshGroupDeviceListView mView;
    protected String mMeshId;
    /**
     * Comma-separated list of vendor-id filters, split by getVendorIdList.
     */
    protected String mVendorId;
    protected String mLocalId;
    public static final String EXTRA_LOCAL_GROUP_ID = "extra_local_group_id";

    /**
     * The constructor starts the group query at once through initData, so the activity must
     * already hold its intent extras when the presenter is built.
     */
    public MeshLocalGroupDeviceListPresenter(MeshGroupListActivity activity, IMeshGroupDeviceListView view) {
        this.mActivity = activity;
        this.mView = view;
        mMeshGroupDeviceListModel = new MeshGroupDeviceListModel(activity);
        initData();
    }

    /**
     * Joins the fourth character and the first character of a four-character id, so "1F23" gives
     * "31"; any other length, or an empty value, gives "".
     */
    public static String getSigMeshProductType(String vendorId) {
        if (!TextUtils.isEmpty(vendorId) && vendorId.length() == 4) {
            return vendorId.substring(3, 4) + vendorId.substring(0, 1);
        }
        return "";
    }

    /**
     * Returns only the second character of a four-character id, so "1F23" gives "F"; otherwise "".
     */
    public static String getSigMeshSmallProductType(String vendorId) {
        if (!TextUtils.isEmpty(vendorId) && vendorId.length() == 4) {
            return vendorId.substring(1, 2);
        }
        return "";
    }

    /**
     * A null or empty filter yields an empty list, which showDevices reports as a parameter error.
     */
    private List<String> getVendorIdList() {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(mVendorId)) {
            return Arrays.asList(mVendorId.split(","));
        }
        return result;
    }

    /**
     * The full-page loader is hidden on both outcomes; on success the resolved domain is opened
     * through the router with a localized title in the bundle.
     */
    private void gotoHelp() {
        ProgressUtils.showLoadingViewFullPage(mActivity);
        TuyaHomeSdk.getUserInstance().queryDomainByBizCodeAndKey("faq", "mesh2", new IQurryDomainCallback() {
            @Override
            public void onError(String code, String error) {
                ProgressUtils.hideLoadingViewFullPage();
                ToastUtil.shortToast(mActivity, error);
            }

            @Override
            public void onSuccess(String domain) {
                ProgressUtils.hideLoadingViewFullPage();
                Bundle bundle = new Bundle();
                bundle.putString("Title", mActivity.getString(R.string.ty_mesh_ble_user_help_title));
                UrlRouter.execute(UrlRouter.makeBuilder(mActivity, domain, bundle));
            }
        });
    }

    private void initData() {
        mLocalId = mActivity.getIntent().getStringExtra(EXTRA_LOCAL_GROUP_ID);
        mMeshId = mActivity.getIntent().getStringExtra("meshId");
        mVendorId = mActivity.getIntent().getStringExtra("extra_vendor_id");
        // The handle depends on mLocalId and mMeshId, so both extras must have been read first.
        mMeshLocalGroup = TuyaHomeSdk.newBlueMeshLocalGroupInstance(mLocalId, mMeshId, "FFFF");
        queryGroupDevice();
    }

    /**
     * Both outcomes go through showDevices, and an error counts as an empty group, so every
     * matching device then shows up as a candidate.
     */
    private void queryGroupDevice() {
        ProgressUtil.showLoading(mActivity, mActivity.getString(R.string.loading));
        mMeshLocalGroup.queryDeviceInGroupByLocal(new ILocalQueryGroupDevCallback() {
            @Override
            public void onError(String errorCode, String errorMsg) {
                L.d(TAG, "query group dev error " + errorCode + "  " + errorMsg);
                ProgressUtil.hideLoading();
                showDevices(new ArrayList<String>());
            }

            @Override
            public void onSuccess(List<String> list) {
                L.d(TAG, "query group dev " + list);
                ProgressUtil.hideLoading();
                showDevices(list);
            }
        });
    }

    /**
     * Rebuilds both lists from scratch: it filters the mesh's devices by vendor id, resolves the
     * group's node ids to members, and drops members from the candidates.
     */
    private void showDevices(List<String> deviceIds) {
        mFoundDeviceBean.clear();
        mAddDeviceBean.clear();
        List<DeviceBean> deviceList = TuyaHomeSdk.getDataInstance().getMeshDeviceList(mMeshId);
        List<String> vendorIds = getVendorIdList();
        // Returning here leaves both lists empty and posts no refresh message, so the view is
        // never updated.
        if (vendorIds.isEmpty()) {
            ToastUtil.shortToast(mActivity, "parameter error");
            return;
        }

        // A set is used because each continue only moves on to the next filter, so a device that
        // matches several filters would otherwise be added once per match.
        Set<DeviceBean> set = new HashSet<>();
        for (DeviceBean deviceBean : deviceList) {
            for (String filterVendorId : vendorIds) {
                // The device's own id comes from its category, and devices for which none can be
                // derived are skipped for every filter.
                String vendorId = ParseMeshUtils.getDeviceMainVenderId(deviceBean.getCategory());
                if (TextUtils.isEmpty(vendorId)) {
                    continue;
                }
                if (deviceBean.isBlueMesh()) {
                    // For a filter starting with "FF", only the third and fourth characters must
                    // match, so filter "FF12" accepts a device id "AB12"; other filters must match
                    // exactly.
                    if (filterVendorId.startsWith("FF")) {
                        if (TextUtils.equals(filterVendorId.substring(2, 4), vendorId.substring(2, 4))) {
                            set.add(deviceBean);
                            continue;
                        }
                    } else {
                        if (TextUtils.equals(filterVendorId, vendorId)) {
                            set.add(deviceBean);
                            continue;
                        }
                    }

                } else {
                    // For devices that are not BlueMesh, a second character of "F" in the filter
                    // widens the match to the first-plus-last character pair: filter "1F23" gives
                    // "31", which also matches device "1A53".
                    String sigMeshSmallProductType = getSigMeshSmallProductType(filterVendorId);
                    if (sigMeshSmallProductType.equals("F")) {
                        String vendorIdProductType = getSigMeshProductType(filterVendorId);
                        String deviceProductType = getSigMeshProductType(vendorId);
                        if (TextUtils.equals(vendorIdProductType, deviceProductType)) {
                            set.add(deviceBean);
                            continue;
                        }
                    } else if (TextUtils.equals(filterVendorId, vendorId)) {
                        set.add(deviceBean);
                        continue;
                    }
                }
            }
        }
        // The candidates come from a HashSet, so their order is not stable between queries.
        mFoundDeviceBean.addAll(set);

        // Each returned id is looked up as a node id within this mesh; ids with no matching device
        // are dropped silently.
        for (String cloudId : deviceIds) {
            DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getSubDeviceBeanByNodeId(mMeshId, cloudId);
            if (deviceBean != null) {
                mAddDeviceBean.add(deviceBean);
            }
        }

        // The loop runs over a copy because removing from mFoundDeviceBean while iterating it
        // would throw a ConcurrentModificationException; matching is by device id.
        List<DeviceBean> copy = new ArrayList<>();
        copy.addAll(mFoundDeviceBean);
        for (DeviceBean foundBean : copy) {
            for (DeviceBean addBean : mAddDeviceBean) {
                if (TextUtils.equals(addBean.getDevId(), foundBean.getDevId())) {
                    mFoundDeviceBean.remove(foundBean);
                }
            }
        }
        // Taken after the split, so at load time the snapshot equals the live lists and both diffs
        // start out empty.
        mOldAddDeviceBean.addAll(mAddDeviceBean);
        mOldFoundDeviceBean.addAll(mFoundDeviceBean);
        // Handing the list over through the handler makes the view update happen in handleMessage
        // on the handler's thread.
        mHandler.sendMessage(MessageUtil.getResultMessage(MeshGroupDeviceListPresenter.WHAT_QUERY_DEVICES_SUCCESS, mFoundDeviceBean));
    }

    /**
     * Update device list results
     */
    private void updateDeviceList() {
        mView.updateAddDeviceList(mAddDeviceBean, mFoundDeviceBean);
        mView.loadFinish();
    }

    /**
     * Moves a candidate into the member list; removal relies on DeviceBean equality, and there is
     * no check against adding the same bean twice.
     */
    public void addDeviceToMeshGroup(DeviceBean deviceBean) {
        mFoundDeviceBean.remove(deviceBean);
        mAddDeviceBean.add(deviceBean);
        updateDeviceList();
    }

    @Override
    public void doBack() {
        mView.finishActivity();
    }

    /**
     * Confirm the keep status
     */
    @Override
    public void doConfirm() {
        // With no change against the snapshot the page simply closes and the group is left
        // untouched.
        if (getAddDevice().isEmpty() && getDeleteDevice().isEmpty()) {
            mView.finishActivity();
        } else {
            operateDevice();
        }
    }

    /**
     * Get new devices
     *
     * @return Add a device
     */
    public ArrayList<DeviceBean> getAddDevice() {
        // Members not present at load time. For example, if the snapshot was {A, B} and the
        // current members are {B, C}, the result is {C}.
        ArrayList<DeviceBean> addList = new ArrayList<>();
        for (DeviceBean deviceBean : mAddDeviceBean) {
            if (!mOldAddDeviceBean.contains(deviceBean)) {
                addList.add(deviceBean);
            }
        }
        return addList;
    }

    /**
     * Get deleted devices
     *
     * @return Remove the device
     */
    public ArrayList<DeviceBean> getDeleteDevice() {
        ArrayList<DeviceBean> deleteList = new ArrayList<>();
        // Snapshot members no longer selected; with the same example, {A, B} against {B, C} gives
        // {A}.
        for (DeviceBean deviceBean : mOldAddDeviceBean) {
            if (!mAddDeviceBean.contains(deviceBean)) {
                deleteList.add(deviceBean);
            }
        }
        return deleteList;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A finished device query refreshes the lists; a fully successful group operation closes
        // the page.
        switch (msg.what) {
            case MeshGroupDeviceListPresenter.WHAT_QUERY_DEVICES_SUCCESS:
                updateDeviceList();
                break;

            case MeshGroupDeviceListPresenter.WHAT_ADD_GROUP_SUCCESS:
                ToastUtil.showToast(mActivity, mActivity.getString(R.string.success));
                mView.finishActivity();
                break;
        }
        // Handled messages still pass on to the base presenter.
        return super.handleMessage(msg);
    }

    @Override
    public void onClickSelect(int tag, DeviceBean deviceBean) {
        // Offline devices are never moved between lists; a prompt offering the help page appears
        // instead.
        if (!deviceBean.getIsOnline()) {
            showHelpPageDialog();
            return;
        }
        // Tag 1 means the tapped device is a member and is taken out; any other tag adds it.
        if (tag == 1) {
            removeDeviceToMeshGroup(deviceBean);
        } else {
            addDeviceToMeshGroup(deviceBean);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the group handle; the null check covers a presenter whose initData never ran.
        if (mMeshLocalGroup != null) {
            mMeshLocalGroup.onDestroy();
        }
    }

    /**
     * Apply the added and deleted devices to the group, showing progress
     */
    public void operateDevice() {
        // This must be final so that it can be used anonymously.
        final ArrayList<DeviceBean> addList = getAddDevice();
        final ArrayList<DeviceBean> deleteList = getDeleteDevice();


        // The count is fixed up front, so two additions and one removal give "%s/3" followed by
        // the tip, first rendered as "0/3".
        final String progressFormat = "%s/" + (addList.size() + deleteList.size()) + "  " + mActivity.getString(R.string.ty_mesh_ble_add_group_tip);
        final Dialog dialog = new Dialog(mActivity, com.tuya.smart.base.R.style.TY_Progress_Dialog);
        dialog.setContentView(R.layout.bluemesh_dialog_progress);
        final TextView view = dialog.findViewById(com.tuya.smart.base.R.id.progress_dialog_message);
        view.setText(String.format(progressFormat, "0"));

        // The dialog cannot be dismissed by the user; only operateFinish closes it, so the page
        // cannot be left mid-operation.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The model call starts one second after the dialog is shown.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMeshGroupDeviceListModel.operateDevice(mMeshLocalGroup, addList, deleteList, new IMeshOperateGroupListener() {
                    @Override
                    public void operateFail(final DeviceBean bean, final int failCount) {
                        L.d(TAG, "operateFail bean:" + bean.getName() + "success " + failCount);
                        // Each model callback posts its work to mHandler, so the TextView and the
                        // dialogs are touched only from the handler's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fail count is written into the same progress slot that
                                // success counts use.
                                view.setText(String.format(progressFormat, failCount + ""));
                            }
                        });
                    }

                    @Override
                    public void operateFinish(final ArrayList<MeshGroupFailBean> list) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                L.d(TAG, "operateFail finish ");
                                // A null or empty failure list counts as full success; otherwise
                                // the failures are listed together with the total that was
                                // attempted.
                                if (list == null || list.isEmpty()) {
                                    showOperateSuccessDialog();
                                } else {
                                    showOperateFaileDialog(list, addList.size() + deleteList.size());
                                }
                                if (list != null) {
                                    for (MeshGroupFailBean meshGroupFailBean : list) {
                                        L.e(TAG, "operateFinish fail:" + meshGroupFailBean.getName());
                                    }
                                }
                                // The progress dialog is cancelled after the result dialog or the
                                // success message has been started.
                                dialog.cancel();
                            }
                        });
                    }

                    @Override
                    public void operateSuccess(final DeviceBean bean, final int success) {
                        L.d(TAG, "operateSuccess bean:" + bean.getName() + "success " + success);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setText(String.format(progressFormat, success + ""));
                            }
                        });
                    }
                });
            }
        }, 1000);
    }

    /**
     * The reverse of addDeviceToMeshGroup: it moves a member back to the candidates and refreshes
     * the view.
     */
    public void removeDeviceToMeshGroup(DeviceBean deviceBean) {
        mAddDeviceBean.remove(deviceBean);
        mFoundDeviceBean.add(deviceBean);
        updateDeviceList();
    }

    public void showHelpPageDialog() {
        // Only onCancelClick acts, by fetching the help link and opening it; onConfirmClick does
        // nothing.
        FamilyDialogUtils.showConfirmAndCancelDialog(mActivity,
                mActivity.getString(R.string.ty_simple_confirm_title),
                mActivity.getString(R.string.ty_mesh_ble_group_unadmin), mActivity.getString(R.string.cancel_tip),
                mActivity.getString(R.string.ty_mesh_ble_open_help), new FamilyDialogUtils.ConfirmAndCancelListener() {
                    @Override
                    public void onConfirmClick() {

                    }

                    @Override
                    public void onCancelClick() {
                        gotoHelp();
                    }
                });
    }

    /**
     * Show failed to add group dialog
     *
     * @param addFailList Add failed to list
     * @param total       Total number
     */
    public void showOperateFaileDialog(ArrayList<MeshGroupFailBean> addFailList, int total) {
        // Fills a vertical RecyclerView with the failed beans and embeds it in a custom dialog;
        // its confirm action closes the page, so partial results are kept without a retry.
        L.d(TAG, "showOperateFaileDialog");
        MeshGroupAddFailListAdapter listAdapter = new MeshGroupAddFailListAdapter(mActivity);
        listAdapter.setData(addFailList);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.bluemesh_dialog_custom_list, null);
        RecyclerView listView = view.findViewById(R.id.dialog_simple_listview);
        listView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(listAdapter);
        FamilyDialogUtils.showCustomDialog(mActivity, mActivity.getString(R.string.ty_mesh_ble_group_list_failure), "",
                mActivity.getString(R.string.ty_alert_confirm), "", false, view, new BooleanConfirmAndCancelListener() {
                    @Override
                    public boolean onConfirm(Object content) {
                        mView.finishActivity();
                        return false;
                    }

                    @Override
                    public boolean onCancel(Object content) {
                        return false;
                    }
                });
    }

    /**
     * Dialog showing that the operation was successful
     */
    public void showOperateSuccessDialog() {
        L.d(TAG, "showOperateSuccessDialog");
        // Success is routed through the handler as WHAT_ADD_GROUP_SUCCESS, which shows the toast
        // and closes the page in handleMessage.
        mHandler.sendMessage(MessageUtil.getMessage(MeshGroupDeviceListPresenter.WHAT_ADD_GROUP_SUCCESS));
    }

    /**
     * Save devices lists
     */
    public void showSaveDialog() {
        // The positive button runs doConfirm, which saves if anything changed; the negative button
        // discards the edits by closing the page; any other button does nothing here.
        DialogUtil.customDialog(mActivity, mActivity.getString(R.string.ty_simple_confirm_title), mActivity.getString(R.string.ty_mesh_ble_group_list_save), mActivity.getString(R.string.save), mActivity.getString(R.string.ty_mesh_ble_discard), mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    doConfirm();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    mView.finishActivity();
                }
            }
        }).show();
    }
}
