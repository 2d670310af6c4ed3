/*
 * Shared helpers for the activation use cases: a builder for error beans and two maps that drop
 * repeated limit and success reports. Subclasses call checkLimitBean and checkSuccessBean before
 * notifying their listener. clearCache empties both maps, so repeats are filtered only until the
 * next clearCache.
 */
package com.tuya.smart.activator.core.usecase

import android.text.TextUtils
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveErrorBean
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.activator.core.usecase.contract.IDeviceActiveUseCase
import com.tuya.smart.sdk.bean.DeviceBean

abstract class BaseActiveUseCase : IDeviceActiveUseCase {
    /**
     * Keyed by the limit bean's uuid, or by its id when uuid is empty; holds the first bean seen
     * for each key.
     */
    var limitMap: HashMap<String, TyDeviceActiveLimitBean> = hashMapOf()
    var successMap: HashMap<String, DeviceBean> = hashMapOf()

    /**
     * Assembles the bean from its arguments with no checks; uuid defaults to null and canRetry to
     * false.
     */
    fun checkErrorBean(
        errorCode: String,
        errorMsg: String,
        mode: TyDeviceActiveModeEnum,
        uuid: String? = null,
        canRetry: Boolean = false
    ): TyDeviceActiveErrorBean {
        val errBean = TyDeviceActiveErrorBean()
        errBean.errCode = errorCode
        errBean.errMsg = errorMsg
        errBean.mode = mode
        errBean.id = uuid
        errBean.canRetry = canRetry
        return errBean
    }

    /**
     * Returns true only the first time a key is seen. For example, a bean with uuid null and id
     * "d1" and then one with uuid "d1" both use the key "d1", so the second call returns false. A
     * bean with neither uuid nor id always returns false.
     */
    fun checkLimitBean(limitBean: TyDeviceActiveLimitBean): Boolean {
        var uniqueUuid = limitBean.uuid
        if (TextUtils.isEmpty(uniqueUuid)) {
            uniqueUuid = limitBean.id
        }
        if (uniqueUuid.isNullOrEmpty() || limitMap.containsKey(uniqueUuid)) {
            return false
        }
        limitMap[uniqueUuid] = limitBean
        return true
    }

    fun checkSuccessBean(
        deviceBean: DeviceBean
    ): Boolean {
        // Keyed by devId, so one device reported twice passes only the first time.
        if (successMap.containsKey(deviceBean.devId)) {
            return false
        }
        successMap[deviceBean.devId] = deviceBean
        return true
    }

    fun clearCache() {
        limitMap.clear()
        successMap.clear()
    }
}
