/*
 * Declares the operations behind the panel's "more" screen: building its menu list, reading share
 * info for a device or a group, checking share support, changing a switch setting and reading
 * device migration state. Each of these returns nothing and reports through a nullable
 * ITuyaResultCallback instead, and onDestroy ends the use case's lifetime.
 */
package com.tuya.smart.panel.base.api

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.panel.base.bean.ShareInfoBean
import com.tuya.smart.panel.base.interactor.bean.UpdateOffLineBean
import com.tuya.smart.panel.base.manager.PanelMoreUseCaseManager
import com.tuya.smart.uispec.list.bean.IUIItemBean

interface IPanelMoreUseCase {
    /**
     * 获取更多面板UI列表
     */
    fun getMenuList(
        devId: String,
        panelName: String?,
        panelPosition: String?,
        callback: ITuyaResultCallback<List<IUIItemBean>>?
    )

    /**
     * 获取设备分享信息
     */
    fun getShareDevFromInfo(devId: String, callback: ITuyaResultCallback<ShareInfoBean>?)

    /**
     * 获取群组分享信息
     */
    fun getShareGroupFromInfo(groupId: Long, callback: ITuyaResultCallback<ShareInfoBean>?)

    /**
     *  获取是否支持分享
     */
    fun checkShareSupport(devId: String, callback: ITuyaResultCallback<Int>?)

    /**
     * 更新开关状态
     */
    fun updateSwitchState(
        devId: String,
        isOpen: Boolean,
        switchType: PanelMoreUseCaseManager.SwitchType,
        callback: ITuyaResultCallback<UpdateOffLineBean>?
    )

    /**
     * 获取设备迁移信息
     */
    fun getMigrationDeviceState(
        devId: String,
        callback: ITuyaResultCallback<Map<String, Any>>?
    )

    /**
     * Takes no callback, unlike every other method here.
     */
    fun onDestroy()
}
