/*
 * Activates a sub-device under the gateway named by gwId, using the SDK's gateway sub-device
 * activator with the builder's timeout. The activator's listener maps SDK callbacks to
 * builder.listener: checked successes become onActiveSuccess, error "1007" expands into one
 * onActiveLimited per valid entry in a JSON list, other errors become onActiveError, and two step
 * names become onFind and onBind. stop() halts the stored activator and then calls clearCache().
 */
package com.tuya.smart.activator.core.usecase

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.builder.TyDeviceActiveBuilder
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveErrorCode
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder
import com.tuya.smart.sdk.api.ITuyaActivator
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener
import com.tuya.smart.sdk.bean.DeviceBean

class SubDeviceActiveUseCase : BaseActiveUseCase() {

    /**
     * Holds the activator built by start() so that stop() can halt it; it stays null if start()
     * rejected its input.
     */
    private var mTyActivator: ITuyaActivator? = null

    override fun start(builder: TyDeviceActiveBuilder) {
        // Without a gateway id no activator is built, so a later stop() only runs clearCache().
        if (TextUtils.isEmpty(builder.gwId)) {
            builder.listener.onActiveError(checkErrorBean(TyDeviceActiveErrorCode.INVALID_PARAMETER.errorCode, "", TyDeviceActiveModeEnum.SUB))
            return
        }

        val tuyaSubDevActivatorBuilder = TuyaGwSubDevActivatorBuilder()
            .setDevId(builder.gwId)
            .setTimeOut(builder.timeOut)
            .setListener(object : ITuyaSmartActivatorListener {
                override fun onActiveSuccess(deviceBean: DeviceBean) {
                    // A bean rejected by checkSuccessBean is dropped without any listener call.
                    if (checkSuccessBean(deviceBean)) {
                        builder.listener.onActiveSuccess(deviceBean)
                    }
                }

                override fun onError(errorCode: String, errorMsg: String) {
                    // "1007": errorMsg holds a JSON list of limited devices
                    if ("1007" == errorCode) {
                        // Each list entry that passes checkLimitBean is tagged SUB and reported on
                        // its own, so two valid entries give two onActiveLimited calls; a null or
                        // empty list reports nothing, and this code never reaches onActiveError.
                        val jsonArray = JSON.parseArray(errorMsg, TyDeviceActiveLimitBean::class.java)
                        if (jsonArray != null && jsonArray.isNotEmpty()) {
                            for (limitItem in jsonArray) {
                                if (checkLimitBean(limitItem)) {
                                    limitItem.mode = TyDeviceActiveModeEnum.SUB
                                    builder.listener.onActiveLimited(limitItem)
                                }
                            }
                        }
                    } else {
                        builder.listener.onActiveError(checkErrorBean(errorCode, errorMsg, TyDeviceActiveModeEnum.SUB))
                    }
                }

                override fun onStep(step: String, data: Any) {
                    // Other step names are ignored; the casts expect a String for device_find and
                    // a DeviceBean for device_bind_success, and any other type throws
                    // ClassCastException.
                    when (step) {
                        "device_find" -> {
                            builder.listener.onFind(data as String)
                        }
                        "device_bind_success" -> {
                            builder.listener.onBind((data as DeviceBean).devId)
                        }
                    }
                }
            })

        // start() is called on the activator as soon as it is stored, so stop() can reach it from
        // then on.
        mTyActivator = TuyaHomeSdk.getActivatorInstance().newTuyaGwActivator().newSubDevActivator(tuyaSubDevActivatorBuilder)
        mTyActivator?.start()
    }

    override fun stop() {
        // The safe call makes stop() harmless when start() never built an activator; clearCache()
        // runs in either case.
        mTyActivator?.stop()
        clearCache()
    }
}
