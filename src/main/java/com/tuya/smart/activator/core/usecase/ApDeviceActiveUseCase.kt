/*
 * Runs AP-mode device activation. start checks that ssid and token are present, builds an SDK
 * activator for the TY_AP model, and passes its callbacks on to the listener held by the caller's
 * builder. Errors with code "1007" become limit reports. Limit and success reports pass through
 * the base class maps, so each device is reported once per run. stop halts the activator and
 * clears those maps, so a later start can report the same devices again.
 */
package com.tuya.smart.activator.core.usecase

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.builder.TyDeviceActiveBuilder
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveErrorCode
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.builder.ActivatorBuilder
import com.tuya.smart.sdk.api.ITuyaActivator
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.sdk.enums.ActivatorModelEnum

class ApDeviceActiveUseCase : BaseActiveUseCase() {
    /**
     * Kept so stop can halt the activator made by the last successful start; while it is null,
     * stop only clears the caches.
     */
    private var mTyActivator: ITuyaActivator? = null
    override fun start(builder: TyDeviceActiveBuilder) {
        // An empty ssid or token fails at once with INVALID_PARAMETER and an empty message, and no
        // activator is created.
        if (TextUtils.isEmpty(builder.ssid) || TextUtils.isEmpty(builder.token)) {
            builder.listener.onActiveError(
                checkErrorBean(
                    TyDeviceActiveErrorCode.INVALID_PARAMETER.errorCode, "",
                    TyDeviceActiveModeEnum.AP
                )
            )
            return
        }
        val activatorBuilder = ActivatorBuilder()
            .setSsid(builder.ssid)
            .setContext(builder.context)
            .setPassword(builder.password)
            .setActivatorModel(ActivatorModelEnum.TY_AP)
            .setTimeOut(builder.timeOut.toLong())
            .setToken(builder.token)
            .setListener(object : ITuyaSmartActivatorListener {
                override fun onError(errorCode: String, errorMsg: String) {
                    if ("1007" == errorCode) {
                        // the error message carries a JSON list of limited devices
                        val limitList = JSON.parseArray(errorMsg, TyDeviceActiveLimitBean::class.java)
                        // parseArray may yield null, in which case nothing is reported. Each entry
                        // that checkLimitBean accepts is tagged AP and sent, so two entries with
                        // the same uuid, or the same id when uuid is empty, produce one
                        // onActiveLimited call.
                        limitList?.let { list ->
                            for (limitBean in list) {
                                if (checkLimitBean(limitBean)) {
                                    limitBean.mode = TyDeviceActiveModeEnum.AP
                                    builder.listener.onActiveLimited(limitBean)
                                }
                            }
                        }
                    } else {
                        builder.listener.onActiveError(
                            checkErrorBean(errorCode, errorMsg,
                                           TyDeviceActiveModeEnum.AP))
                    }
                }

                override fun onActiveSuccess(devResp: DeviceBean) {
                    // A second success report for a devId already in successMap is dropped.
                    if (checkSuccessBean(devResp)) {
                        builder.listener.onActiveSuccess(devResp)
                    }
                }

                override fun onStep(step: String, data: Any) {
                    // Only these two step names are passed on; the casts expect a DeviceBean for a
                    // bind and a String for a find, and any other type throws ClassCastException.
                    // All other steps are ignored.
                    when (step) {
                        "device_bind_success" -> {
                            builder.listener.onBind((data as DeviceBean).devId)
                        }
                        "device_find" -> {
                            builder.listener.onFind(data as String)
                        }
                    }
                }
            })
        mTyActivator = TuyaHomeSdk.getActivatorInstance().newActivator(activatorBuilder)
        mTyActivator?.start()
    }

    override fun stop() {
        mTyActivator?.stop()
        clearCache()
    }

}
