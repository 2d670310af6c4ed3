/*
 * Runs the firmware upgrade of a mesh device: it checks for a new version, asks the user to
 * confirm, downloads the package for bluetooth firmware, then installs it and reports progress.
 * The constructor gives the model mHandler and the OTA listener, and results reach handleMessage
 * as messages whose codes are defined below. A manual check goes through a confirm dialog, while
 * an auto check downloads at once; a finished download starts the install with the file path.
 * upgradeInfoBean is shared state, so a check must complete before a download result arrives.
 */
package com.tuya.smart.panel.firmware.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.tuya.smart.android.blemesh.bean.BLEUpgradeInfoBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.api.router.UrlRouter;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.panel.firmware.model.FirmwareUpgradeMeshModel;
import com.tuya.smart.panel.firmware.model.IFirmwareUpgradeMeshModel;
import com.tuya.smart.panel.newota.utils.BluetoothUtils;
import com.tuya.smart.sdk.api.IOtaListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.OTAErrorMessageBean;
import com.tuya.smart.uispecs.component.util.FamilyDialogUtils;
import com.tuya.smart.utils.ProgressUtil;
import com.tuya.smart.utils.ToastUtil;
import com.tuyasmart.stencil.R;

public class FirmwareUpgradeMeshPresenter extends FirmwareUpgradeBasePresenter {

    /**
     * Message codes that handleMessage switches on; each must stay distinct from the others here.
     */
    public final static int MSG_DOWNLOAD_UPGRADE_PACKAGE_SUCC = 1004;
    public final static int MSG_DOWNLOAD_UPGRADE_PACKAGE_FAIL = 1003;
    public static final int MSG_AUTO_CHECK_UPDATE = 1008;
    public static final int MSG_FIRMWARE_UPGRADE_FAILE = 1005;

    public static final int MSG_CHECK_UPGRADE_SUCC = 1001;
    public static final int MSG_CHECK_UPGRADE_FAIL = 1002;
    private static final String TAG = "FirmwareBLEHuohuo";

    private IFirmwareUpgradeMeshModel iFirmwareUpgradeMeshModel;
    private String mMeshId;
    private DeviceBean mDevBean;

    /**
     * Set by both check handlers and read again when the download finishes, because
     * upgradeMeshDevice needs it together with the file path.
     */
    private BLEUpgradeInfoBean upgradeInfoBean;
    /**
     * Timeouts and text failures are ignored, so only onFailure leads to the failure path.
     */
    private IOtaListener iOtaListener = new IOtaListener() {
        @Override
        public void onTimeout(int otaType) {
        }

        @Override
        public void onFailure(final int otaType, String code, String error) {
            L.d(TAG, "onUpgrade otaType:" + otaType + "   onFailure:" + code + "  " + error);
            //升级都失败了，先把断开的mesh连接上
            mHandler.sendEmptyMessage(MSG_FIRMWARE_UPGRADE_FAILE);
        }

        @Override
        public void onFailureWithText(final int otaType, String code, OTAErrorMessageBean error) {
        }

        @Override
        public void onProgress(final int otaType, final int percent) {
            L.d(TAG, "onUpgrade otaType:" + otaType + "   percent:" + percent);
            // Posted through mHandler so the view is updated on the handler's looper and not on
            // the caller's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mView.showProgress(percent, 50L);
                }
            });

        }

        @Override
        public void onSuccess(final int otaType) {
            L.d(TAG, "onUpgrade onSuccess:" + otaType);
            // Type 1 leaves a reconnection spinner up with no success dialog. Type 3 restarts the
            // mesh scan and shows success later. Any other type resets the progress and shows
            // success at once. The model is torn down for every type except 1.
            if (otaType == 1) {
                mView.hideDialog();
                ProgressUtil.showLoading(mContext, mContext.getString(R.string.bluetooth_reconnection));
            } else {
                mView.hideDialog();
                if (otaType == 3) {
                    startMeshClient();
                    // A delay of 5 * 1000 = 5000 ms lets the mesh scan started above run before
                    // the spinner is hidden and success is shown.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressUtil.hideLoading();
                            FamilyDialogUtils.simpleTipDialog((Activity) mContext, mContext.getString(com.tuya.ota.R.string.upgrade_success), null);
                        }
                    }, 5 * 1000);

                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mView.showProgress(0);
                            FamilyDialogUtils.simpleTipDialog((Activity) mContext, mContext.getString(com.tuya.ota.R.string.upgrade_success), null);

                        }
                    });
                }
            iFirmwareUpgradeMeshModel.onDestroy();
            }


        }
    };

    /**
     * mDevId is set by the super constructor; if the cached device bean is null, getMeshId throws
     * here. The listener is registered before any upgrade can begin.
     */
    public FirmwareUpgradeMeshPresenter(Context context, String devId) {
        super(context, devId);
        mDevBean = TuyaHomeSdk.getDataInstance().getDeviceBean(mDevId);
        mMeshId = mDevBean.getMeshId();
        iFirmwareUpgradeMeshModel = new FirmwareUpgradeMeshModel(context, mHandler, mDevId, mMeshId);
        iFirmwareUpgradeMeshModel.setUpgradeDeviceUpdateAction(iOtaListener);
    }

    /**
     * An auto check skips the confirm dialog and downloads right away, but only when the device is
     * locally online; otherwise nothing is shown. Cancelling the spinner cancels the download.
     */
    private void checkAutoUpdateSuccess(Message msg) {
        upgradeInfoBean = (BLEUpgradeInfoBean) ((Result) msg.obj).getObj();
        if (mDevBean.getIsLocalOnline()) {
            ProgressUtil.showLoading(mContext, mContext.getString(com.tuya.ota.R.string.update_downloading, upgradeInfoBean.getGw().getVersion()), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    //下载取消
                    L.e(TAG, "ProgressUtil onCancel");
                    iFirmwareUpgradeMeshModel.cancelDownload();
                }
            });
            iFirmwareUpgradeMeshModel.downloadUpgradePackage(upgradeInfoBean);
        }

    }

    /**
     * The spinner started by upgradeCheck is hidden at the end on both branches, before the user
     * answers any dialog.
     */
    private void checkVersionSuccess(Message msg) {
        upgradeInfoBean = (BLEUpgradeInfoBean) ((Result) msg.obj).getObj();
        if (upgradeInfoBean.isNeedUpgrade()) {
            L.d(TAG, "showUpgradeConfimDiaolg show");
            FamilyDialogUtils.showConfirmAndCancelDialog((Activity) mContext,
                    mContext.getString(com.tuya.ota.R.string.firmware_has_upgrade_title),
                    upgradeInfoBean.getGw().getDesc(),
                    mContext.getString(R.string.firmware_upgrade_now),
                    mContext.getString(R.string.cancel),
                    new FamilyDialogUtils.ConfirmAndCancelListener() {

                        @Override
                        public void onConfirmClick() {
                            // type 0: wifi firmware, type 1: bluetooth firmware
                            if (upgradeInfoBean.getGw().getType() == 0) {
                                mView.showDialog();
                                // Wifi firmware needs no download here. A type other than 0 or 1
                                // does nothing on confirm.
                                iFirmwareUpgradeMeshModel.upgradeWifiDevice();
                            } else if (upgradeInfoBean.getGw().getType() == 1) {
                                if (mDevBean.getIsLocalOnline()) {
                                    //蓝牙在线可升级,下载升级包
                                    ProgressUtil.showLoading(mContext, mContext.getString(com.tuya.ota.R.string.update_downloading, upgradeInfoBean.getGw().getVersion()), new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            //下载取消
                                            L.e(TAG, "ProgressUtil onCancel");
                                            iFirmwareUpgradeMeshModel.cancelDownload();
                                        }
                                    });
                                    iFirmwareUpgradeMeshModel.downloadUpgradePackage(upgradeInfoBean);
                                } else {
                                    // The device is not locally online, so nothing is downloaded.
                                    // The user is either told it is disconnected while the mesh
                                    // scan restarts, or asked to turn on bluetooth.
                                    if (BluetoothUtils.isBluetoothEnabled()) {
                                        startMeshClient();//打开mesh子设备列表
                                        FamilyDialogUtils.simpleTipDialog((Activity) mContext, mContext.getString(com.tuya.ota.R.string.bluemesh_device_disconnect_tip), null);
                                    } else {
                                        //手机打开蓝牙
                                        FamilyDialogUtils.simpleTipDialog((Activity) mContext, mContext.getString(com.tuya.ota.R.string.bluemesh_please_open_bluetooth), null);

                                    }

                                }

                            }
                        }

                        @Override
                        public void onCancelClick() {
                        }
                    });
        } else {
            // The version hint from the check result is appended to the fixed no-update text.
            String noUpdateTip = mContext.getString(R.string.firmware_no_update_one) + upgradeInfoBean.getVersionHintMessage();
            FamilyDialogUtils.simpleTipDialog((Activity) mContext, noUpdateTip, null);
        }
        L.d(TAG, "ProgressUtil.hideLoading");
        ProgressUtil.hideLoading();
    }

    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG, "handleMessage:" + msg.what);
        // Every message, handled here or not, is also passed to super.handleMessage, and that
        // result is returned.
        switch (msg.what) {
            case MSG_DOWNLOAD_UPGRADE_PACKAGE_SUCC: {
                ProgressUtil.hideLoading();
                // The spinner from the download is hidden before the install dialog opens.
                downloadOverRequestFirmwareUpgrade(msg);
                break;
            }
            case MSG_DOWNLOAD_UPGRADE_PACKAGE_FAIL: {
                ProgressUtil.hideLoading();
                // The toast text is a fixed English string, not a resource.
                ToastUtil.shortToast(mContext, "download fail");
                break;
            }
            case MSG_CHECK_UPGRADE_SUCC: {
                checkVersionSuccess(msg);
                break;
            }
            case MSG_AUTO_CHECK_UPDATE: {
                checkAutoUpdateSuccess(msg);
                break;
            }
            case MSG_CHECK_UPGRADE_FAIL: {
                ProgressUtil.hideLoading();
                // obj is null when upgradeCheck sends an empty message for a null device id. In
                // that case only the spinner is hidden.
                if (msg.obj != null) {
                    Result result = (Result) msg.obj;
                    ToastUtil.shortToast(mContext, result.getError());
                }
                break;
            }
            case MSG_FIRMWARE_UPGRADE_FAILE: {
                // The model is torn down first. After 5000 ms the spinner is hidden, progress is
                // reset to 0 and the failure view is shown.
                iFirmwareUpgradeMeshModel.onDestroy();
                startMeshClient();//打开mesh子设备列表
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ProgressUtil.hideLoading();
                        mView.showProgress(0);
                        mView.showFailureView();
                    }
                }, 5 * 1000);
                break;
            }
        }
        return super.handleMessage(msg);
    }

    /**
     * msg.obj is a Result whose obj is the downloaded file's absolute path. The install pairs that
     * path with upgradeInfoBean from the last check.
     */
    private void downloadOverRequestFirmwareUpgrade(Message msg) {
        mView.showProgressSpin();
        mView.showDevUpgrading();
        mView.showDialog();
        Result result = (Result) msg.obj;
        String absoluteFilePath = (String) result.getObj();
        L.e(TAG, "downloadOverRequestFirmwareUpgrade path:" + absoluteFilePath);
        iFirmwareUpgradeMeshModel.upgradeMeshDevice(upgradeInfoBean, absoluteFilePath);

    }

    @Override
    public void onDestroy() {
        // Base cleanup runs first, then the model's, so the model is released even if the base
        // keeps the handler.
        super.onDestroy();
        iFirmwareUpgradeMeshModel.onDestroy();
    }

    @Override
    public void upgradeCheck() {
        ProgressUtil.showLoading(mContext, mContext.getString(R.string.upgrade_get_infoing));
        // With a null device id, the failure is sent straight through the handler, and the spinner
        // shown above is hidden in the MSG_CHECK_UPGRADE_FAIL case.
        if (mDevId != null) {
            iFirmwareUpgradeMeshModel.upgradeCheck();
        } else {
            mHandler.sendEmptyMessage(MSG_CHECK_UPGRADE_FAIL);
        }
    }

    @Override
    public void autoCheck() {
        // No spinner is shown here, unlike upgradeCheck.
        iFirmwareUpgradeMeshModel.autoCheck();
    }


    /**
     * Wraps the error code and text in a Result and posts it with requestCode as the message code.
     * The message is dropped when mHandler is null.
     */
    protected void resultError(int requestCode, String errorCode, String error) {
        Handler handler = mHandler;
        if (handler != null) {

            Message message = handler.obtainMessage(requestCode);
            message.obj = new Result(errorCode, error);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Wraps the response in a Result so handlers can unwrap it with getObj, as the download
     * success case does for the file path. The message is dropped when mHandler is null.
     */
    protected void resultSuccess(int requestCode, Object response) {
        Handler handler = mHandler;
        if (handler != null) {

            Message message = handler.obtainMessage(requestCode);
            message.obj = new Result(response);
            mHandler.sendMessage(message);
        }

    }

    /**
     * Opens the "meshAction" route with action "meshScan". It is used after a failure, after a
     * type 3 success, and when the device is offline while bluetooth is on.
     */
    private void startMeshClient() {
        UrlRouter.execute(UrlRouter.makeBuilder(mContext, "meshAction").putString("action", "meshScan"));
    }
}
