/*
 * Presenter for the Wi-Fi choosing screen. It asks WorkWifiChooseModel for an explain-page URL and
 * opens that URL as a web page through UrlRouter. It also asks the model for a device config token
 * and hands either outcome back to the view. The model is created lazily on first use.
 */
package com.tuya.smart.deviceconfig.base.presenter

import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.tuya.smart.android.mvp.presenter.BasePresenter
import com.tuya.smart.api.router.UrlRouter
import com.tuya.smart.deviceconfig.R
import com.tuya.smart.deviceconfig.base.contract.BaseWorkWifiChooseContract
import com.tuya.smart.deviceconfig.base.extension.res2String
import com.tuya.smart.deviceconfig.base.model.WorkWifiChooseModel

class BaseWifiChoosePresenter(val mContext: Context, val mView: BaseWorkWifiChooseContract.View) : BasePresenter(), BaseWorkWifiChooseContract.Presenter {

    private val mModel: WorkWifiChooseModel by lazy {
       WorkWifiChooseModel()
    }

    override fun openExplainPage() {
        // Nothing opens when the model yields a null or empty URL, since TextUtils.isEmpty treats
        // both as empty; otherwise the bundle carries the URL, title, left menu and transition
        // keys from the companion object.
        mModel.getExplainUrl { url ->
            if (!TextUtils.isEmpty(url)) {
                val bundle = Bundle()
                bundle.putString(URI, url)
                bundle.putString(TYPE_KEY, TYPE_VALUE)
                bundle.putString(TITLE, res2String(R.string.feedback_faq, mContext))
                bundle.putInt(LEFT_MENU_ID, R.string.complete_submit)
                bundle.putBoolean(ENABLE_LEFT_AREA, false)
                val builder = UrlRouter.makeBuilder(mContext, WEB_ROUTE, bundle)
                UrlRouter.execute(builder)
            }
        }
    }

    override fun requestToken() {
        // Success and failure both go straight to the view; the presenter keeps no token itself.
        mModel.getDevConfigToken({
            mView.onGetTokenSuccess(it)
        },{
            mView.onGetTokenFail(it)
        })
    }

    companion object {
        const val WEB_ROUTE = "tuyaweb"
        const val TITLE = "Title"
        const val URI = "Uri"
        const val ENABLE_LEFT_AREA = "enableLeftArea"
        const val LEFT_MENU_ID = "leftMenuId"
        const val TYPE_KEY = "transition_type"
        const val TYPE_VALUE = "bottom_to_top"
    }
}
