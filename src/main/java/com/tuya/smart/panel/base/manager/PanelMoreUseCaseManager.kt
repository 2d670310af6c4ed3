/*
 * Implements the panel "more" use case by delegating to a repository, two business objects and an
 * API model. It converts each result into the caller's ITuyaResultCallback. For the
 * Business.ResultListener calls, failures are reported using the error code and message from the
 * BusinessResponse. Successes forward only the result payload. Every callback is nullable and
 * called with ?., so a null callback still sends the request but drops its outcome. onDestroy
 * releases the businesses and model, but not the repository.
 */
package com.tuya.smart.panel.base.manager

import android.content.Context
import com.tuya.smart.android.network.Business
import com.tuya.smart.android.network.http.BusinessResponse
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.panel.base.api.IPanelMoreUseCase
import com.tuya.smart.panel.base.bean.ShareInfoBean
import com.tuya.smart.panel.base.business.PanelMoreBusiness
import com.tuya.smart.panel.base.business.PanelShareBusiness
import com.tuya.smart.panel.base.data.PanelMoreRepositoryImpl
import com.tuya.smart.panel.base.interactor.UploadOffLineStatusListener
import com.tuya.smart.panel.base.interactor.bean.UpdateOffLineBean
import com.tuya.smart.panel.base.model.PanelMoreApiModel
import com.tuya.smart.uispec.list.bean.IUIItemBean

class PanelMoreUseCaseManager(ctx: Context) : IPanelMoreUseCase {

    /**
     * Receives mContext on every getMenuList call rather than holding it itself.
     */
    var mPanelMoreRepositoryImpl = PanelMoreRepositoryImpl()
    var mContext: Context = ctx
    var panelBusiness = PanelShareBusiness()
    val panelMoreBusiness = PanelMoreBusiness()
    val panelMoreModel = PanelMoreApiModel()

    override fun checkShareSupport(devId: String, callback: ITuyaResultCallback<Int>?) {
        panelMoreModel.checkShareSupport(devId, object : ITuyaResultCallback<Int> {
            override fun onSuccess(result: Int?) {
                callback?.onSuccess(result)
            }

            // Errors from the model are forwarded with their original code and message unchanged.
            override fun onError(errorCode: String?, errorMessage: String?) {
                callback?.onError(errorCode, errorMessage)
            }
        })
    }

    override fun getMenuList(
        devId: String, panelName: String?, panelPosition: String?,
        callback: ITuyaResultCallback<List<IUIItemBean>>?
    ) {
        mPanelMoreRepositoryImpl.getMenuList(mContext, devId, panelName, panelPosition, callback)
    }

    override fun getMigrationDeviceState(
        devId: String,
        callback: ITuyaResultCallback<Map<String, Any>>?
    ) {
        panelMoreBusiness.getMigrationDeviceState(devId, object : Business.ResultListener<Map<String, Any>> {
            override fun onFailure(
                bizResponse: BusinessResponse?,
                resultMap: Map<String, Any>?,
                errorMsg: String?
            ) {
                // If bizResponse is null, the caller gets null for both code and message; the
                // listener's own errorMsg parameter is not used.
                callback?.onError(bizResponse?.errorCode, bizResponse?.errorMsg)
            }

            override fun onSuccess(
                bizResponse: BusinessResponse?,
                resultMap: Map<String, Any>?,
                errorMsg: String?
            ) {
                // Only resultMap reaches the caller; bizResponse and errorMsg are ignored on
                // success.
                callback?.onSuccess(resultMap)
            }
        })
    }

    override fun getShareDevFromInfo(devId: String, callback: ITuyaResultCallback<ShareInfoBean>?) {
        panelBusiness.getShareDevFromInfo(devId, object : Business.ResultListener<ShareInfoBean> {
            override fun onFailure(bizResponse: BusinessResponse?, t: ShareInfoBean?, errorMsg: String?) {
                // Same error mapping as the migration call, using the code and message from
                // bizResponse and ignoring errorMsg.
                callback?.onError(bizResponse?.errorCode, bizResponse?.errorMsg)
            }

            override fun onSuccess(bizResponse: BusinessResponse?, t: ShareInfoBean?, errorMsg: String?) {
                callback?.onSuccess(t)
            }

        })
    }

    /**
     * Uses the same adapter pattern as getShareDevFromInfo, but is keyed by a numeric group id.
     */
    override fun getShareGroupFromInfo(groupId: Long, callback: ITuyaResultCallback<ShareInfoBean>?) {
        panelBusiness.getShareGroupFromInfo(groupId, object : Business.ResultListener<ShareInfoBean> {
            override fun onFailure(bizResponse: BusinessResponse?, t: ShareInfoBean?, errorMsg: String?) {
                callback?.onError(bizResponse?.errorCode, bizResponse?.errorMsg)
            }

            override fun onSuccess(bizResponse: BusinessResponse?, t: ShareInfoBean?, errorMsg: String?) {
                callback?.onSuccess(t)
            }

        })
    }

    /**
     * Should be called when the panel goes away, so that the three helpers it owns stop their
     * work; mPanelMoreRepositoryImpl is not touched here.
     */
    override fun onDestroy() {
        panelMoreBusiness.onDestroy()
        panelBusiness.onDestroy()
        panelMoreModel.onDestroy()
    }

    override fun updateSwitchState(devId: String, isOpen: Boolean, switchType: SwitchType, callback: ITuyaResultCallback<UpdateOffLineBean>?) {
        // Only OFFLINE_REMIND is handled, because it is the single SwitchType constant.
        when (switchType) {
            SwitchType.OFFLINE_REMIND -> {
                panelMoreModel.uploadDevOfflineWarnStatus(devId, isOpen, object : UploadOffLineStatusListener {
                    override fun onUploadOffLineWarnStatusFailure(status: Boolean) {
                        // The failure status flag is not passed on; the caller gets an empty code
                        // and an empty message.
                        callback?.onError("","")
                    }

                    override fun onUploadOffLineWarnStatusSuccess(updateOffLineBean: UpdateOffLineBean?) {
                        callback?.onSuccess(updateOffLineBean)
                    }
                })
            }
        }
    }

    /**
     * The type string is carried on the enum but is not read within this class.
     */
    enum class SwitchType(val type: String) {
        OFFLINE_REMIND("offline_remind")
    }
}
