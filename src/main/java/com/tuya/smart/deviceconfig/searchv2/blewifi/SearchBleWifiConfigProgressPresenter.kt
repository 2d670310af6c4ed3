/*
 * Runs the actual Bluetooth Wi-Fi activation for one device UUID and turns its outcome into a
 * ConfigProcessEventModel posted on the SDK event bus, the type
 * SearchBleWifiConfigPresenter.onEvent consumes. startConfig hands the inherited SSID, password
 * and token to SearchConfigModel together with a listener. Success and limited outcomes show the
 * success view first and post their result 2500 ms later through the handler, while errors post at
 * once. Stopping, after the user confirms the dialog, halts the Bluetooth config and finishes the
 * activity.
 */
package com.tuya.smart.deviceconfig.searchv2.blewifi

import android.app.Activity

import androidx.fragment.app.Fragment

import com.tuya.smart.activator.core.api.bean.TyDeviceActiveErrorBean
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.listener.ITyDeviceActiveListener
import com.tuya.smart.deviceconfig.R
import com.tuya.smart.deviceconfig.base.contract.IBindDeviceView
import com.tuya.smart.deviceconfig.base.presenter.BindDevicePresenter
import com.tuya.smart.deviceconfig.searchv2.SearchConfigModel
import com.tuya.smart.deviceconfig.searchv2.blewifi.event.ConfigProcessEventModel
import com.tuya.smart.sdk.TuyaSdk
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.uispecs.component.util.FamilyDialogUtils

class SearchBleWifiConfigProgressPresenter(
    activity: Activity,
    fragment: Fragment,
    deviceView: IBindDeviceView,
    val mDeviceUUID: String
) : BindDevicePresenter(fragment.activity, fragment, deviceView) {

    /**
     * Built with the inherited mHandler, which is also the handler used below to delay result
     * posts.
     */
    private val mModel = SearchConfigModel(activity, mHandler)

    /**
     * The defaults let callers omit the failure code, message and limit bean. On failure paths,
     * devId and name are sent as empty strings.
     */
    private fun sendConfigResult(devId: String, uuid: String, name: String, status: ConfigProcessEventModel.CONFIG_STATUS,
                                code: String = "", msg: String = "", error: TyDeviceActiveLimitBean? = null) {
        val model = ConfigProcessEventModel(devId, uuid, name, status, code, msg, error)
        TuyaSdk.getEventBus().post(model)
    }

    override fun confirmStopConfig() {
        // Once the user has confirmed stopping, this flag keeps the dialog from being shown again.
        if(mCancelConfigDialog) {
            return
        }
        FamilyDialogUtils.showConfirmAndCancelDialog(mActivity, mActivity.getString(R.string.ty_simple_confirm_title), mActivity.getString(R.string.ty_add_stop),
            mActivity.getString(R.string.ty_confirm), mActivity.getString(R.string.cancel), object : FamilyDialogUtils.ConfirmAndCancelListener{
            override fun onConfirmClick() {
                mCancelConfigDialog = true
                stopConfig()

            }
            override fun onCancelClick() {
            }
        })
    }

    override fun startConfig() {
        super.startConfig()
        mView.showDeviceFindTip(mDeviceUUID)
        mModel.startBleWifiConfig(
            mDeviceUUID,
            mSsid,
            mPassword,
            mToken,
            object : ITyDeviceActiveListener {
                override fun onActiveError(errorBean: TyDeviceActiveErrorBean) {
                    // No device id or name is known on error, so only the error code and message
                    // identify the failure.
                    sendConfigResult(
                        "", mDeviceUUID, "", ConfigProcessEventModel.CONFIG_STATUS.FAIL,
                        errorBean.errCode, errorBean.errMsg
                    )
                }

                // A limited activation still shows the success view, but it is reported as FAIL
                // carrying the limit bean.
                override fun onActiveLimited(limitBean: TyDeviceActiveLimitBean) {
                    mView.showBindDeviceSuccessTip()
                    mView.showSuccessView()
                    // report after the success view has been shown for a moment
                    mHandler.postDelayed(
                        {
                            sendConfigResult(
                                "", mDeviceUUID, "", ConfigProcessEventModel.CONFIG_STATUS.FAIL,
                                error = limitBean
                            )
                        },
                        2500L
                    )
                }

                override fun onActiveSuccess(deviceBean: DeviceBean) {
                    mView.showBindDeviceSuccessTip()
                    mView.showSuccessView()
                    mHandler.postDelayed(
                        {
                            sendConfigResult(
                                deviceBean.devId, mDeviceUUID, deviceBean.name,
                                ConfigProcessEventModel.CONFIG_STATUS.SUCCESS
                            )
                        }, 2500L
                    )
                }

                override fun onFind(devId: String) {
                }

                override fun onBind(devId: String) {
                }
            })
    }

    /**
     * Finishing the activity ends the flow without posting any result event.
     */
    override fun stopConfig() {
        mModel.stopBleWifiConfig()
        mActivity.finish()
    }

    override fun onConfigFailure(errorCode: String?, error: String?) {

    }

}
