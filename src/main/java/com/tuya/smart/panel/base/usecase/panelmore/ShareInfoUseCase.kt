/*
 * Looks up share information for either one device or one group, chosen by which id the request
 * carries. Each path replies to useCaseCallback with a ResponseValue holding the ShareInfoBean, or
 * with a Throwable built from the business error message. A request matching neither path is only
 * logged, so no callback fires.
 */
package com.tuya.smart.panel.base.usecase.panelmore

import android.text.TextUtils
import com.tuya.smart.android.common.utils.L
import com.tuya.smart.android.network.Business
import com.tuya.smart.android.network.http.BusinessResponse
import com.tuya.smart.arch.clean.UseCase
import com.tuya.smart.panel.base.bean.ShareInfoBean
import com.tuya.smart.panel.base.business.PanelShareBusiness

open class ShareInfoUseCase : UseCase<ShareInfoUseCase.RequestValue, ShareInfoUseCase.ResponseValue>() {
    val TAG: String = "ShareInfoUseCase"
    var panelBusiness: PanelShareBusiness = PanelShareBusiness()
    override fun executeUseCase(requestValues: RequestValue?) {
        // The device path needs a non-empty devId and a null groupId. For example, devId "abc"
        // with groupId null goes here, while devId "abc" with groupId 5 matches neither branch.
        if (!TextUtils.isEmpty(requestValues?.devId)
                && requestValues?.groupId == null) {
            panelBusiness.getShareDevFromInfo(requestValues?.devId, object : Business.ResultListener<ShareInfoBean> {
                override fun onFailure(bizCode: BusinessResponse?, bizResult: ShareInfoBean?, requestId: String?) {
                    useCaseCallback.onError(Throwable(bizCode?.errorMsg))
                }

                override fun onSuccess(bizCode: BusinessResponse?, bizResult: ShareInfoBean?, requestId: String?) {
                    useCaseCallback.onSuccess(ResponseValue(bizResult))
                }

            })
        } else if (requestValues?.groupId != null
                && TextUtils.isEmpty(requestValues.devId)) {
            // The branch condition has just checked that groupId is not null. The !! is still
            // required because groupId is a mutable property of an open class, which Kotlin will
            // not smart-cast.
            panelBusiness.getShareGroupFromInfo(requestValues.groupId!!, object : Business.ResultListener<ShareInfoBean> {
                override fun onFailure(bizCode: BusinessResponse?, bizResult: ShareInfoBean?, requestId: String?) {
                    useCaseCallback.onError(Throwable(bizCode?.errorMsg))
                }

                override fun onSuccess(bizCode: BusinessResponse?, bizResult: ShareInfoBean?, requestId: String?) {
                    useCaseCallback.onSuccess(ResponseValue(bizResult))
                }
            })
        } else {
            // Null requests end here, as do requests with both ids set or both missing, and
            // useCaseCallback is not called.
            L.e(TAG, "requestValues illegal devId:${requestValues?.devId}" +
                    "  groupid:${requestValues?.groupId}")
        }
    }


    open class RequestValue(var devId: String?, var groupId: Long?) : UseCase.RequestValues

    open class ResponseValue(var shareInfo: ShareInfoBean?) : UseCase.ResponseValue

}
