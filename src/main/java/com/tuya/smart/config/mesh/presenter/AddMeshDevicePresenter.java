/*
 * Drives the screen that adds Bluetooth mesh sub-devices. It finds or creates the home's mesh,
 * passes model progress to the view, and sends the flow to success, failure, help or rename
 * dialogs. The model posts results to the shared handler, and handleMessage turns them into view
 * updates. Events from other configuration screens arrive through the two onEventMainThread
 * methods. The mesh bean set by checkMesh or by a successful creation must exist before
 * doLocalConfig, showConfig or renameTitle can use it. The constructor registers on the event bus,
 * so onDestroy must run to unregister, finish the model and drop the shared progress dialog.
 */
package com.tuya.smart.config.mesh.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.user.api.IQurryDomainCallback;
import com.tuya.smart.base.R;
import com.tuya.smart.config.mesh.fragment.MeshBindDeviceFragment;
import com.tuya.smart.config.mesh.model.AddMeshDeviceModel;
import com.tuya.smart.config.mesh.view.IAddMeshDeviceView;
import com.tuya.smart.deviceconfig.api.TuyaDeviceActivatorImpl;
import com.tuya.smart.deviceconfig.base.activity.DeviceConfigAndResultActivity;
import com.tuya.smart.deviceconfig.base.activity.WorkWifiChooseActivity;
import com.tuya.smart.deviceconfig.base.bean.MeshUiBean;
import com.tuya.smart.deviceconfig.base.eventbus.event.DevConfigChangeFragmentEvent;
import com.tuya.smart.deviceconfig.base.eventbus.model.DevConfigSwitchFragmentEventModel;
import com.tuya.smart.deviceconfig.base.fragment.BindDeviceSuccessFragment;
import com.tuya.smart.deviceconfig.base.presenter.BindDeviceManager;
import com.tuya.smart.deviceconfig.constant.ConfigModeEnum;
import com.tuya.smart.deviceconfig.constant.TuyaConfigTypeEnum;
import com.tuya.smart.deviceconfig.utils.UrlUtil;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;
import com.tuya.smart.uispecs.component.ProgressUtils;
import com.tuya.smart.uispecs.component.dialog.BooleanConfirmAndCancelListener;
import com.tuya.smart.uispecs.component.util.FamilyDialogUtils;
import com.tuya.smart.utils.ToastUtil;
import com.tuyasmart.stencil.base.fragment.BaseFragment;
import com.tuyasmart.stencil.event.EventSender;
import com.tuyasmart.stencil.event.MessageTipRequestEvent;
import com.tuyasmart.stencil.event.type.MessageTipRequestEventModel;

import java.util.ArrayList;
import java.util.List;

public class AddMeshDevicePresenter extends BasePresenter implements DevConfigChangeFragmentEvent, MessageTipRequestEvent {
    public static final String TAG = "AddMeshDevicePresenter";
    public static final String MESH_HELP_URL = "https://smartapp.tuya.com/faq/mesh4";

    protected Context mContext;
    protected IAddMeshDeviceView mView;
    protected AddMeshDeviceModel mModel;
    /**
     * Created lazily by renameTitle from the mesh bean's mesh id and reused for later renames.
     */
    protected ITuyaBlueMeshDevice mTuyaBlueMeshDevice;
    /**
     * Set either by checkMesh (first mesh of the home) or by handleMessage when creation succeeds;
     * null until one of those happens.
     */
    protected BlueMeshBean mBlueMeshBean;
    /**
     * Holds the id of the first entry of the latest success list; in this class it is only written
     * and logged.
     */
    protected String mConfigWifiDeviceId;
    /**
     * Fixed to EZ in the constructor and compared against the sender of message-tip events, so
     * only tips from that flow reach the view.
     */
    protected TuyaConfigTypeEnum mConfigType;
    /**
     * A value of 2 makes finishToHome show the success fragment at once instead of after the timed
     * loading dialog.
     */
    protected int mDeviceType;

    public AddMeshDevicePresenter(Context context, IAddMeshDeviceView view, ArrayList<SearchDeviceBean> devices,
                                  int deviceType) {
        super(context);
        mContext = context;
        mView = view;
        // Builds the model with the shared handler, so the model's results come back through
        // handleMessage on this presenter.
        initModel(devices);
        // Registration is paired with the unregister in onDestroy; without that call the bus keeps
        // delivering events to a dead presenter.
        TuyaSdk.getEventBus().register(this);
        mConfigType = TuyaConfigTypeEnum.EZ;
        mDeviceType = deviceType;
    }

    /**
     * 获取家庭传给Device的参数，目前仅支持1个
     */
    public String checkMesh() {

        // Looks up the home currently chosen in the activator; an empty string return means no
        // mesh code is available yet.
        ITuyaHome home = TuyaHomeSdk.newHomeInstance(TuyaDeviceActivatorImpl.getInstance().getCurrentHomeId());
        if (home.getHomeBean() == null) {
            ToastUtil.showToast(mContext, "home is not exist");
            return "";
        }
        List<BlueMeshBean> beanList = home.getHomeBean().getMeshList();
        // With no mesh, creation is started asynchronously under a new name and "" is returned;
        // the outcome later arrives as message 17 or 18.
        if (beanList == null || beanList.isEmpty()){
            mModel.queryAndCreateMeshList(getMeshName());
            return "";
        }
        // Only the first mesh of the list is used, even when the home has several.
        mBlueMeshBean = beanList.get(0);
        return mBlueMeshBean.getCode();
    }

    protected void initModel(ArrayList<SearchDeviceBean> devices) {
        mModel = new AddMeshDeviceModel(mContext, mHandler, devices);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishes the model before unregistering, then dismisses the shared dialog so it does not
        // outlive this screen's Context.
        mModel.onDestroy();
        TuyaSdk.getEventBus().unregister(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "msg what:" + msg.what);
        Result result;
        // Each branch reacts to a code posted by the model; after any branch the message still
        // goes to the base handler.
        switch (msg.what) {

            case 17: {
                result = (Result) msg.obj;
                if (result != null) {
                    // The created mesh replaces any earlier bean, so later local configuration and
                    // renames use it.
                    mBlueMeshBean = (BlueMeshBean) result.obj;
                    mView.createMeshResult(true);
                }
                break;
            }

            case 18: {
                result = (Result) msg.obj;
                if (result != null) {
                    ToastUtil.shortToast(mContext, result.errorCode + "  " + result.getError());
                }
                // The view is told of the failure even when no Result came with the message; the
                // toast is shown only when one did.
                mView.createMeshResult(false);
                break;
            }
            case 19: {
                result = (Result) msg.obj;
                final String deviceId = (String) result.obj;
                // the id has the form "devId|..."; only the first part is looked up
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String[] devIds = deviceId.split("\\|");
                        // Ids that do not split into exactly two parts are ignored, so no success
                        // is recorded and the list is not refreshed.
                        if (devIds.length == 2) {
                            // Reports the added device to the bind manager before redrawing the
                            // list from the model.
                            BindDeviceManager.getInstance().configDevSuccess(TuyaHomeSdk.getDataInstance().getDeviceBean(devIds[0]));
                            updateUi();
                        }
                    }
                }, 500);
                break;
            }
            case 20: {
                updateUi();

                break;
            }

            case 22: {
                // Hands the view the model's list of devices added so far.
                mView.localConfigFinish(mModel.getAddDevice());
                break;
            }
            case 23:
                showNetWorkErrorDialog();
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    private void showNetWorkErrorDialog() {
        FamilyDialogUtils.showConfirmAndCancelDialog(mContext, "", mContext.getString(com.tuya.smart.config.mesh.R.string.network_error), new FamilyDialogUtils.ConfirmListener() {
            @Override
            public void onConfirmClick() {
                // Confirming the network error leaves the flow the same way as a failure does, by
                // finishing the model and closing the activity.
                finishToScan();
            }
        });
    }

    private void updateUi() {
        String title;
        // Zero progress shows the scanning title; otherwise the title shows progress over devices
        // found, e.g. progress 2 with 5 found gives "2/5".
        if (mModel.getConfigProgress() == 0) {
            title = String.format(mContext.getString(com.tuya.smart.config.mesh.R.string.ty_mesh_ble_scan_device));
        } else {
            title = String.format(mContext.getString(com.tuya.smart.config.mesh.R.string.bluemesh_deal_with), mModel.getConfigProgress() + "/" + mModel.getFoundDevice().size());
        }
        // Renaming is enabled on every refresh, and the list is rebuilt from the model's added
        // devices.
        mView.setRename(true);
        mView.updateView(changeMeshUiBeans(mModel.getAddDevice()), title);
    }

    public ArrayList<MeshUiBean> changeMeshUiBeans(ArrayList<DeviceBean> deviceBeans) {
        ArrayList<MeshUiBean> beans = new ArrayList<>();
        DeviceBean bean;
        for (int i = 0; i < deviceBeans.size(); i++) {
            bean = deviceBeans.get(i);
            // The device id fills both the id slot and the fourth constructor argument.
            MeshUiBean meshUiBean = new MeshUiBean(bean.getName(), bean.getDevId(), bean.getIconUrl(), bean.getDevId());
            beans.add(meshUiBean);
        }
        return beans;
    }

    public void startBind(String ssid, String pwd, String token) {

        // The found devices are sent to the configuration activity as one JSON string, with
        // request code 812 and the mesh gateway mode.
        DeviceConfigAndResultActivity.Companion.actionStart((Activity) mContext
                , ssid, pwd, token, "", "",
                JSON.toJSONString(mModel.getFoundDevice()), null,
                812, ConfigModeEnum.MESH_GW);

    }

    public int getProgress() {
        return mModel.getConfigProgress();
    }


    public void finishToHome() {
        // The fragment asks for a toolbar update through its arguments.
        BindDeviceSuccessFragment fragment = new BindDeviceSuccessFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("update_toolbar", true);
        fragment.setArguments(bundle);
        Log.d(TAG, "finishToHome: ");
        // For device type 2 the model is finished and the success fragment shown at once; other
        // types wait 5000 ms behind a loading dialog first.
        if (mDeviceType == 2) {
            mModel.finish();
            mView.showBgViewWithoutAnimation();
            mView.addFragmentWithDefaultAnimation(fragment);
        } else {
            showLoading(mContext.getString(com.tuya.smart.config.mesh.R.string.ty_loading));
            mModel.finish();
            // The runnable captures the fragment built above, so the same instance is added after
            // the delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    mView.showBgViewWithoutAnimation();
                    mView.addFragmentWithDefaultAnimation(fragment);
                    Log.d(TAG, "finishToHome: BindDeviceSuccessFragment");
                }
            }, 5000);
        }

    }

    public void finishToScan() {
        Log.d(TAG, "finishToScan: ");
        mModel.finish();
        Intent intent = new Intent();
        // The Intent is empty, and false is passed with it to the view's finishActivity.
        mView.finishActivity(intent, false);

    }

    public int getFailCount() {
        // Devices found minus devices added, clamped at zero: 5 found and 3 added gives 2, while 2
        // found and 3 added gives 0.
        int failCount = mModel.getFoundDevice().size() - mModel.getAddDevice().size();
        L.d(TAG, "getFailCount:" + failCount);
        return failCount <= 0 ? 0 : failCount;
    }

    public void goForHelp() {
        ProgressUtils.showLoadingViewFullPage(mContext);
        // Asks the user service for the help domain under a biz code and key; the full-page loader
        // is hidden on both success and error.
        TuyaHomeSdk.getUserInstance().queryDomainByBizCodeAndKey("faq", "mesh4", new IQurryDomainCallback() {
            @Override
            public void onSuccess(String domain) {
                ProgressUtils.hideLoadingViewFullPage();
                UrlUtil.gotoHelpUrl(mContext, domain, mContext.getString(com.tuya.smart.config.mesh.R.string.ty_mesh_ble_user_help_title));

            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                ProgressUtils.hideLoadingViewFullPage();
                ToastUtil.shortToast(mContext, errorMessage);
            }
        });
    }

    @Override
    public void onEventMainThread(DevConfigSwitchFragmentEventModel event) {
        L.e(TAG, "DevConfigSwitchFragmentEventModel:" + event.getSwitchStatus());
        // Only the five listed statuses act; any other status is ignored.
        switch (event.getSwitchStatus()) {
            case 2003:
                finishToHome();
                break;
            case 1001: {
                L.d(TAG, "SWITCH_TO_EZ_DEV_ADD_SUCCESS");
                showSuccessFragment(event);
                break;
            }

            case 1004:
                showConfig(ActivatorModelEnum.TY_EZ, event.getBundle());
                break;

            case 1002: {
                L.d(TAG, "SWITCH_TO_EZ_DEV_FAILURE");
                showFailureFrament();
                break;
            }
            case 1003: {
                finishToScan();
                break;
            }
            default:
                break;
        }
    }

    private void showFailureFrament() {

        showMeshFailureFrament();

    }

    /**
     * Copies the Wi-Fi ssid, password and token out of the event bundle under new keys, and adds
     * the mesh name and the found devices for the next fragment.
     */
    protected void showConfig(ActivatorModelEnum modelEnum, Bundle eventBundle) {
        Bundle bundle = new Bundle();

        bundle.putString("INTENT_CONFIG_DEV_SSID", eventBundle.getString("extra_key_ssid"));
        bundle.putString("INTENT_CONFIG_DEV_PASSWORD", eventBundle.getString("extra_key_pwd"));
        bundle.putString("INTENT_CONFIG_DEV_TOKEN", eventBundle.getString("extra_key_token"));
        bundle.putString("INTENT_CONFIG_MESH_NAME", mModel.getMeshName(mBlueMeshBean));
        bundle.putParcelableArrayList("INTENT_CONFIG_FOUND_DEVICE", mModel.getFoundDevice());
        switch (modelEnum) {
            case TY_EZ: {
                // Only TY_EZ leads to a fragment; it then reaches the default branch, which does
                // nothing.
                addMeshFragment(bundle);
            }
            default:
                break;
        }

    }

    public void doLocalConfig() {
        // Clears the list and shows the adding title first; the model starts adding only when a
        // mesh bean is already known.
        mView.updateView(new ArrayList<MeshUiBean>(), mContext.getString(com.tuya.smart.config.mesh.R.string.ty_mesh_ble_add_device));
        if (mBlueMeshBean!=null) {
            mModel.addMeshDevice(mBlueMeshBean);
        }
    }

    private void addMeshFragment(Bundle bundle) {
        addFragment(new MeshBindDeviceFragment(), bundle);
        // The background view is shown after the fragment is added.
        mView.showBgViewWithoutAnimation();
    }

    private void addFragment(BaseFragment fragment, Bundle bundle) {

        fragment.setArguments(bundle);
        mView.addFragmentWithDefaultAnimation(fragment);

    }

    public void showSuccessView(ArrayList<MeshUiBean> successList) {
        // Only the first success entry is looked up in the local device cache; it joins the
        // model's added list only if the cache knows it, which changes getFailCount.
        if (successList != null && successList.size() > 0) {
            mConfigWifiDeviceId = successList.get(0).getDeviceId();
            DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(mConfigWifiDeviceId);
            if (deviceBean != null) {
                mModel.getAddDevice().add(deviceBean);
            }
            L.d(TAG, "mConfigWifiDeviceId:" + mConfigWifiDeviceId);
        }
        mView.showSuccess(successList);
    }

    protected void showSuccessFragment(DevConfigSwitchFragmentEventModel event) {

        // Same steps as showSuccessView, but the success list is read from the event bundle under
        // its add-device key.
        ArrayList<MeshUiBean> successList = event.getBundle().getParcelableArrayList("INTENT_CONFIG_ADD_DEVICE");
        if (successList != null && successList.size() > 0) {
            mConfigWifiDeviceId = successList.get(0).getDeviceId();
            DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(mConfigWifiDeviceId);
            if (deviceBean != null) {
                mModel.getAddDevice().add(deviceBean);
            }
            L.d(TAG, "mConfigWifiDeviceId:" + mConfigWifiDeviceId);
        }
        mView.showSuccess(successList);

    }

    public void showMeshFailureFrament() {
        showAddFailDialog(mContext.getString(com.tuya.smart.config.mesh.R.string.ty_ez_status_failed_android));

    }

    public void showAddFailDialog(String confirmMsg) {
        // The confirm button closes the flow through finishToScan, and the cancel button opens
        // help; the two listener methods pass different booleans back to the dialog helper.
        FamilyDialogUtils.showConfirmAndCancelDialog(mContext, mContext.getString(com.tuya.smart.config.mesh.R.string.ty_simple_confirm_title), confirmMsg, mContext.getString(com.tuya.smart.config.mesh.R.string.ty_ez_status_failed_know), mContext.getString(com.tuya.smart.config.mesh.R.string.ty_ez_help), false, new BooleanConfirmAndCancelListener() {
            @Override
            public boolean onConfirm(Object data) {

                finishToScan();
                return true;
            }

            @Override
            public boolean onCancel(Object data) {

                goForHelp();
                return false;
            }
        });
    }

    public void showRenameDialog(final MeshUiBean item) {
        FamilyDialogUtils.simpleInputDialog((Activity) mContext,
                mContext.getString(com.tuya.smart.config.mesh.R.string.rename)
                , ""
                , item.getDeviceName()
                , mContext.getString(com.tuya.smart.config.mesh.R.string.ty_cancel)
                , mContext.getString(com.tuya.smart.config.mesh.R.string.ty_confirm)
                , new FamilyDialogUtils.InputDialogListener() {
                    @Override
                    public boolean onConfirm(String name) {
                        // Names longer than the integer resource limit get a toast and no rename
                        // request; names within it are handed to renameTitle.
                        int limitCount = mContext.getResources().getInteger(com.tuya.smart.config.mesh.R.integer.change_device_name_limit);
                        if (name.length() <= limitCount) {
                            renameTitle(item, name);
                            return true;
                        } else {
                            ToastUtil.shortToast(mContext, mContext.getString(com.tuya.smart.config.mesh.R.string.ty_modify_device_name_length_limit));
                            return false;
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    protected void renameTitle(final MeshUiBean item, final String deviceName) {
        // The handle is created only when missing and a mesh bean exists; with no mesh bean, the
        // method logs and returns without renaming.
        if (mTuyaBlueMeshDevice == null && mBlueMeshBean != null) {
            mTuyaBlueMeshDevice = TuyaHomeSdk.newBlueMeshDeviceInstance(mBlueMeshBean.getMeshId());
        } else if (mBlueMeshBean == null) {
            L.e(TAG, "renameTitle fail mBlueMeshBean is null");
            return;
        }

        // The rename is asynchronous, and the local item keeps its old name until the success
        // callback runs.
        mTuyaBlueMeshDevice.renameMeshSubDev(item.getDeviceId(), deviceName, new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                ToastUtil.shortToast(mContext, mContext.getString(com.tuya.smart.config.mesh.R.string.fail) + " " + errorMessage);
            }

            @Override
            public void onSuccess() {
                ToastUtil.shortToast(mContext, mContext.getString(com.tuya.smart.config.mesh.R.string.success));
                // The item is changed in place, and updateView(null, "") is then called so the
                // view redraws it.
                item.setDeviceName(deviceName);
                mView.updateView(null, "");
            }
        });
    }

    /**
     * Shared by all instances; it keeps the Context of whichever presenter first created it until
     * hideLoading or onDestroy clears it.
     */
    protected static Dialog progressDialog;

    public void showLoading(String message) {
        // One dialog is created and reused while the static field holds it; a later message only
        // replaces its text.
        if (progressDialog == null) {
            progressDialog = getSimpleProgressDialog(mContext, "", new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
        // An empty message leaves whatever text the dialog already shows.
        if (!TextUtils.isEmpty(message)) {
            ((TextView) progressDialog.findViewById(R.id.progress_dialog_message)).setText(message);
        }
        if (progressDialog != null && (!progressDialog.isShowing())) {
            progressDialog.show();
        }
    }

    public void hideLoading() {
        // Hides and then dismisses, catching any exception from dismiss; the field is cleared in
        // every case so the next showLoading builds a new dialog.
        if (progressDialog != null && progressDialog.getContext() != null) {
            progressDialog.hide();
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        progressDialog = null;
    }

    public static Dialog getSimpleProgressDialog(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        // Builds the dialog from the library's progress style and layout, with cancelling by back
        // press and by outside touch both turned off.
        Dialog dialog = new Dialog(context, R.style.TY_Progress_Dialog);
        dialog.setContentView(R.layout.ty_progress_dialog_h);
        if (!TextUtils.isEmpty(message)) {
            ((TextView) dialog.findViewById(R.id.progress_dialog_message)).setText(message);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The listener is attached only when given; showLoading passes one that does nothing.
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        return dialog;
    }

    public void showWifiChooseView() {
        // Opens the Wi-Fi chooser for Bluetooth scanning with request code 811, different from the
        // 812 used by startBind.
        WorkWifiChooseActivity.Companion.actionStart(mContext, WorkWifiChooseActivity.WifiChooseType.BLUE_SCAN, "", false,
                811, 0, ConfigModeEnum.MESH_GW);
    }

    public void tipConfirmed(MessageTipRequestEventModel event, boolean confirmed) {
        // Hides the tip before replying with the event's id and origin, so the sender gets the
        // user's choice.
        mView.hideMessageTip();
        EventSender.sendMessageTipResponse(event.getId(), event.getFrom(), confirmed);
    }

    @Override
    public void onEventMainThread(MessageTipRequestEventModel event) {
        if (event.getFrom() == mConfigType.getType()) {
            mView.showMessageTip(event);
        }
    }

    protected String getMeshName() {
        // "tymesh" followed by the current time in whole seconds, e.g. 1234567 ms gives
        // "tymesh1234"; two calls within one second give the same name.
        return "tymesh"+System.currentTimeMillis()/1000;
    }
}
