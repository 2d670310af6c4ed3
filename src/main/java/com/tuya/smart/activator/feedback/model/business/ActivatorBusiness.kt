/*
 * Builds the session-bound API request that submits an activation feedback entry and sends it
 * asynchronously. The raw string result goes to the caller's listener.
 */
package com.tuya.smart.activator.feedback.model.business

import com.tuya.smart.activator.feedback.model.bean.FeedBackJsonInput
import com.tuya.smart.android.base.ApiParams
import com.tuya.smart.android.network.Business

class ActivatorBusiness : Business() {

    companion object {
        private const val API_NAME_FEEDBACK = "tuya.council.feedback.add"
    }

    fun feedback(jsonInput: FeedBackJsonInput?, netWorkMode: Int?, fbCategoryIds: List<Int>?, questionCodes: List<Int>?, listener: ResultListener<String>) {
        val params = ApiParams(API_NAME_FEEDBACK, "1.0")
        params.setSessionRequire(true)
        params.setThrowCache(true)
        // Category ids are sent only when the list is non-empty. The other three fields are put
        // even when they are null.
        if (fbCategoryIds != null && fbCategoryIds.isNotEmpty()) {
            params.putPostData("fbCategoryIds", fbCategoryIds)
        }
        params.putPostData("jsonInput", jsonInput)
        params.putPostData("netwrokMode", netWorkMode)
        params.putPostData("questionCode", questionCodes)
        asyncRequest(params, String::class.java, listener)
    }

}
