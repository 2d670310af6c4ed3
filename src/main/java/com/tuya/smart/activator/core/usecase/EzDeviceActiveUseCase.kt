/*
 * Runs EZ-mode device activation. start checks that ssid and token are present, builds an SDK
 * multi-activator for the TY_EZ model, and passes its callbacks on to the builder's listener.
 * Errors with code "1007" are parsed into limit reports. Limit and success reports are filtered
 * through the base class maps, so each device is reported once until stop. stop halts the
 * activator and clears the maps, so the same devices can be reported after a new start.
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

class EzDeviceActiveUseCase : BaseActiveUseCase() {
    /**
     * Holds the activator from the last successful start so stop can halt it; while it is null,
     * stop only clears the caches.
     */
    private var mTyActivator: ITuyaActivator? = null
    override fun start(builder: TyDeviceActiveBuilder) {
        // An empty ssid or token is reported as INVALID_PARAMETER with an empty message before any
        // activator is built.
        if (TextUtils.isEmpty(builder.ssid) || TextUtils.isEmpty(builder.token)) {
            builder.listener.onActiveError(
                checkErrorBean(
                    TyDeviceActiveErrorCode.INVALID_PARAMETER.errorCode, "",
                    TyDeviceActiveModeEnum.EZ
                )
            )
            return
        }
        val activatorBuilder = ActivatorBuilder()
            .setSsid(builder.ssid)
            .setContext(builder.context)
            .setPassword(builder.password)
            .setActivatorModel(ActivatorModelEnum.TY_EZ)
            .setTimeOut(builder.timeOut.toLong())
            .setToken(builder.token)
            .setListener(object : ITuyaSmartActivatorListener {
                override fun onError(errorCode: String, errorMsg: String) {
                    if ("1007" == errorCode) {
                        // the error message carries a JSON list of limited devices
                        val limitList = JSON.parseArray(errorMsg, TyDeviceActiveLimitBean::class.java)
                        // A null parse result reports nothing. Entries are tagged EZ only after
                        // checkLimitBean accepts them, so a key repeated within one list or across
                        // callbacks gives a single onActiveLimited call.
                        limitList?.let { list ->
                            for (limitBean in list) {
                                if (checkLimitBean(limitBean)) {
                                    limitBean.mode = TyDeviceActiveModeEnum.EZ
                                    builder.listener.onActiveLimited(limitBean)
                                }
                            }
                        }
                    } else {
                        builder.listener.onActiveError(
                            checkErrorBean(errorCode, errorMsg,
                                           TyDeviceActiveModeEnum.EZ))
                    }
                }

                override fun onActiveSuccess(devResp: DeviceBean) {
                    // Repeat success reports for a devId already in successMap are dropped.
                    if (checkSuccessBean(devResp)) {
                        builder.listener.onActiveSuccess(devResp)
                    }
                }

                override fun onStep(step: String, data: Any) {
                    // Only bind and find steps reach the listener; the casts expect a DeviceBean
                    // and a String, and any other payload type throws ClassCastException.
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
        // Unlike the AP case, which calls newActivator, this uses newMultiActivator with the same
        // builder settings.
        mTyActivator = TuyaHomeSdk.getActivatorInstance().newMultiActivator(activatorBuilder)
        mTyActivator?.start()
    }

    override fun stop() {
        mTyActivator?.stop()
        clearCache()
    }
}
