/*
 * Asks PanelMoreBusiness for a device's migration state and relays the outcome to the inherited
 * useCaseCallback. A success wraps the returned map, which may be null, in a Response. A failure
 * becomes a Throwable carrying the business error message.
 */
package com.tuya.smart.panel.base.usecase.panelmore

import com.tuya.smart.android.network.Business
import com.tuya.smart.android.network.http.BusinessResponse
import com.tuya.smart.arch.clean.UseCase
import com.tuya.smart.panel.base.business.PanelMoreBusiness

class MigrationUseCase: UseCase<MigrationUseCase.Request, MigrationUseCase.Response>(){

    open class Request(var devId: String): RequestValues

    open class Response(var value: Map<String, Any>?): UseCase.ResponseValue

    val panelMoreBusiness = PanelMoreBusiness()

    override fun executeUseCase(requestValues: Request?) {

        // A null request passes a null devId straight to the business call, and nothing here
        // checks it first.
        panelMoreBusiness.getMigrationDeviceState(requestValues?.devId, object: Business.ResultListener<Map<String, Any>>{
            override fun onFailure(bizCode: BusinessResponse?, bizResult: Map<String, Any>?, requestId: String?) {
               useCaseCallback.onError(Throwable(bizCode?.errorMsg))
            }

            override fun onSuccess(bizCode: BusinessResponse?, bizResult: Map<String, Any>?, requestId: String?) {
                useCaseCallback.onSuccess(Response(bizResult))
            }

        })


    }

}
