/*
 * Activates a device through the SDK gateway activator, using the builder's context, hgwBean,
 * token and timeout. When the builder has no token, start() first fetches one for homeId from
 * TyDeviceCommonManager and activates only after that asynchronous call succeeds. The mStopped
 * flag bridges that gap: stop() sets it, and a token that arrives later starts no activator. The
 * activator's callbacks are mapped to builder.listener, and error "1007" expands into limit
 * reports tagged WN.
 */
package com.tuya.smart.activator.core.usecase

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.tuya.smart.activator.core.TyDeviceCommonManager
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.builder.TyDeviceActiveBuilder
import com.tuya.smart.activator.core.api.callback.IDataCallBack
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveErrorCode
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder
import com.tuya.smart.sdk.api.ITuyaActivator
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener
import com.tuya.smart.sdk.bean.DeviceBean

class WnDeviceActiveUseCase : BaseActiveUseCase() {

    /**
     * Assigned only inside active(), so it stays null while a token fetch is pending or after
     * validation fails.
     */
    private var mTyActivator: ITuyaActivator? = null

    /** Set by stop(), so a token fetch that ends after it starts no activator. */
    private var mStopped = false

    /**
     * Expects builder.token to be present; start() either finds it already set or writes the
     * fetched token into the builder before calling this.
     */
    private fun active(builder: TyDeviceActiveBuilder) {

        val tuyaGwActivatorBuilder = TuyaGwActivatorBuilder()
                .setContext(builder.context)
                .setToken(builder.token)
                .setHgwBean(builder.hgwBean)
                .setTimeOut(builder.timeOut)
                .setListener(object : ITuyaSmartActivatorListener {
                    override fun onActiveSuccess(deviceBean: DeviceBean) {
                        if (checkSuccessBean(deviceBean)) {
                            builder.listener.onActiveSuccess(deviceBean)
                        }
                    }

                    override fun onError(errorCode: String, errorMsg: String) {
                        // "1007": errorMsg holds a JSON list of limited devices
                        if ("1007" == errorCode) {
                            // Each list entry that passes checkLimitBean is tagged WN and reported
                            // on its own; a null or empty list reports nothing at all.
                            val jsonArray = JSON.parseArray(errorMsg, TyDeviceActiveLimitBean::class.java)
                            if (jsonArray != null && jsonArray.isNotEmpty()) {
                                for (limitItem in jsonArray) {
                                    if (checkLimitBean(limitItem)) {
                                        limitItem.mode = TyDeviceActiveModeEnum.WN
                                        builder.listener.onActiveLimited(limitItem)
                                    }
                                }
                            }
                        } else {
                            builder.listener.onActiveError(checkErrorBean(errorCode, errorMsg, TyDeviceActiveModeEnum.WN))
                        }
                    }

                    override fun onStep(step: String, data: Any) {
                        // Other step names are ignored; a data object of an unexpected type makes
                        // these casts throw ClassCastException.
                        when (step) {
                            "device_find" -> {
                                builder.listener.onFind(data as String)
                            }
                            "device_bind_success" ->{
                                builder.listener.onBind((data as DeviceBean).devId)
                            }
                        }
                    }
                })

        mTyActivator = TuyaHomeSdk.getActivatorInstance().newGwActivator(tuyaGwActivatorBuilder)
        mTyActivator?.start()
    }

    override fun start(builder: TyDeviceActiveBuilder) {
        // Cleared first so that a use case stopped earlier can be started again.
        mStopped = false
        // hgwBean is checked before any token fetch, so invalid input makes no network call.
        if (builder.hgwBean == null) {
            builder.listener.onActiveError(checkErrorBean(TyDeviceActiveErrorCode.INVALID_PARAMETER.errorCode, "", TyDeviceActiveModeEnum.WN))
            return
        }
        if (TextUtils.isEmpty(builder.token)) {
            TyDeviceCommonManager.getInstance().getDeviceActiveTokenViaHomeId(builder.homeId, object : IDataCallBack<String>{
                override fun onError(errorCode: String, errorMessage: String) {
                    // The fetch's own error code is replaced by GET_TOKEN_FAILURE, with only its
                    // message kept; this is reported even if stop() has already run.
                    builder.listener.onActiveError(checkErrorBean(TyDeviceActiveErrorCode.GET_TOKEN_FAILURE.errorCode, errorMessage, TyDeviceActiveModeEnum.WN))
                }

                override fun onSuccess(token: String) {
                    // Writes the token into the caller's builder, because active() reads it from
                    // there.
                    builder.token = token
                    // Example: start() with an empty token, then stop() before the fetch returns,
                    // leaves mStopped true, so the token is stored but no activator starts.
                    if (!mStopped) {
                        active(builder)
                    }
                }
            })
        } else {
            active(builder)
        }
    }

    override fun stop() {
        // Does nothing to the activator if none was created, for example while the token fetch is
        // still pending; that fetch then starts none.
        mStopped = true
        mTyActivator?.stop()
        clearCache()
    }
}
