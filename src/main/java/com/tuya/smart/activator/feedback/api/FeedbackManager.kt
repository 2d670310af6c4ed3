/*
 * A process-wide singleton that implements IFeedbackManager by handing each feedback request and
 * its result callback to one FeedbackService, which is created lazily on first use.
 */
package com.tuya.smart.activator.feedback.api

import com.tuya.smart.activator.feedback.api.bean.FeedbackParam
import com.tuya.smart.activator.feedback.api.call.ResultCall

object FeedbackManager : IFeedbackManager {

    private val mFeedbackService: FeedbackService by lazy { FeedbackService() }
    /**
     * feedback
     * @param feedbackParam
     * @param call result
     */
    override fun feedback(feedbackParam: FeedbackParam, call: ResultCall<String>) {
        mFeedbackService.feedback(feedbackParam, call)
    }

}
