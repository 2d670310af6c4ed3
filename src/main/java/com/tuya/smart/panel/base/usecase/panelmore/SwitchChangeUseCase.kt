/*
 * Uploads a device switch setting selected by SwitchType. The only type, OFFLINE_REMIND, sends the
 * device's offline-warning on/off state through PanelMoreApiModel. Success passes the
 * UpdateOffLineBean to useCaseCallback in a Response. Failure reports a Throwable with no message
 * and discards the status flag.
 */
package com.tuya.smart.panel.base.usecase.panelmore

import com.tuya.smart.arch.clean.UseCase
import com.tuya.smart.panel.base.interactor.UploadOffLineStatusListener
import com.tuya.smart.panel.base.interactor.bean.UpdateOffLineBean
import com.tuya.smart.panel.base.model.PanelMoreApiModel

open class SwitchChangeUseCase: UseCase<SwitchChangeUseCase.Request,
        SwitchChangeUseCase.Response>() {

    open class Request(var devId: String, isOpen: Boolean, val switchType: SwitchType): RequestValues {
        var isOpen: Boolean = isOpen
    }

    open class Response(var offline: UpdateOffLineBean?): UseCase.ResponseValue

    /**
     * Each constant carries a string key, for example OFFLINE_REMIND maps to "offline_remind", but
     * executeUseCase compares the constant itself and never reads the string.
     */
    enum class SwitchType(val type: String) {
        OFFLINE_REMIND("offline_remind")
    }

    val panelMoreApiModel: PanelMoreApiModel = PanelMoreApiModel()

    override fun executeUseCase(requestValues: Request) {

        if (requestValues.switchType == SwitchType.OFFLINE_REMIND) {
            panelMoreApiModel.uploadDevOfflineWarnStatus(
                requestValues.devId,
                requestValues.isOpen,
                object : UploadOffLineStatusListener {
                    override fun onUploadOffLineWarnStatusSuccess(updateOffLineBean: UpdateOffLineBean?) {
                        // The ?. calls skip reporting when useCaseCallback is null, unlike the
                        // other use cases here, which call it directly.
                        useCaseCallback?.onSuccess(Response(updateOffLineBean))
                    }

                    override fun onUploadOffLineWarnStatusFailure(status: Boolean) {
                        useCaseCallback?.onError(Throwable())
                    }
                })
        }
    }


}
