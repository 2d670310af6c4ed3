/*
 * Fetches a pairing token for the lazily resolved home id, and looks up the gateway help URL from
 * the user service's common configuration. Both results go to optional callbacks. Unlike
 * CommonModel, a token failure passes only the error message to the caller.
 */
package com.tuya.smart.deviceconfig.base.model

import com.tuya.smart.android.user.api.ICommonConfigCallback
import com.tuya.smart.android.user.bean.CommonConfigBean
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken

class WorkWifiChooseModel {

    /**
     * Resolved on the first token request and reused for every later call.
     */
    private val mHomeId: Long by lazy { mHomeIdInitializer() }

    fun getDevConfigToken(
        action: ((String) -> Unit)? = null,
        failAction: ((err: String?) -> Unit)? = null
    ) {
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(
            mHomeId,
            object : ITuyaActivatorGetToken {

                override fun onFailure(errorCode: String?, errorMsg: String?) {
                    // The error code is dropped; only the message reaches the caller.
                    failAction?.invoke(errorMsg)
                }

                override fun onSuccess(token: String?) {
                    // A null or empty token triggers neither callback.
                    if (!token.isNullOrEmpty()) {
                        action?.invoke(token)
                    }
                }
            })
    }

    /**
     * 跳转网关配网帮助页获取url
     */
    fun getExplainUrl(action: ((String) -> Unit)? = null) {
        TuyaHomeSdk.getUserInstance().getCommonServices(object : ICommonConfigCallback {
            override fun onSuccess(commonConfigBean: CommonConfigBean?) {
                // A null config, like an error in onError below, invokes no callback, so the
                // caller gets neither a URL nor a failure signal.
                if (commonConfigBean == null) return
                action?.invoke(commonConfigBean.router_help)
            }

            override fun onError(code: String, error: String) {

            }
        })
    }
}
