/*
 * Builds the "more" menu of a device or group panel from locally held data and hands it to the
 * caller's result callback. getMenuList stores the callback and starts loadLocalConfig. That
 * method looks up a group for mDevId first and a device second. It then routes into
 * collectGroupMenu or collectDeviceMenu, which fill one shared list through the base class's item
 * helpers before handleDataList receives it. Whether the target is shared and whether isAdmin is
 * set decide which helpers run.
 */
package com.tuya.smart.panel.base.data.source

import android.content.Context
import com.tuya.smart.android.common.utils.L
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.panel.base.bean.IMenuBean
import com.tuya.smart.panel.base.constant.PanelMoreConfigTag
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.sdk.bean.GroupBean
import com.tuya.smart.uispec.list.bean.IUIItemBean

class PanelMoreLocalSource(ctx: Context) : BasePanelMoreSource(ctx) {

    /**
     * Log tag for the error written when mDevId matches neither a group nor a device.
     */
    private var TAG = "PanelMoreLocalSource"

    /**
     * Set by getMenuList before loading starts; stays null until then, so callbackData does
     * nothing before the first getMenuList call.
     */
    protected var callback: ITuyaResultCallback<List<IUIItemBean>>? = null

    /**
     * Passes finished items to the stored callback only; a null callback silently discards them.
     */
    override fun callbackData(data: List<IUIItemBean>) {
        callback?.onSuccess(data)
    }

    /**
     * Builds the device menu into menuBeanList by calling each helper in sequence on the same
     * list. A shared device gets only the share menu, while an owned device gets the full set of
     * sections. Both paths end with the same three calls: the "other" subtitle, a 40-unit empty
     * area and the remove item.
     */
    fun collectDeviceMenu(
        menuBeanList: ArrayList<IMenuBean>,
        mDeviceBean: DeviceBean,
        panelName: String?
    ) {
        if (mDeviceBean.isShare) {
            getShareMenu(menuBeanList, mDeviceBean, panelName)
        } else {
            getBaseInfo(menuBeanList, mDeviceBean.iconUrl, mDeviceBean.name)
            getMultiControlInfo(menuBeanList, mDeviceBean)
            getAdminDeviceInfo(menuBeanList, mDeviceBean)
            getOtherDeviceInfo(menuBeanList, mDeviceBean)
            getSupportThirdControlList(menuBeanList, mDevId, PanelMoreConfigTag.TYPE_DEVICE_THIRD_CONTROL)
            getOfflineSupport(menuBeanList, mDevId, PanelMoreConfigTag.TYPE_DEVICE_OFFLINE_REMIND)
            isSupportMigration(menuBeanList, PanelMoreConfigTag.TYPE_GATEWAY_MIGRATION)
            isSupportDeviceInfo(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_NET_INFO)
            isShowControl(menuBeanList, mDeviceBean)
        }

        getSectionOther(menuBeanList, PanelMoreConfigTag.TYPE_SUBTITLE_OTHER)
        getEmptyArea(menuBeanList, 40, PanelMoreConfigTag.TYPE_EMPTY)
        getRemoveItem(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_REMOVE)
    }

    //group
    fun collectGroupMenu(
        menuBeanList: ArrayList<IMenuBean>,
        mGroupBean: GroupBean,
        panelName: String?
    ) {
        // For a shared group no device exists, so getShareMenu is given null and getDevSync inside
        // it receives a null device.
        if (mGroupBean.isShare) {
            getShareMenu(menuBeanList, null, panelName)
        } else {
            getBaseInfo(menuBeanList, mGroupBean.iconUrl, mGroupBean.name)
            getGroupItem(menuBeanList, mGroupBean)
        }

        getSectionOther(menuBeanList, PanelMoreConfigTag.TYPE_SUBTITLE_OTHER)
        getEmptyArea(menuBeanList, 40, PanelMoreConfigTag.TYPE_EMPTY)
        getRemoveItem(menuBeanList, mGroupBean, PanelMoreConfigTag.TYPE_REMOVE)
    }

    /**
     * Share, OTA and create-group entries are added only when isAdmin is true; for a non-admin
     * user this adds nothing.
     */
    fun getAdminDeviceInfo(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean) {
        if (!isAdmin) return

        getDevShare(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_SHARE)
        getOTA(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_OTA)
        getCreateGroup(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_CREATE_GROUP)
    }

    fun getGroupItem(menuBeanList: MutableList<IMenuBean>, groupBean: GroupBean) {
        getGroupDeviceManage(menuBeanList, groupBean, PanelMoreConfigTag.TYPE_GROUP_MANAGE_DEVICE)
        getGroupShare(menuBeanList, groupBean, PanelMoreConfigTag.TYPE_GROUP_SHARE)
        getGroupSceneAuto(menuBeanList, PanelMoreConfigTag.TYPE_GROUP_SCENE_AUTO)
    }

    /**
     * Stores the callback before loading so that results produced during loadLocalConfig can reach
     * it.
     */
    override fun getMenuList(callback: ITuyaResultCallback<List<IUIItemBean>>?) {
        this.callback = callback
        loadLocalConfig()
    }

    /**
     * The sync-control entry is requested for every owned device. Multi-control and link entries
     * are requested only for admins, because of the early return after it.
     */
    fun getMultiControlInfo(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean) {
        getDevSync(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_SYNC_CONTROL)
        if (!isAdmin) return

        getMultiControl(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_MULTI_CONTROL)
        getDevLink(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_LINK)
    }

    fun getOtherDeviceInfo(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean) {
        getDevInfo(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_INFO)
        getSceneSupport(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_SCENE_AUTO)
        getFeedBack(menuBeanList, PanelMoreConfigTag.TYPE_FEEDBACK)
        addToDeskTop(menuBeanList, mDevId, PanelMoreConfigTag.TYPE_ADD_TO_DESKTOP)
        getNetworkCheck(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_NETWORK_CHECK)
    }

    /**
     * Builds the reduced menu for shared devices and groups. It always asks for the "device from"
     * entry with the flag set to true, then for sync, third-party control and offline reminder.
     * The last two use mDevId rather than the passed bean.
     */
    fun getShareMenu(
        menuBeanList: ArrayList<IMenuBean>,
        mDeviceBean: DeviceBean?,
        devFrom: String?
    ) {
        getDevFrom(menuBeanList, devFrom, true, PanelMoreConfigTag.TYPE_SHARE_DEVICE_FROM)
        getDevSync(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_DEVICE_SYNC_CONTROL)
        getSupportThirdControlList(menuBeanList, mDevId, PanelMoreConfigTag.TYPE_DEVICE_THIRD_CONTROL)
        getOfflineSupport(menuBeanList, mDevId, PanelMoreConfigTag.TYPE_DEVICE_OFFLINE_REMIND)
    }

    fun isShowControl(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean) {
        // This is a separate check from mDeviceBean.isShare in collectDeviceMenu; the control-show
        // entry is skipped whenever isSharedDevice reports true.
        if (isSharedDevice(mDeviceBean)) return
        getControlShow(menuBeanList, mDeviceBean, PanelMoreConfigTag.TYPE_SHOW_CONTROL)
    }

    fun loadLocalConfig() {
        val list = ArrayList<IMenuBean>()
        // The group lookup wins: if mDevId resolves to a group, the group menu is built even if a
        // device with that id also exists.
        val groupBean = getGroupInfo(mDevId)
        val deviceBean = getDeviceInfo(mDevId)

        if (groupBean == null) {
            if (deviceBean != null) {
                collectDeviceMenu(list, deviceBean, mPanelName)
            } else {
                // With neither a group nor a device found, only the error is logged, and
                // handleDataList below still runs with an empty list.
                L.e(TAG, "devicebean is null")
            }
        } else {
            collectGroupMenu(list, groupBean, mPanelName)
        }
        handleDataList(list)
    }
}
