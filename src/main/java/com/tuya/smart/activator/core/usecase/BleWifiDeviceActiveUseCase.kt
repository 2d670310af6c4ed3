/*
 * Runs activation over BLE plus Wi-Fi through the SDK's BLE manager. start checks uuid and ssid
 * and turns a null password into an empty one. If no token was given, it first fetches one for the
 * home and then calls active. active packs ssid, password and token into a config map and starts
 * BLE configuration for the device uuid. A failure that carries a ConfigErrorBean with an
 * already-bound or guest-not-supported code becomes a limit report, and any other failure becomes
 * an error bean. stop sets mStopped and stops configuration for the last uuid, so a token fetch
 * that ends later starts nothing.
 */
package com.tuya.smart.activator.core.usecase

import android.text.TextUtils
import com.tuya.smart.activator.core.TyDeviceCommonManager
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.builder.TyDeviceActiveBuilder
import com.tuya.smart.activator.core.api.callback.IDataCallBack
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveErrorCode
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.android.ble.api.ConfigErrorBean
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.bean.DeviceBean

class BleWifiDeviceActiveUseCase : BaseActiveUseCase() {
    /**
     * Set before the check below, so it holds even an empty uuid that failed it; stop and error
     * beans use it to name the device.
     */
    internal var currentBleUuid: String? = null

    /** Set by stop(), so a token fetch that ends after it starts no configuration. */
    private var mStopped = false

    override fun start(builder: TyDeviceActiveBuilder) {
        mStopped = false
        currentBleUuid = builder.uuid
        if (TextUtils.isEmpty(currentBleUuid) || TextUtils.isEmpty(builder.ssid)) {
            builder.listener.onActiveError(
                checkErrorBean(
                    TyDeviceActiveErrorCode.INVALID_PARAMETER.errorCode, "",
                    TyDeviceActiveModeEnum.BLE_WIFI
                )
            )
            return
        }
        // A null password becomes an empty string, so the config map always carries a string for
        // it.
        if (builder.password == null) {
            builder.setPassword("")
        }

        // With no token, one is requested by homeId asynchronously and active runs from the
        // callback; otherwise active runs at once in the else branch.
        if (TextUtils.isEmpty(builder.token)) {
            TyDeviceCommonManager.getInstance().getDeviceActiveTokenViaHomeId(
                builder.homeId,
                object : IDataCallBack<String> {
                    // A failed fetch is reported as GET_TOKEN_FAILURE, keeping the server's
                    // message and adding the device uuid.
                    override fun onError(errorCode: String, errorMessage: String) {
                        builder.listener.onActiveError(
                            checkErrorBean(
                                TyDeviceActiveErrorCode.GET_TOKEN_FAILURE.errorCode, errorMessage,
                                TyDeviceActiveModeEnum.BLE_WIFI, currentBleUuid
                            )
                        )
                    }

                    override fun onSuccess(result: String) {
                        // The token is stored on the builder before the mStopped check, so a later
                        // start with this builder skips the fetch even if this configuration was
                        // skipped.
                        builder.setToken(result)
                        if (!mStopped) {
                            active(builder)
                        }
                    }

                }
            )
        } else {
            active(builder)
        }
    }

    /**
     * Expects builder.token to be set already; SSID, PASSWORD and TOKEN give the config key names.
     */
    internal fun active(builder: TyDeviceActiveBuilder) {
        val config: MutableMap<String, Any?> = hashMapOf()
        config[SSID] = builder.ssid
        config[PASSWORD] = builder.password
        config[TOKEN] = builder.token
        TuyaHomeSdk.getBleManager().startBleConfig(
            builder.homeId, builder.uuid, config,
            object : ITuyaBleConfigListener {
                // Success is passed on without checkSuccessBean, so repeated reports are not
                // filtered here.
                override fun onSuccess(deviceBean: DeviceBean) {
                    builder.listener.onActiveSuccess(deviceBean)
                }

                override fun onFail(
                    code: String,
                    msg: String,
                    handle: Any?
                ) {
                    // A limit report needs both a ConfigErrorBean handle and one of these two
                    // codes. The bean takes its uuid from the builder and its id from
                    // handle.devId, and it does not go through checkLimitBean.
                    if (handle is ConfigErrorBean
                        && (TextUtils.equals(
                            handle.errorCode,
                            "DEVICE_ALREADY_BIND"
                        ) || TextUtils.equals(
                            handle.errorCode,
                            "GUEST_NOT_SUPPORT_STRONG_BIND"
                        ))
                    ) {
                        val limitBean = TyDeviceActiveLimitBean()
                        limitBean.errorCode = handle.errorCode
                        limitBean.errorMsg = handle.errorMsg
                        limitBean.iconUrl = handle.iconUrl
                        limitBean.id = handle.devId
                        limitBean.name = handle.name
                        limitBean.uuid = builder.uuid
                        limitBean.mode = TyDeviceActiveModeEnum.BLE_WIFI
                        builder.listener.onActiveLimited(limitBean)
                    } else {
                        // Only WIFI_PASSWORD_ERROR marks the error as retryable: that code gives
                        // canRetry true, and every other code gives false.
                        val canRetry =
                            TextUtils.equals(code, TyDeviceActiveErrorCode.WIFI_PASSWORD_ERROR.errorCode)
                        builder.listener.onActiveError(
                            checkErrorBean(
                                code, msg,
                                TyDeviceActiveModeEnum.BLE_WIFI, currentBleUuid, canRetry
                            )
                        )
                    }
                }
            })
    }

    override fun stop() {
        mStopped = true
        // Skipped when no uuid was recorded; the base class maps are not cleared here.
        if (!TextUtils.isEmpty(currentBleUuid)) {
            TuyaHomeSdk.getBleManager().stopBleConfig(currentBleUuid)
        }
    }

    companion object {
        private const val SSID = "ssid"
        private const val PASSWORD = "password"
        private const val TOKEN = "token"
    }

}
