/*
 * Starts Bluetooth LE pairing for one device, chosen by the builder's uuid, through the SDK BLE
 * manager, and passes the outcome to builder.listener. A failure is reported as limited only when
 * it carries a ConfigErrorBean with one of two bind-related codes; every other failure is reported
 * as an error. The uuid that start() stores is the one stop() cancels, so stop() cancels nothing
 * until start() has stored a non-empty uuid.
 */
package com.tuya.smart.activator.core.usecase

import android.text.TextUtils
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.builder.TyDeviceActiveBuilder
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveErrorCode
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.android.ble.api.ConfigErrorBean
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.bean.DeviceBean

class SingleBleDeviceActiveUseCase : BaseActiveUseCase() {

    /**
     * Stored before validation, so after a rejected start() it is null or empty and stop() skips
     * the SDK call.
     */
    private var currentBleUuid: String? = null

    override fun start(builder: TyDeviceActiveBuilder) {
        currentBleUuid = builder.uuid
        // A null or empty uuid reports INVALID_PARAMETER and returns before any BLE call, so no
        // config is running to stop.
        if (TextUtils.isEmpty(currentBleUuid)) {
            builder.listener.onActiveError(checkErrorBean(TyDeviceActiveErrorCode.INVALID_PARAMETER.errorCode, "", TyDeviceActiveModeEnum.SINGLE_BLE))
            return
        }

        TuyaHomeSdk.getBleManager().startBleConfig(builder.homeId, builder.uuid, null, object : ITuyaBleConfigListener{
            override fun onFail(code: String, msg: String, handle: Any?) {
                // The handle is untyped, and only a ConfigErrorBean carries the device id, name
                // and icon that the limit report copies.
                val bleErrorBean = if (handle is ConfigErrorBean) handle else null
                // Device already bound or strong binding not allowed for guests: report as limited
                if (bleErrorBean != null && (TextUtils.equals(bleErrorBean.errorCode, "DEVICE_ALREADY_BIND") || TextUtils.equals(bleErrorBean.errorCode, "GUEST_NOT_SUPPORT_STRONG_BIND"))) {
                    val limitBean = TyDeviceActiveLimitBean().also {
                        it.errorCode = bleErrorBean.errorCode
                        it.errorMsg = bleErrorBean.errorMsg
                        it.iconUrl = bleErrorBean.iconUrl
                        it.id = bleErrorBean.devId
                        it.name = bleErrorBean.name
                        it.uuid = builder.uuid
                        it.mode = TyDeviceActiveModeEnum.SINGLE_BLE
                    }
                    builder.listener.onActiveLimited(limitBean)
                } else {
                    // Unlike the parameter error above, this error also carries the uuid read from
                    // the field when the failure arrives.
                    builder.listener.onActiveError(checkErrorBean(code, msg, TyDeviceActiveModeEnum.SINGLE_BLE, currentBleUuid))
                }
            }

            override fun onSuccess(deviceBean: DeviceBean) {
                builder.listener.onActiveSuccess(deviceBean)
            }
        })
    }

    override fun stop() {
        // Guarding on the stored uuid means stop() before start(), or after a rejected start(),
        // makes no SDK call.
        if (!TextUtils.isEmpty(currentBleUuid)) {
            TuyaHomeSdk.getBleManager().stopBleConfig(currentBleUuid)
        }
    }
}
