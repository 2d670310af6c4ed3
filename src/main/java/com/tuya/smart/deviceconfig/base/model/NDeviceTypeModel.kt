/*
 * Loads the device category hierarchy from the guide service: first-level categories, second-level
 * categories, and third-level link details, plus guide information. Each result is reported
 * through BaseModel's resultSuccess or resultError, tagged with one of the companion's message
 * codes for the handler given at construction. The cache getters read what the service already
 * holds, with no callback. Every query reports failure with the same MSG_QUERY_CATEGORY_FAIL code,
 * so the receiver cannot tell from the code alone which request failed.
 */
package com.tuya.smart.deviceconfig.base.model

import android.content.Context
import com.tuya.smart.activator.guide.api.TyGuideDeviceService
import com.tuya.smart.activator.guide.api.bean.CategoryLevelOneBean
import com.tuya.smart.activator.guide.api.bean.CategoryLevelThirdBean
import com.tuya.smart.activator.guide.api.bean.CategoryLevelTwoBean
import com.tuya.smart.activator.guide.api.bean.TyGuideInfoBean
import com.tuya.smart.activator.guide.api.callback.IResultResponse
import com.tuya.smart.android.common.utils.SafeHandler
import com.tuya.smart.android.mvp.model.BaseModel
import com.tuya.smart.deviceconfig.base.model.interfaces.INDeviceTypeModel

class NDeviceTypeModel : BaseModel, INDeviceTypeModel {

    companion object {
        private const val WHAT_API_DATA_NULL = "data_empty"

        /**
         * These codes tell the receiver which query produced a result; this one failure code is
         * shared by all four queries.
         */
        const val MSG_QUERY_CATEGORY_FAIL = 1011111
        const val MSG_QUERY_LEVEL_1_CATEGORY_SUCC = 1021111
        const val MSG_QUERY_LEVEL_2_CATEGORY_SUCC = 1041111
        const val MSG_QUERY_LEVEL_3_DETAIL_SUCC = 1061111
        const val MSG_JUDEGE_SHOW_GUIDE_SUCC = 1081111
    }

    /**
     * Resolved once, on first use. If it yields null, every request below silently does nothing
     * and every cache getter returns null.
     */
    private val tyGuideDeviceServiceImpl: TyGuideDeviceService? by lazy {
        tyGuideDeviceServiceImpl()
    }

    constructor(ctx: Context, handler: SafeHandler) : super(ctx, handler)

    override fun onDestroy() {
    }

    /**
     * Does nothing when the service is null.
     */
    override fun cleanMemoryCache() {
        tyGuideDeviceServiceImpl?.cleanMemoryCache()
    }

    /**
     * 请求设备大类
     */
    override fun requestCategoryLevel1Data() {
        tyGuideDeviceServiceImpl?.getDeviceLevelFirstData(object :
            IResultResponse<List<CategoryLevelOneBean>> {
            override fun onSuccess(categoryLevelOnes: List<CategoryLevelOneBean>?) {
                // A null list produces no message at all, neither success nor failure. An empty
                // list is still reported as success.
                if (categoryLevelOnes != null) {
                    resultSuccess(MSG_QUERY_LEVEL_1_CATEGORY_SUCC, categoryLevelOnes)
                }
            }

            override fun onError(errorMessage: String, errorCode: String) {
                resultError(MSG_QUERY_CATEGORY_FAIL, errorCode, errorMessage)
            }
        })
    }

    /**
     * 请求设备小类
     */
    override fun requestCategoryLevel2Data(level1Code: String, type: Int) {
        tyGuideDeviceServiceImpl?.getDeviceLevelSecondData(level1Code,
            type,
            object : IResultResponse<List<CategoryLevelTwoBean>> {
                override fun onSuccess(categoryLevelTwos: List<CategoryLevelTwoBean>?) {
                    // Same handling as the first level: a null list is dropped silently and an
                    // empty list is reported as success.
                    if (categoryLevelTwos != null) {
                        resultSuccess(MSG_QUERY_LEVEL_2_CATEGORY_SUCC, categoryLevelTwos)
                    }
                }

                override fun onError(errorMessage: String, errorCode: String) {
                    resultError(MSG_QUERY_CATEGORY_FAIL, errorCode, errorMessage)
                }

            })
    }

    /**
     * 请求设备小类支持的连接方式
     */
    override fun requestCategoryLevel3DataDetail(
        levelThirdBean: CategoryLevelThirdBean,
        bizType: Int,
        bizValue: String
    ) {
        // The lookup is keyed only by bizType and bizValue. levelThirdBean is not sent to the
        // service; it only receives the result.
        tyGuideDeviceServiceImpl?.getDeviceLevelThirdDetailData(bizType,
            bizValue,
            object : IResultResponse<CategoryLevelThirdBean> {
                override fun onSuccess(result: CategoryLevelThirdBean?) {
                    // The response is merged into the caller's bean rather than reported as a new
                    // object. Only display, isEnableLead and linkModes are copied, so other fields
                    // the caller set are kept, and the same instance is sent with the success
                    // code.
                    if (result != null) {
                        levelThirdBean.display = result.display
                        levelThirdBean.isEnableLead = result.isEnableLead
                        levelThirdBean.linkModes = result.linkModes
                        resultSuccess(MSG_QUERY_LEVEL_3_DETAIL_SUCC, levelThirdBean)
                    }
                }

                override fun onError(errorMessage: String, errorCode: String) {
                    resultError(MSG_QUERY_CATEGORY_FAIL, errorCode, errorMessage)
                }
            })
    }

    /**
     * 查询配网引导信息，有引导时通知展示
     */
    override fun judgeConfigGuideSecond() {
        tyGuideDeviceServiceImpl?.getGuideInfo(1, object :
            IResultResponse<TyGuideInfoBean> {
            override fun onSuccess(result: TyGuideInfoBean?) {
                // Success is reported only when the guide list has at least one entry. A null
                // result or an empty list yields no message of any kind.
                if (result != null && result.activatorLeadList.size > 0) {
                    resultSuccess(MSG_JUDEGE_SHOW_GUIDE_SUCC, result)
                }
            }

            override fun onError(errorMessage: String, errorCode: String) {
                resultError(MSG_QUERY_CATEGORY_FAIL, errorCode, errorMessage)
            }
        })
    }

    /**
     * These getters return synchronously from the service. They return null when the service is
     * null or holds no matching entry.
     */
    override fun getCacheWifiGatewayBean(): CategoryLevelThirdBean? {
        return tyGuideDeviceServiceImpl?.cacheWifiGatewayData
    }

    override fun getCacheCableGatewayBean(): CategoryLevelThirdBean? {
        return tyGuideDeviceServiceImpl?.cacheCableGatewayData
    }

    override fun getCacheCategoryLevel2Data(
        level1Code: String,
        type: Int
    ): MutableList<CategoryLevelTwoBean>? {
        return tyGuideDeviceServiceImpl?.getCacheSecondData(level1Code,
            type)
    }

    override fun getCacheThirdDetailData(
        bizType: Int,
        bizValue: String
    ): CategoryLevelThirdBean? {
        return tyGuideDeviceServiceImpl?.getCacheThirdDetailData(bizType,
            bizValue)
    }

    /**
     * These read the service's memory-cache accessors, which are separate accessors from the cache
     * getters above.
     */
    override fun getMemoryCacheWifiGatewayBean(): CategoryLevelThirdBean? {
        return tyGuideDeviceServiceImpl?.memoryCacheWifiGatewayData
    }

    override fun getMemoryCacheCableGatewayBean(): CategoryLevelThirdBean? {
        return tyGuideDeviceServiceImpl?.memoryCacheCableGatewayData
    }

    override fun getMemoryCacheCategoryLevel2Data(
        level1Code: String,
        type: Int
    ): MutableList<CategoryLevelTwoBean>? {
        return tyGuideDeviceServiceImpl?.getMemoryCacheSecondData(level1Code,
            type)
    }

    override fun getMemoryCacheThirdDetailData(
        bizType: Int,
        bizValue: String
    ): CategoryLevelThirdBean? {
        return tyGuideDeviceServiceImpl?.getMemoryCacheThirdDetailData(bizType,
            bizValue)
    }

}
