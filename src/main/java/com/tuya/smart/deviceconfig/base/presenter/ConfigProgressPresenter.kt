/*
 * Drives one device pairing run and turns its callbacks into progress steps and failure pages.
 * startConfig records the mode and builds a TyDeviceActiveBuilder whose listener feeds find, bind,
 * active, error and limited events into the private handlers. It then starts activation and
 * schedules a once-per-second monitor on a single-thread executor. The mHas flags let each
 * progress step and the routed failure fire once per presenter, and the stored mConfigMode picks
 * which failure handler runs. onDestroy shuts the executor down and stops activation; stopConfig
 * acts only on its first call.
 */
package com.tuya.smart.deviceconfig.base.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.tuya.smart.activator.core.api.ITyActiveManager
import com.tuya.smart.activator.core.api.TyDeviceActivator
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveErrorBean
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.builder.TyDeviceActiveBuilder
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.activator.core.api.listener.ITyDeviceActiveListener
import com.tuya.smart.android.common.utils.L
import com.tuya.smart.android.hardware.bean.HgwBean
import com.tuya.smart.android.mvp.presenter.BasePresenter
import com.tuya.smart.deviceconfig.base.activity.ConfigAllDMSActivity
import com.tuya.smart.deviceconfig.base.activity.WorkWifiChooseActivity
import com.tuya.smart.deviceconfig.base.contract.ConfigProgressContract
import com.tuya.smart.deviceconfig.base.eventbus.sender.TuyaConfigEventSender
import com.tuya.smart.deviceconfig.base.extension.finishActivity
import com.tuya.smart.deviceconfig.bluetooth.enum_.BleWifiOrAPErrorCode
import com.tuya.smart.deviceconfig.constant.ConfigConstant
import com.tuya.smart.deviceconfig.constant.ConfigModeEnum
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuyasmart.stencil.utils.PreferencesGlobalUtil

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

class ConfigProgressPresenter(val mContext: Context,
                              val mView: ConfigProgressContract.View)
    : BasePresenter(), ConfigProgressContract.Presenter {
    //region private
    private var mITyActiveManager: ITyActiveManager? = null

    /**
     * Shut down on the first init or limited callback, or on destroy. Shutting down also ends the
     * periodic monitor, because a ScheduledThreadPoolExecutor by default drops periodic tasks once
     * it is shut down.
     */
    internal val mExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    /**
     * Stays EZ until startConfig sets it; dispatchConfigFailure switches on it.
     */
    private var mConfigMode: ConfigModeEnum = ConfigModeEnum.EZ
    /**
     * Set by the first routed failure in the AP, EZ and BLE_WIFI handlers, so only that failure
     * chooses a page.
     */
    private var mHasFailDevice: Boolean = false
    private var mHasFindDevice: Boolean = false
    private var mHasInitDevice: Boolean = false
    private var mHasRegisterDevice: Boolean = false
    /**
     * Guards stopConfig so that stopActive is called at most once.
     */
    private var hasStop = false

    private var mIsDestroy = false

    companion object {
        /**
         * Passed to the activator as its timeout, and used as the starting value of the shared
         * counter handed to the monitor task.
         */
        const val TIMEOUT: Long = 120
        /**
         * Error codes grouped by the page they lead to; a parsed code in none of these sets still
         * goes to the other-error page.
         */
        val otherFailSet = hashSetOf<Int>(BleWifiOrAPErrorCode.FORM_ERROR.errorCode,
                BleWifiOrAPErrorCode.CANNOT_NOT_CONNECT_ROUTER.errorCode,
                BleWifiOrAPErrorCode.CONNOT_NOT_CONNECT_CLOUDY.errorCode,
                BleWifiOrAPErrorCode.DHCP_DISPATCH_FAIL.errorCode)
        val routerFailSet = hashSetOf<Int>(BleWifiOrAPErrorCode.NOT_FOUND_ROUTER.errorCode)
        val passwordErrorFailSet = hashSetOf<Int>(BleWifiOrAPErrorCode.WIFI_PASSWORD_ERROR.errorCode)
    }

    //只针对于蓝牙wifi 的失败归类处理
    private fun handBleWifiConfigFailure(errCode: String?) {
        // Only the first failure routes to a page; finishActivity below still runs on every call.
        if (!mHasFailDevice) {
            mHasFailDevice = true
            if (errCode != null && errCode != "") {
                // errCode must hold a decimal integer here, because toInt throws
                // NumberFormatException otherwise.
                val errorcode = errCode.toInt()
                if (otherFailSet.contains(errorcode)) {
                    mView.jumpToBleWifiOtherPage(parseErrorCode(errorcode))
                } else if (routerFailSet.contains(errorcode)) {
                    mView.jumpToBleWifiNoRouterPage(parseErrorCode(errorcode))
                } else if (passwordErrorFailSet.contains(errorcode)) {
                    // A password error reached from the scan popup sends a close_all event and
                    // opens ConfigAllDMSActivity; otherwise the Wi-Fi choose screen restarts in
                    // PASSWORD_ERROR mode.
                    if (ConfigConstant.isIsFrombleWifiScanPop) {
                        TuyaConfigEventSender.sentCloseAllPageEvent("close_all")
                        if (mContext is Activity) {
                            mContext.startActivity(Intent(mContext, ConfigAllDMSActivity::class.java))
                        } else {
                            Intent(mContext, ConfigAllDMSActivity::class.java).apply {
                                // Starting an activity from a non-Activity context requires
                                // FLAG_ACTIVITY_NEW_TASK.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                mContext.startActivity(this)
                            }
                        }
                    } else {
                        WorkWifiChooseActivity.actionRestart(mContext, WorkWifiChooseActivity.RestartWifiChooseType.PASSWORD_ERROR)
                    }
                } else {
                    mView.jumpToBleWifiOtherPage(parseErrorCode(errorcode))
                }
            } else {
                //超时 errcode＝null
                mView.jumpToBleWifiOtherPage(BleWifiOrAPErrorCode.TIMEOUT)
            }
        }
        // Runs for repeat failures too, so the hosting page is finished whenever a failure
        // arrives.
        finishActivity(mContext)
    }

    /**
     * Linear search over the enum entries; a code that matches no entry's errorCode returns OTHER.
     */
    private fun parseErrorCode(it: Int): BleWifiOrAPErrorCode {
        for (e in BleWifiOrAPErrorCode.values()) {
            if (e.errorCode == it) {
                return e
            }
        }
        return BleWifiOrAPErrorCode.OTHER
    }

    private fun handQCConfigFailure() {
        mView.showFailurePage(ConfigModeEnum.QC.type)
    }

    private fun handQCNoWifiConfigFailure() {
        mView.showFailurePage(ConfigModeEnum.QC_NO_WIFI.type)

    }

    private fun handSubDevConfigFailure(errCode: String?) {
        // A null or empty code shows the generic failure page for the current mode (ZIGSUB or
        // SUB433); only SUB_DEV_OVER_LIMIT shows a tip with its desc instead.
        errCode?.length.let {
            if (it != null && it > 0) {
                if (errCode?.toInt() == BleWifiOrAPErrorCode.SUB_DEV_OVER_LIMIT.errorCode) {
                    mView.showFailureTip(BleWifiOrAPErrorCode.SUB_DEV_OVER_LIMIT.desc)
                } else {
                    mView.showFailurePage(mConfigMode.type)
                }
            } else {
                mView.showFailurePage(mConfigMode.type)
            }
        }
    }

    private fun handWNDevConfigFailure() {
        mView.showFailurePage(ConfigModeEnum.WN.type)
    }

    private fun handAPConfigFailure(errCode: String?) {
        val type: Int = ConfigModeEnum.AP.type
        if (!mHasFailDevice) {
            mHasFailDevice = true
            // The literal "1006" is checked before any parsing and shows the generic AP failure
            // page.
            if (errCode != null && "1006" == errCode) {
                mView.showFailurePage(type)
            } else if (errCode != null && errCode != "") {
                val errorcode = errCode.toInt()
                // A code outside 1..entry count, or in none of the sets, goes to the other-error
                // page.
                if (errorcode !in 1..BleWifiOrAPErrorCode.values().size) {
                    mView.jumpToBleWifiOtherPage(parseErrorCode(errorcode))
                } else if (otherFailSet.contains(errorcode)) {
                    mView.jumpToBleWifiOtherPage(parseErrorCode(errorcode))
                } else if (routerFailSet.contains(errorcode)) {
                    mView.jumpToBleWifiNoRouterPage(parseErrorCode(errorcode))
                } else if (passwordErrorFailSet.contains(errorcode)) {
                    if (ConfigConstant.isIsFrombleWifiScanPop) {
                        TuyaConfigEventSender.sentCloseAllPageEvent("close_all")
                        if (mContext is Activity) {
                            mContext.startActivity(Intent(mContext, ConfigAllDMSActivity::class.java))
                        } else {
                            Intent(mContext, ConfigAllDMSActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                mContext.startActivity(this)
                            }
                        }
                    } else {
                        WorkWifiChooseActivity.actionRestart(mContext, WorkWifiChooseActivity.RestartWifiChooseType.PASSWORD_ERROR)
                    }
                } else {
                    mView.jumpToBleWifiOtherPage(parseErrorCode(errorcode))
                }
            } else {
                //超时 errcode＝null
                mView.jumpToBleWifiOtherPage(BleWifiOrAPErrorCode.TIMEOUT)
            }
        }
        finishActivity(mContext)
    }

    private fun handQRCodeConfigFailure() {
        mView.showQRCodeConfigFailureView()
    }

    private fun handEZConfigFailure() {
        val type: Int = ConfigModeEnum.EZ.type
        if (!mHasFailDevice) {
            mHasFailDevice = true
            // The shared ConfigConstant.ezConfigFailureCount rises by one per presenter that
            // fails, so two failed EZ runs leave it 2 higher.
            ConfigConstant.ezConfigFailureCount = ConfigConstant.ezConfigFailureCount + 1
            mView.showFailurePage(type)
        }
        finishActivity(mContext)
    }

    private fun handMeshGwConfigFailure() {
        mView.showMeshGwConfigFailureView()
    }

    private fun handSingleBleConfigFailure() {
        mView.showSingleBleConfigFailureView()
    }
    //endregion

    //region interface ITyDeviceActiveListener
    /**
     * 配网失败
     */
    private fun onConfigFailure(errorBean: String?) {
        dispatchConfigFailure(errorBean)
    }

    private fun dispatchConfigFailure(errorBean: String?) {
        // The mode stored by startConfig selects the handler, and ZIGSUB and SUB433 share one
        // handler; any mode without a branch throws IllegalArgumentException.
        when (mConfigMode) {
            ConfigModeEnum.EZ -> handEZConfigFailure()
            ConfigModeEnum.AP -> handAPConfigFailure(errorBean)
            ConfigModeEnum.QRCODE -> handQRCodeConfigFailure()
            ConfigModeEnum.ZIGSUB, ConfigModeEnum.SUB433 -> handSubDevConfigFailure(errorBean)
            ConfigModeEnum.WN -> handWNDevConfigFailure()
            ConfigModeEnum.MESH_GW -> handMeshGwConfigFailure()
            ConfigModeEnum.QC_NO_WIFI -> handQCNoWifiConfigFailure()
            ConfigModeEnum.QC -> handQCConfigFailure()
            ConfigModeEnum.BLE_WIFI -> handBleWifiConfigFailure(errorBean)
            ConfigModeEnum.BLE -> handSingleBleConfigFailure()
            else -> throw IllegalArgumentException("wrong config mode")
        }
    }

    /**
     * 发现设备
     * 主要用于更新 ui
     */
    private fun onDeviceFindSuccess() {
        L.d("suda", "onDeviceFindSuccess")
        // The flag keeps step one from repeating if onFind arrives more than once.
        if (!mHasFindDevice) {
            mHasFindDevice = true
            mView.updateToStepOne()
        }
    }

    /**
     * 设备初始化成功
     */
    private fun onDeviceInitSuccess() {
        // The first call moves to step three. For AP, EZ, QC, BLE_WIFI and MESH_GW it also saves
        // the current password under TY_WIFI_PASSWD followed by the SSID, so SSID home gives the
        // key TY_WIFI_PASSWDhome. Later calls send a config-success update event instead.
        if (!mHasInitDevice) {
            mHasInitDevice = true
            mView.updateToStepThree()
            if (mConfigMode == ConfigModeEnum.AP || mConfigMode == ConfigModeEnum.EZ || mConfigMode == ConfigModeEnum.QC || mConfigMode == ConfigModeEnum.BLE_WIFI || mConfigMode == ConfigModeEnum.MESH_GW) {
                PreferencesGlobalUtil.set("TY_WIFI_PASSWD" + ConfigConstant.currentSsid, ConfigConstant.currentPass)
            }
        }else{
            TuyaConfigEventSender.sendDevConfigSuccessUpdate()
        }

        // Runs on every init or limited callback, ending the monitor once any device is active.
        mExecutor.shutdown()
    }

    /**
     * 设备绑定成功
     * 主要用于更新 ui
     */
    private fun onRegisterSuccess() {
        L.d("suda", "onRegisterSuccess")
        // Step two shows once, however many bind callbacks arrive.
        if (!mHasRegisterDevice) {
            mHasRegisterDevice = true
            mView.updateToStepTwo()
        }
    }
    //endregion

    //region interface ConfigProgressContract&BaseContract
    override fun onDestroy() {
        super.onDestroy()
        mIsDestroy = true
        mExecutor.shutdown()
        // stopConfig returns without acting if activation was already stopped.
        stopConfig()
    }

    override fun startConfig(ssid: String?, pass: String?, token: String?,
                             uuid: String?, gwId: String?, meshInfo: String?,
                             gwInfo: HgwBean?, mode: ConfigModeEnum) {
        // Stored before activation starts so that later failure callbacks dispatch by this mode.
        this.mConfigMode = mode
        val builder: TyDeviceActiveBuilder = TyDeviceActiveBuilder()
                .setContext(mContext)
                .setSsid(ssid)
                .setPassword(pass)
                .setToken(token)
                .setUuid(uuid)
                .setGwId(gwId)
                .setHgwBean(gwInfo)
                .setHomeId(ConfigConstant.getHomeId())
                .setTimeOut(TIMEOUT)
                .setListener(object : ITyDeviceActiveListener {

                    // onFind, onBind and onActiveSuccess map in turn to progress steps one, two
                    // and three.
                    override fun onFind(devId: String) {
                        onDeviceFindSuccess()
                    }

                    override fun onBind(devId: String) {
                        onRegisterSuccess()
                    }

                    override fun onActiveSuccess(deviceBean: DeviceBean) {
                        // BindDeviceManager records the device before the UI advances.
                        BindDeviceManager.getInstance().configDevSuccess(deviceBean)
                        onDeviceInitSuccess()
                    }

                    override fun onActiveError(errorBean: TyDeviceActiveErrorBean) {
                        onConfigFailure(errorBean.errCode)
                    }

                    override fun onActiveLimited(limitBean: TyDeviceActiveLimitBean) {
                        // A limited activation is recorded with BindDeviceManager as a failure,
                        // yet it still advances the UI like a success and shuts the executor down.
                        BindDeviceManager.getInstance().configDevFailure(limitBean)
                        onDeviceInitSuccess()
                    }
                })

        // Only EZ, AP, QRCODE, ZIGSUB, SUB433, WN, QC_NO_WIFI and QC map to an activation model;
        // any other mode throws here, before a manager is created or monitoring starts.
        when (mode) {
            ConfigModeEnum.EZ -> builder.activeModel = TyDeviceActiveModeEnum.EZ
            ConfigModeEnum.AP -> builder.activeModel = TyDeviceActiveModeEnum.AP
            ConfigModeEnum.QRCODE -> builder.activeModel = TyDeviceActiveModeEnum.QR
            ConfigModeEnum.ZIGSUB, ConfigModeEnum.SUB433 -> builder.activeModel = TyDeviceActiveModeEnum.SUB
            ConfigModeEnum.WN -> builder.activeModel = TyDeviceActiveModeEnum.WN
            ConfigModeEnum.QC_NO_WIFI -> builder.activeModel = TyDeviceActiveModeEnum.QC_NO_WIFI
            ConfigModeEnum.QC -> builder.activeModel = TyDeviceActiveModeEnum.QC
            else ->
                throw IllegalArgumentException("wrong config mode")
        }

        // Each call creates a fresh manager that replaces any earlier one, and stopConfig stops
        // only the current one.
        mITyActiveManager = TyDeviceActivator.newTyActiveManager()
        mITyActiveManager?.startActive(builder)

        // Monitoring starts only after activation has been requested.
        startProgressMonitor()
    }

    private fun startProgressMonitor() {
        // remaining seconds, shared with the monitor task
        val time = Ref.LongRef()
        time.element = TIMEOUT
        // The first run comes with zero delay, then one every 1000 ms. The LongRef is one shared
        // object, so the task and whatever it passes it to see the same count, starting at 120.
        mExecutor.scheduleAtFixedRate(ProgressMonitorTask(this, time), 0, 1000, TimeUnit.MILLISECONDS)
    }

    override fun stopConfig() {
        if (!hasStop) {
            mITyActiveManager?.stopActive()
            hasStop = true
        }
    }
    //endregion
}
