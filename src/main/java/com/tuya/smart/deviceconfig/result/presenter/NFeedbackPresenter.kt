/*
 * Sends a user's feedback about a failed device setup through FeedbackManager and reports the
 * outcome to the IFeedbackView given at construction. feedback packs its arguments into a
 * FeedbackParam built with the builder, and the ResultCall answers by calling the view.
 */
package com.tuya.smart.deviceconfig.result.presenter

import com.tuya.smart.activator.feedback.api.FeedbackManager
import com.tuya.smart.activator.feedback.api.bean.FeedbackParam
import com.tuya.smart.activator.feedback.api.call.ResultCall
import com.tuya.smart.deviceconfig.result.iview.IFeedbackView

/**
 * Feedback
 *
 */
class NFeedbackPresenter constructor(val mConfigFailureView: IFeedbackView) {

    /**
     * All arguments are nullable and reach the builder unchanged, with no checks here.
     */
    fun feedback(configWay: Int?, failureType: String?, checkContentArray: List<String>?, checkItem: List<Boolean>?,
                 inputContent: String?) {
        FeedbackManager.feedback(
            FeedbackParam.Builder().apply {
                setConfigWay(configWay)
                setFailureType(failureType)
                setCheckContentArray(checkContentArray)
                setCheckItems(checkItem)
                setInputContent(inputContent)
            }.build(), object : ResultCall<String> {
                // The error message and code are dropped, so the view learns only that the request
                // failed.
                override fun onError(errorMessage: String, errorCode: String) {
                    mConfigFailureView.onFeedbackFailure()
                }

                // The returned string is ignored, and only success is signalled.
                override fun onSuccess(result: String) {
                    mConfigFailureView.onFeedbackSuccess()
                }
            }
        )
    }

}
