/*
 * Runs keyword device searches and a multi-language support check through CategorySearchManager,
 * and reports the results to the ISearchDevicesView given at construction. It extends
 * DeviceChoosePresenter.
 */
package com.tuya.smart.deviceconfig.search.presenter

import com.tuya.smart.activator.guide.api.bean.TyPageSearchBean
import com.tuya.smart.activator.guide.api.callback.IResultResponse
import com.tuya.smart.activator.guide.categorysearch.CategorySearchManager
import com.tuya.smart.deviceconfig.search.view.ISearchDevicesView

/**
 * Presenter for the device search page
 *
 */
class NSearchDevicesPresenter constructor(val mSearchDevicesView: ISearchDevicesView) : DeviceChoosePresenter() {

    /**
     * pageNo and pageSize are passed to the search unchanged.
     */
    fun getDevicesByKeyword(keyword: String, pageNo: Int, pageSize: Int) {
        CategorySearchManager.search(keyword, pageNo, pageSize, object : IResultResponse<TyPageSearchBean> {
            override fun onError(errorMessage: String, errorCode: String) {
                // The error details are dropped, so the view only learns that the search failed.
                mSearchDevicesView.onGetDevicesFailure()
            }

            override fun onSuccess(result: TyPageSearchBean) {
            }
        })
    }

    fun isSupportSearch() {
        // The value the callback receives goes straight to the view.
        CategorySearchManager.isSupportMultiLang {
            mSearchDevicesView.isSupportSearch(it)
        }
    }
}
