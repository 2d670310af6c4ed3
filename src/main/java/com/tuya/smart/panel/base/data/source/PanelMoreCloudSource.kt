/*
 * Builds the menu item list from the bundled asset config, which is loaded once when this source
 * is constructed. getMenuList keeps the callback and runs loadCloudConfig. That method treats the
 * id as a group if group info resolves and as a device otherwise, strips entries that belong only
 * to the other kind, and walks the remaining entries in file order, calling one item builder per
 * entry type. The collected items go to handleDataList, and callbackData forwards finished items
 * to the stored callback. mJsonConfigList is shared by every step, and the removal helpers shrink
 * it in place.
 */
package com.tuya.smart.panel.base.data.source

import android.content.Context
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONReader
import com.tuya.smart.android.common.utils.L
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.panel.base.bean.IMenuBean
import com.tuya.smart.panel.base.bean.PanelMoreConfigBean
import com.tuya.smart.panel.base.constant.PanelMoreConfigTag
import com.tuya.smart.sdk.bean.GroupBean
import com.tuya.smart.uispec.list.bean.IUIItemBean

import java.io.InputStreamReader

open class PanelMoreCloudSource(ctx: Context) : BasePanelMoreSource(ctx) {
    private val JSON_FILE = "configList.json"
    private val JSON_LOCATION = "deviceDetail"
    private val TAG = "PanelMoreCloudSource"

    protected var callback: ITuyaResultCallback<List<IUIItemBean>>? = null
    /**
     * Must stay declared above the init block. Property initializers and init blocks run in source
     * order, so moving this below would leave it null while readJsonConfig runs, and its safe-call
     * add would drop every entry.
     */
    protected var mJsonConfigList: ArrayList<PanelMoreConfigBean>? = ArrayList()

    /**
     * Runs during construction, so if a subclass overrides readJsonConfig, the override executes
     * before that subclass's own fields are initialized.
     */
    init {
        readJsonConfig()
    }

    /**
     * Strips device-only entries before a group list is built. Without this they would reach the
     * group loop's else branch and show up as web links whenever they carry a url. The removal is
     * in place, so it persists for later calls on this instance.
     */
    private fun removeDevConfig() {
        mJsonConfigList!!.removeAll(
            mJsonConfigList!!
                .filter {
                    it.type == PanelMoreConfigTag.TAG_DEV_INFO
                            || it.type == PanelMoreConfigTag.TAG_OFFLINE_REMIND
                            || it.type == PanelMoreConfigTag.TAG_SYNC_CONTROL
                            || it.type == PanelMoreConfigTag.TAG_MULTI_CONTROL
                            || it.type == PanelMoreConfigTag.TAG_DEV_LINK
                            || it.type == PanelMoreConfigTag.TAG_OTA
                            || it.type == PanelMoreConfigTag.TAG_GROUP_CREATE
                            || it.type == PanelMoreConfigTag.TAG_NETWORK_CHECK
                }
        )
    }

    /**
     * Drops the group device-management entry before a device list is built, since the device loop
     * would otherwise send it to its url fallback.
     */
    private fun removeGroupConfig() {
        mJsonConfigList!!.removeAll(
            mJsonConfigList!!
                .filter {
                    it.type == PanelMoreConfigTag.TAG_MODIFY_GROUP_DEV
                }
        )
    }

    /**
     * Delivers finished items to the callback saved by getMenuList; if no callback was given, the
     * data goes nowhere.
     */
    override fun callbackData(data: List<IUIItemBean>) {
        callback?.onSuccess(data)
    }

    /**
     * Returns the list untouched when no device info is found for mDevId. Otherwise each config
     * entry adds its item along with the entry's order. For a shared device the header, scene and
     * network-info entries add nothing. Entry types without their own branch become web links only
     * when they carry a url and are skipped otherwise.
     */
    open fun getCloudDevList(menuBeanList: ArrayList<IMenuBean>): List<IMenuBean> {
        val devInfo = getDeviceInfo(mDevId) ?: return menuBeanList
        mJsonConfigList!!.forEach {
            when (it.type) {
                // The header builder is the only one here that takes no order value.
                PanelMoreConfigTag.TAG_HEADER -> {
                    if (!devInfo.isShare)
                        getBaseInfo(menuBeanList, devInfo.iconUrl, devInfo.name)
                }
                PanelMoreConfigTag.TAG_DEV_INFO -> {
                    getDevInfo(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_NETWORK_CHECK -> {
                    getNetworkCheck(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_SCENE_AUTO -> {
                    if (!devInfo.isShare)
                        getSceneSupport(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_THIRD_CONTROL -> {
                    getSupportThirdControlList(menuBeanList, mDevId, it.order)
                }
                PanelMoreConfigTag.TAG_SUB_DEVICE_MIGRATE -> {
                    isSupportMigration(menuBeanList, it.order)
                }
                PanelMoreConfigTag.TAG_DEVICE_NET_INFO -> {
                    if (!devInfo.isShare)
                        isSupportDeviceInfo(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_DEV_FROM -> {
                    getDevFrom(menuBeanList, mPanelName, devInfo.isShare, it.order)
                }
                PanelMoreConfigTag.TAG_OFFLINE_REMIND -> {
                    getOfflineSupport(menuBeanList, mDevId, it.order)
                }
                PanelMoreConfigTag.TAG_OTHER_SECTION -> {
                    getSectionOther(menuBeanList, it.order)
                }
                PanelMoreConfigTag.TAG_DEV_LINK -> {
                    getDevLink(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_SYNC_CONTROL -> {
                    getDevSync(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_SHARE -> {
                    getDevShare(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_MULTI_CONTROL -> {
                    getMultiControl(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_ADD_TO_DESKTOP -> {
                    addToDeskTop(menuBeanList, mDevId, it.order)
                }
                PanelMoreConfigTag.TAG_OTA -> {
                    getOTA(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_GROUP_CREATE -> {
                    getCreateGroup(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_FEEDBACK -> {
                    getFeedBack(menuBeanList, it.order)
                }
                PanelMoreConfigTag.TAG_EMPTY -> {
                    getEmptyArea(menuBeanList, it.height, it.order)
                }
                PanelMoreConfigTag.TAG_REMOVE -> {
                    getRemoveItem(menuBeanList, devInfo, it.order)
                }
                PanelMoreConfigTag.TAG_SHOW_CONTROL -> {
                    getControlShow(menuBeanList, devInfo, it.order)
                }
                else -> {
                    if (!TextUtils.isEmpty(it.url)) {
                        gotoWeb(menuBeanList, it)
                    }
                }
            }
        }
        return menuBeanList
    }

    /**
     * Same walk as the device list, but for a group: a null group only logs and returns the list
     * as given. Shared groups skip the header and scene entries. Feedback entries add nothing for
     * groups and never reach the url fallback.
     */
    open fun getCloudGroupList(menuBeanList: ArrayList<IMenuBean>, mGroupBean: GroupBean?): List<IMenuBean> {
        if (mGroupBean == null) {
            L.e(TAG, "getCloudGroupList mGroupBean is null")
            return menuBeanList
        }
        mJsonConfigList!!.forEach {
            when (it.type) {
                PanelMoreConfigTag.TAG_MODIFY_GROUP_DEV -> {
                    getGroupDeviceManage(menuBeanList, mGroupBean, it.order)
                }
                PanelMoreConfigTag.TAG_SCENE_AUTO -> {
                    if (!mGroupBean.isShare)
                        getGroupSceneAuto(menuBeanList, it.order)
                }
                PanelMoreConfigTag.TAG_OTHER_SECTION -> {
                    getSectionOther(menuBeanList, it.order)
                }
                PanelMoreConfigTag.TAG_FEEDBACK -> {
                }
                PanelMoreConfigTag.TAG_SHARE -> {
                    getGroupShare(menuBeanList, mGroupBean, it.order)
                }
                PanelMoreConfigTag.TAG_DEV_FROM -> {
                    getDevFrom(menuBeanList, mPanelName, mGroupBean.isShare, it.order)
                }
                PanelMoreConfigTag.TAG_HEADER -> {
                    if (!mGroupBean.isShare)
                        getBaseInfo(menuBeanList, mGroupBean.iconUrl, mGroupBean.name)
                }
                PanelMoreConfigTag.TAG_REMOVE -> {
                    getRemoveItem(menuBeanList, mGroupBean, it.order)
                }
                PanelMoreConfigTag.TAG_EMPTY -> {
                    getEmptyArea(menuBeanList, it.height, it.order)
                }
                else -> {
                    if (!TextUtils.isEmpty(it.url)) {
                        gotoWeb(menuBeanList, it)
                    }
                }
            }
        }
        return menuBeanList
    }

    /**
     * The callback is stored first so that callbackData can reach it once items are ready.
     */
    override fun getMenuList(callback: ITuyaResultCallback<List<IUIItemBean>>?) {
        this.callback = callback
        loadCloudConfig()
    }

    /**
     * Group info wins: an id that resolves to a group takes the group path even if device info
     * also exists. When neither resolves, only an error is logged, and an empty list still goes to
     * handleDataList.
     */
    protected fun loadCloudConfig() {
        val menuBeanList = ArrayList<IMenuBean>()
        val groupBean = getGroupInfo(mDevId)
        val devInfo = getDeviceInfo(mDevId)
        if (groupBean != null) {
            removeDevConfig()
            getCloudGroupList(menuBeanList, groupBean)
        } else {
            if (devInfo != null) {
                removeGroupConfig()
                // getCloudDevList looks up the device info again rather than reusing devInfo from
                // here.
                getCloudDevList(menuBeanList)
            } else {
                L.e(TAG, "devicebean is null")
            }
        }
        handleDataList(menuBeanList)
    }

    // Loads the asset config entries, numbering their order by position in the file.
    open fun readJsonConfig() {
        // A read or parse failure is logged and leaves the list as it was (empty after
        // construction), so both builder loops then add nothing.
        try {
            val stream = mContext.assets.open(JSON_FILE)
            val reader = JSONReader(InputStreamReader(stream, "utf-8"))
            val json = reader.use { JSON.parseObject(it.readString()) }
            val list = JSON.parseArray(json.getString(JSON_LOCATION), PanelMoreConfigBean::class.java)
            // Postfix increment hands out the current value and then bumps it, so each entry's
            // order equals its index: three entries get 0.0, 1.0 and 2.0.
            var order = 0.0f
            list.forEach {
                it.order = order++
                mJsonConfigList?.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            L.e(TAG, "parse json error")
        }
    }
}
