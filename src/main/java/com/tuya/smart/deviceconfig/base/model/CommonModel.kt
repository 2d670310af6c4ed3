/*
 * Requests a device pairing token for the home id from ConfigConstant through the Tuya activator
 * SDK and hands the outcome to optional callbacks. It holds no state, so onDestroy has nothing to
 * release.
 */
package com.tuya.smart.deviceconfig.base.model

import android.content.Context
import com.tuya.smart.android.mvp.model.BaseModel
import com.tuya.smart.deviceconfig.constant.ConfigConstant
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken

class CommonModel(ctx: Context) : BaseModel(ctx) {

    /**
     * Neither callback fires when the SDK reports success with a null or empty token, so a caller
     * waiting on one of them gets no signal in that case.
     */
    fun getDevConfigToken(
        action: ((String) -> Unit)? = null,
        failAction: ((code: String?, err: String?) -> Unit)? = null
    ) {
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(
            ConfigConstant.getHomeId(),
            object : ITuyaActivatorGetToken {

                override fun onFailure(errorCode: String?, errorMsg: String?) {
                    failAction?.invoke(errorCode, errorMsg)
                }

                override fun onSuccess(token: String?) {
                    if (!token.isNullOrEmpty()) {
                        action?.invoke(token)
                    }
                }
            })
    }

    override fun onDestroy() {
    }
}
