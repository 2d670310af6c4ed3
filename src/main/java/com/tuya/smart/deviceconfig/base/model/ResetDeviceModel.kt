/*
 * Gets a pairing token by delegating to a private CommonModel built from the same context. It
 * forwards onDestroy to that CommonModel, so the delegate's lifecycle follows this model's.
 */
package com.tuya.smart.deviceconfig.base.model

import android.content.Context
import com.tuya.smart.android.mvp.model.BaseModel

class ResetDeviceModel(ctx: Context) : BaseModel(ctx) {
    private val mCommonModel: CommonModel = CommonModel(ctx)

    fun getDevConfigToken(
        action: ((String) -> Unit)? = null,
        failAction: ((code: String?, err: String?) -> Unit)? = null
    ) = mCommonModel.getDevConfigToken(action, failAction)

    override fun onDestroy() {
        mCommonModel.onDestroy()
    }
}
