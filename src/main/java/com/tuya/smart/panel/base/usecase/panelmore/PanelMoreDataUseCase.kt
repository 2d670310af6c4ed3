/*
 * Fetches the menu items for a device panel from PanelMoreRepositoryImpl, using the context,
 * device id, panel name and position held in the PanelMoreRequest. The list is forwarded to
 * useCaseCallback in a PanelMoreResponse, and an error goes there as a Throwable.
 */
package com.tuya.smart.panel.base.usecase.panelmore

import com.tuya.smart.arch.clean.UseCase
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.panel.base.data.PanelMoreRepositoryImpl
import com.tuya.smart.panel.base.usecase.panelmore.request.PanelMoreRequest
import com.tuya.smart.panel.base.usecase.panelmore.response.PanelMoreResponse
import com.tuya.smart.uispec.list.bean.IUIItemBean

open class PanelMoreDataUseCase : UseCase<PanelMoreRequest, PanelMoreResponse>() {

    /**
     * Being a var, the repository can be replaced after construction, and each call uses whichever
     * instance is set when executeUseCase runs.
     */
    var mPanelMoreRepositoryImpl = PanelMoreRepositoryImpl()

    override fun executeUseCase(requestValues: PanelMoreRequest) {
        mPanelMoreRepositoryImpl.getMenuList(
            requestValues.ctx, requestValues.devId, requestValues.panelName,
            requestValues.panelPosition, object : ITuyaResultCallback<List<IUIItemBean>> {
                override fun onError(errorCode: String?, errorMessage: String?) {
                    // Only errorMessage reaches the Throwable, and errorCode is dropped.
                    useCaseCallback.onError(Throwable(errorMessage))
                }

                override fun onSuccess(result: List<IUIItemBean>) {
                    useCaseCallback.onSuccess(PanelMoreResponse(result))
                }

            })
    }
}
