/*
 * Turns a FeedbackParam into one feedback submission. execute builds a readable content string and
 * a list of question codes from the ticked check items and the configuration way. It passes them,
 * with a network mode, to ActivatorBusiness and relays the outcome to resultCall. The constants
 * map check-item positions to the question codes sent to the server. A configWay of 1 means EZ
 * (mode 0) and 2 means AP (mode 1).
 */
package com.tuya.smart.activator.feedback.usecase

import com.tuya.smart.activator.feedback.api.bean.FeedbackParam
import com.tuya.smart.activator.feedback.api.call.ResultCall
import com.tuya.smart.activator.feedback.model.bean.FeedBackJsonInput
import com.tuya.smart.activator.feedback.model.business.ActivatorBusiness
import com.tuya.smart.android.network.Business
import com.tuya.smart.android.network.http.BusinessResponse

class FeedbackUseCase(var feedbackParam: FeedbackParam, var resultCall: ResultCall<String>) :
    UseCase {

    companion object {
        //无问题
        const val NO_QUESTION_CODE = 0
        //如何重置
        const val HOW_RESET_DEVICE = 1
        //灯闪啊，快速闪
        const val LIGHT_FAST_FICKER = 2
        //灯闪啊，流水闪
        const val LIGHT_FLOW_FICKER = 3
        //wifi限制5G
        const val WIFI_5G = 4
    }

    private val mActivatorBusiness: ActivatorBusiness = ActivatorBusiness()

    /**
     * Worked example: failureType "X", checks [true, false, true], content array ["a", "b", "c"],
     * inputContent "hi" and configWay 2. This gives content "X: a, c, hi [AP]", question codes [1,
     * 4] and mode 1.
     */
    override fun execute() {
        val questionCodes: MutableList<Int> = ArrayList()
        val sb = StringBuilder()
        val checks = feedbackParam.checkItems
        // Mode stays 0 unless configWay is 2. Both EZ and an unknown or null way send 0.
        var mode = 0
        val fbCategoryIds = listOf(2, 104)
        val currentTimeMillis = System.currentTimeMillis()
        sb.append(feedbackParam.failureType + ": ")
        // Only a null or empty list yields NO_QUESTION_CODE. A list whose items are all false
        // leaves questionCodes empty.
        if (checks == null || checks.isEmpty()) {
            //无问题
            questionCodes.add(NO_QUESTION_CODE)
        } else {
            for (i in checks.indices) {
                if (checks[i]) {
                    // The content label is taken from the same index as the tick, so
                    // checkContentArray is read in step with checkItems.
                    feedbackParam.checkContentArray?.let { sb.append("${it[i]}, ") }
                    if (i == 0) {
                        //如何重置
                        questionCodes.add(HOW_RESET_DEVICE)
                    } else if (i == 1) {
                        // A ticked second item adds a code only for configWay 1 or 2. Other ways
                        // add nothing, and ticked items past index 2 also add no code.
                        if (feedbackParam.configWay != null && feedbackParam.configWay == 1) {
                            // EZ 快闪
                            questionCodes.add(LIGHT_FAST_FICKER)
                        } else if (feedbackParam.configWay != null && feedbackParam.configWay == 2) {
                            // AP 流闪
                            questionCodes.add(LIGHT_FLOW_FICKER)
                        }
                    } else if (i == 2) {
                        // WiFi 限制
                        questionCodes.add(WIFI_5G)
                    }
                }
            }
        }
        sb.append(feedbackParam.inputContent)
        // The suffix tags the content with the configuration way. With any other configWay nothing
        // is appended.
        if (feedbackParam.configWay != null && feedbackParam.configWay == 1) {
            mode = 0
            sb.append(" [EZ]")
        } else if (feedbackParam.configWay != null && feedbackParam.configWay == 2) {
            mode = 1
            sb.append(" [AP]")
        }

        mActivatorBusiness.feedback(
            FeedBackJsonInput.Builder()
                .setHdId("OTHER_HDID")
                .setHdType(11)
                .setOccurTime(currentTimeMillis)
                .setFbCategoryIds(fbCategoryIds)
                .setContent(sb.toString())
                .build(),
            mode,
            fbCategoryIds,
            questionCodes,
            object : Business.ResultListener<String> {
                override fun onFailure(bizResponse: BusinessResponse?, result: String?, apiName: String?) {
                    // With a null response the caller receives no callback at all.
                    bizResponse?.run {
                        resultCall.onError(errorMsg, errorCode)
                    }
                }

                override fun onSuccess(bizResponse: BusinessResponse?, result: String?, apiName: String?) {
                    // A null result on success likewise produces no callback.
                    result?.run {
                        resultCall.onSuccess(this)
                    }
                }
            })

    }


}
