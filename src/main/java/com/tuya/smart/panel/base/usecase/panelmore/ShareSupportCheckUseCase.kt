/*
 * Asks PanelMoreApiModel whether a device supports sharing and hands the Int result, which may be
 * null, to useCaseCallback in a Response. Errors become a Throwable with the message only.
 */
package com.tuya.smart.panel.base.usecase.panelmore

import com.tuya.smart.arch.clean.UseCase
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.panel.base.model.PanelMoreApiModel

open class ShareSupportCheckUseCase: UseCase<ShareSupportCheckUseCase.Request,
        ShareSupportCheckUseCase.Response>() {

    open class Request(var devId: String): RequestValues
    /**
     * Holds the raw Int from checkShareSupport, and this class gives its values no meaning.
     */
    open class Response(var value: Int?): ResponseValue

    val panelMoreModel = PanelMoreApiModel()

    override fun executeUseCase(requestValues: Request) {
        panelMoreModel.checkShareSupport(requestValues.devId, object : ITuyaResultCallback<Int> {
            override fun onError(errorCode: String?, errorMessage: String?) {
                useCaseCallback.onError(Throwable(errorMessage))
            }

            override fun onSuccess(result: Int?) {
                useCaseCallback.onSuccess(Response(result))
            }

        })
    }
}
