/*
 * Builds the ordered entries of the "more" menu for a device or group panel. Each get/add method
 * checks the admin flag, the share flag, attribute bits or server answers, then appends an
 * IMenuBean carrying a float order and a tag. handleDataList sorts a list by order, keeps it as
 * mMenuList and hands the converted UI items to the subclass's callbackData. Asynchronous checks
 * (third-party control, offline reminder, migration) append items later and publish again, while
 * the update and remove helpers edit mMenuList in place. isAdmin is read during construction, and
 * setBaseData must run before the methods that read mDevId or position.
 */
package com.tuya.smart.panel.base.data.source

import android.content.Context
import android.text.TextUtils

import com.tuya.smart.android.common.utils.L
import com.tuya.smart.android.common.utils.TuyaUtil
import com.tuya.smart.api.MicroContext
import com.tuya.smart.api.service.MicroServiceManager
import com.tuya.smart.commonbiz.api.AbsDeviceService
import com.tuya.smart.commonbiz.api.family.AbsFamilyService
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.panel.R
import com.tuya.smart.panel.base.bean.IMenuBean
import com.tuya.smart.panel.base.bean.PanelMoreConfigBean
import com.tuya.smart.panel.base.bean.RemoveEnum
import com.tuya.smart.panel.base.bean.ThirdControlBean
import com.tuya.smart.panel.base.constant.PanelMoreConfigTag
import com.tuya.smart.panel.base.interactor.OffLineInteractor
import com.tuya.smart.panel.base.model.PanelMoreApiModel
import com.tuya.smart.panel.base.utils.DataTransferUtil
import com.tuya.smart.sdk.TuyaSdk
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.sdk.bean.GroupBean
import com.tuya.smart.sdk.bean.ProductBean
import com.tuya.smart.tuyapackconfig.PackConfig
import com.tuya.smart.uispec.list.bean.IUIItemBean

/**
 * 面板更多排序从这里拿
 * 1.order值小的依次排在前面
 * 2.order要做某些逻辑时特殊对待先用数字-0.xx统一
 */
abstract class BasePanelMoreSource(ctx: Context) : IPanelMoreSource {
    /**
     * Log tag, used when a group lookup fails in getGroupInfo.
     */
    private var TAG = "BasePanelMoreSource"

    /**
     * getCreateGroup compares a Zigbee sub-device's gateway cadv against this value; it is open so
     * a subclass can raise or lower the threshold.
     */
    open val VERSION_1_0_2 = "1.0.2"

    /**
     * Empty until setBaseData runs; getControlShow returns early while it is empty, and the
     * offline-status and migration requests send it as the device id.
     */
    protected var mDevId = ""
    protected var position: String? = ""
    /**
     * Set once during construction from the current home. It stays false when there is no home
     * bean, which hides every admin-only item.
     */
    protected var isAdmin = false
    protected var mPanelName: String? = ""
    protected lateinit var mContext: Context
    protected var isThirdControlSupport = true
    /**
     * Holds the list most recently published by handleDataList, kept by reference. Until the first
     * publish it is empty, so the update and remove helpers that scan it do nothing.
     */
    protected var mMenuList = ArrayList<IMenuBean>()
    /**
     * Created in init. Calls on it use ?. and onDestroy forwards to it.
     */
    protected var mPanelMoreApiModel: PanelMoreApiModel? = null

    /**
     * mContext is assigned before getBaseInfo, because overrides may use it. getBaseInfo is open
     * and runs from the constructor, so an override executes before the subclass's own property
     * initializers.
     */
    init {
        mContext = ctx
        mPanelMoreApiModel = PanelMoreApiModel()
        getBaseInfo()
    }

    private fun isLowPowerDevice(data: DeviceBean): Boolean {
        // A missing product bean makes the result false rather than testing the attribute.
        val productBean: ProductBean? = data.productBean
        // 产品属性中的低功耗标志位
        return productBean != null && (data.productBean.attribute and 0x1000L) != 0L
    }

    /**
     * Without a family service the home id falls back to 0. When no home bean is found for that
     * id, isAdmin keeps its current value.
     */
    open fun getBaseInfo() {
        val familyService = MicroServiceManager.getInstance().findServiceByInterface<AbsFamilyService>(AbsFamilyService::class.java.name)
        val homeId = if (null != familyService) familyService.currentHomeId else 0L
        val homeBean = TuyaHomeSdk.getDataInstance().getHomeBean(homeId)
        if (null != homeBean) {
            isAdmin = homeBean.isAdmin
        }
    }

    /**
     * Appends three header rows in a fixed order: image, name, position. They use TYPE_ constants
     * and TAG_HEADER instead of a float order. The editable flag is "1" only for admins, and a
     * null position is shown as an empty string.
     */
    open fun getBaseInfo(menuBeanList: MutableList<IMenuBean>, mIconUrl: String?, mName: String?) {
        //头像
        val isAllowEdit = if (isAdmin) "1" else "0"
        menuBeanList.add(IMenuBean(mContext.getString(R.string.ty_activator_dev_img),
                mIconUrl, isAllowEdit,
                R.id.action_show_dev_img.toString(), PanelMoreConfigTag.TYPE_DEVICE_IMG,
                PanelMoreConfigTag.TAG_HEADER))
        //名称
        menuBeanList.add(IMenuBean(mContext.getString(R.string.ty_activator_dev_name),
                mName, isAllowEdit,
                R.id.action_rename.toString(), PanelMoreConfigTag.TYPE_DEVICE_RENAME,
                PanelMoreConfigTag.TAG_HEADER))
        //房间
        val menu = IMenuBean(mContext.getString(R.string.ty_activator_dev_position),
                position ?: "", isAllowEdit,
                R.id.action_dev_position.toString(), PanelMoreConfigTag.TYPE_DEVICE_POSITION,
                PanelMoreConfigTag.TAG_HEADER)
        menuBeanList.add(menu)
    }

    /**
     * 是否支持场景与自动化
     */
    open fun getSceneSupport(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        // The scene entry depends on a boolean resource. Devices that are BLE-mesh, 433, Zigbee or
        // infrared gateways return without an item, even when scenes are enabled.
        if (mContext.resources.getBoolean(R.bool.is_scene_support)) {
            if (mDeviceBean.isBleMeshWifi || mDeviceBean.is433Wifi || mDeviceBean.isZigBeeWifi || mDeviceBean.isInfraredWifi) {
                return
            }
            //场景&定时
            val value = R.id.action_smart_and_auto.toString()
            menuBeanList.add(IMenuBean(mContext.getString(R.string.ty_scene_and_automation), "1", value, order, PanelMoreConfigTag.TAG_SCENE_AUTO))
        }

    }

    /**
     * 是否是共享设备
     */
    open fun isSharedDevice(mDeviceBean: DeviceBean): Boolean {
        // Every device-level visibility check goes through this overload, so overriding it changes
        // which items all those methods add.
        return mDeviceBean.isShare
    }

    /**
     * Group counterpart used by getRemoveItem, getGroupShare and getGroupDeviceManage.
     */
    open fun isSharedDevice(mGroupBean: GroupBean): Boolean {
        return mGroupBean.isShare
    }


    /**
     * 是否支持添加到桌面
     */
    open fun addToDeskTop(menuBeanList: MutableList<IMenuBean>, devId: String, order: Float) {
    }

    /**
     * 是否支持设备移除
     */
    open fun getRemoveItem(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        // A shared device always gets the remove-share entry, whatever isAdmin is. An owned device
        // gets the unbind entry only for admins, and a non-admin gets nothing. Both entries use
        // the same action id and are told apart by the RemoveEnum value.
        if (isSharedDevice(mDeviceBean)) {
            menuBeanList.add(IMenuBean(mContext.getString(R.string.ty_share_delete), "1",
                    R.id.action_unconnect.toString(), order,
                    PanelMoreConfigTag.TAG_REMOVE, RemoveEnum.REMOVE_SHARE))
        } else {
            if (isAdmin) {
                menuBeanList.add(IMenuBean(mContext.getString(R.string.cancel_connect), "1",
                        R.id.action_unconnect.toString(), order, PanelMoreConfigTag.TAG_REMOVE, RemoveEnum.REMOVE_DEVICE))
            }
        }
    }

    /**
     * Same rule as the device overload, but the owned case dismisses the group.
     */
    open fun getRemoveItem(menuBeanList: ArrayList<IMenuBean>, mGroupBean: GroupBean, order: Float) {
        if (isSharedDevice(mGroupBean)) {
            menuBeanList.add(IMenuBean(mContext.getString(R.string.ty_share_delete), "1",
                    R.id.action_unconnect.toString(), order, PanelMoreConfigTag.TAG_REMOVE, RemoveEnum.REMOVE_SHARE))
        } else {
            if (isAdmin) {
                menuBeanList.add(IMenuBean(mContext.getString(R.string.group_dismiss), "1",
                        R.id.action_unconnect.toString(), order, PanelMoreConfigTag.TAG_REMOVE, RemoveEnum.REMOVE_GROUP))
            }
        }
    }
    /**
     * 更多其他
     */
    open fun getSectionOther(menuBeanList: MutableList<IMenuBean>, order: Float) {
        val value: String = mContext.getString(R.string.ty_device_detail_section_other)
        addSubHeadingItem(menuBeanList, value, order, PanelMoreConfigTag.TAG_OTHER_SECTION)
    }

    /**
     * A subheading has status "0", an empty action and the SUBHEADING type. Callers pass an order
     * slightly below the item it introduces, so it sorts directly above that item.
     */
    protected fun addSubHeadingItem(menuBeanList: MutableList<IMenuBean>, title: String, order: Float, tag: String?) {
        val iMenuBean = IMenuBean(title, "0", "", order, tag)
        iMenuBean.menuTypeEnum = IMenuBean.MenuTypeEnum.SUBHEADING
        menuBeanList.add(iMenuBean)
    }

    /**
     * 帮助与反馈
     */
    open fun getFeedBack(menuBeanList: MutableList<IMenuBean>, order: Float) {
        //帮助与反馈
        val feedback = R.id.action_feedback.toString()
        menuBeanList.add(IMenuBean(mContext.getString(R.string.help_and_feedback), "1",
                feedback, order, PanelMoreConfigTag.TAG_FEEDBACK))
    }

    /**
     * 获取设备共享后设备来源
     */
    open fun getDevFrom(menuBeanList: MutableList<IMenuBean>, devFrom: String?, isShare: Boolean, order: Float) {
        // Adds the source row only for shared devices; devFrom is shown as the row's value text.
        if (!isShare) {
            return
        }
        val value = R.id.action_dev_from.toString()
        val iMenuBean = IMenuBean(mContext.getString(R.string.ty_share_beshared),
                devFrom, "0", value, order, PanelMoreConfigTag.TAG_DEV_FROM)
        menuBeanList.add(iMenuBean)
    }

    /**
     * 暂时放置无逻辑空间
     */
    open fun getEmptyArea(menuBeanList: MutableList<IMenuBean>, value: Int?, order: Float) {
        // Spacer row with an empty title. value is passed through as the bean's last constructor
        // argument.
        val emptyMenu = IMenuBean("", "0", "", order, PanelMoreConfigTag.TAG_EMPTY, value)
        menuBeanList.add(emptyMenu)
    }

    /**
     * 共享列表
     */
    open fun getDevShare(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        // Sharing is offered only to admins, and only for devices the home owns rather than
        // received shares.
        if (!isAdmin) {
            return
        }
        if (isSharedDevice(mDeviceBean)) {
            return
        }
        //共享
        val value = R.id.action_share.toString()
        val iMenuBean = IMenuBean(mContext.getString(R.string.menu_title_share), "1",
                value, order, PanelMoreConfigTag.TAG_SHARE)
        menuBeanList.add(iMenuBean)
    }

    /**
     * 同步控制
     */
    open fun getDevSync(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean?, order: Float) {
        // A null device adds nothing. Otherwise the row appears only when the single 0x1000000000
        // bit of attribute is set.
        if (mDeviceBean != null && (mDeviceBean.attribute and 0x1000000000L) != 0L) {
            val iMenuBean = IMenuBean(mContext.getString(R.string.ty_sync_control_item), "1",
                    R.id.action_sync_control.toString(), order, PanelMoreConfigTag.TAG_SYNC_CONTROL)
            menuBeanList.add(iMenuBean)
        }
    }

    /**
     * 设备关联
     */
    open fun getDevLink(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        if (!isAdmin) {
            return
        }
        if (isSharedDevice(mDeviceBean)) {
            return
        }
        // After the admin and ownership checks, the row depends on the 0x20000000 bit of
        // attribute.
        if ((mDeviceBean.attribute and 0x20000000L) != 0L) {
            //关联
            val value = R.id.action_link.toString()
            val iMenuBean = IMenuBean(mContext.getString(R.string.menu_title_link), "1",
                    value, order, PanelMoreConfigTag.TAG_DEV_LINK)
            menuBeanList.add(iMenuBean)
        }
    }

    /**
     * ota升级
     */
    open fun getOTA(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        if (!isAdmin) {
            return
        }
        if (isSharedDevice(mDeviceBean)) {
            return
        }
        // Both a null list and an empty list of upgrade modes add nothing. The subtitle is the
        // fixed "no update" string set at build time, not a live check result.
        if (null == mDeviceBean.otaUpgradeModes) {
            return
        }
        //判断是否支持ota升级
        if (!mDeviceBean.otaUpgradeModes.isEmpty()) {
            val value = R.id.action_check_update.toString()
            val iMenuBean = IMenuBean(mContext.getString(R.string.check_firmware_update),
                    mContext.getString(R.string.firmware_no_update_title), "1",
                    value, order, PanelMoreConfigTag.TAG_OTA, false)
            menuBeanList.add(iMenuBean)
        }
    }

    /**
     * 网络检测
     */
    open fun getNetworkCheck(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        if (isSharedDevice(mDeviceBean)) {
            return
        }
        // This method tests baseAttribute, not attribute, and needs the 0x400 bit. It has no admin
        // check, only the ownership check.
        if ((mDeviceBean.baseAttribute and 0x400L) != 0L) {
            val iMenuBean = IMenuBean(mContext.getString(R.string.ty_device_network_status_init),
                    mContext.getString(R.string.ty_device_network_check_immediately), "1",
                    R.id.action_dev_network_check.toString(), order, PanelMoreConfigTag.TAG_NETWORK_CHECK)
            menuBeanList.add(iMenuBean)
        }
    }

    /**
     * 控制显示
     */
    open fun getControlShow(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        if (isSharedDevice(mDeviceBean)) {
            return
        }
        if (!mDeviceBean.isInfraredWifi) {
            //非红外不显示
            return
        }
        val familyService = MicroServiceManager.getInstance().findServiceByInterface<AbsFamilyService>(AbsFamilyService::class.java.name)
        val homeId = if (null != familyService) familyService.currentHomeId else 0L
        // Home id 0 means no family service was found. An empty mDevId means setBaseData has not
        // run yet. Either case adds nothing.
        if (homeId == 0L || TextUtils.isEmpty(mDevId)) {
            return
        }
        val absDeviceService = MicroContext.findServiceByInterface<AbsDeviceService>(AbsDeviceService::class.java.name)
                ?: return
        // The row's value shows open or close, read from the stored display setting for this home
        // and device.
        val status = if (absDeviceService.infraredSubDevShownManager.getInfraredSubDevDisplaySettings(homeId, mDevId)) mContext.getString(R.string.ty_device_detail_open) else mContext.getString(R.string.ty_device_detail_close)
        val title = mContext.getString(R.string.ty_device_detail_display_remote_control)
        val action = R.id.action_show_control.toString()
        val iMenuBean = IMenuBean(title, status, "1", action, order, PanelMoreConfigTag.TAG_SHOW_CONTROL, false)
        menuBeanList.add(iMenuBean)
    }

    /**
     * 创建分组
     */
    protected fun getCreateGroup(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        // Admin-only and owned-only. This method is protected and not open, so subclasses call it
        // but cannot replace it.
        if (!isAdmin) {
            return
        }
        if (!mDeviceBean.isSupportGroup) {
            return
        }
        if (isSharedDevice(mDeviceBean)) {
            return
        }
        //zigbee子设备需要网关cadv版本>=1.0.2
        if (!mDeviceBean.isZigBeeSubDev) {
            val value = R.id.action_add_group.toString()
            val iMenuBean = IMenuBean(mContext.getString(R.string.group_create), "1", value,
                    order, PanelMoreConfigTag.TAG_GROUP_CREATE)
            menuBeanList.add(iMenuBean)
        } else {
            // A Zigbee sub-device needs a mesh id and a cached gateway. When either is missing, no
            // group entry is added.
            if (mDeviceBean.meshId == null) {
                return
            }
            val gateway = TuyaHomeSdk.getDataInstance().getDeviceBean(mDeviceBean.meshId)
            if (null != gateway) {
                // compareVersion returns 0 or more when cadv is at least the threshold. For
                // example, cadv "1.0.1" gives a negative result and no item, while "1.0.2" gives 0
                // and adds the item.
                if (TuyaUtil.compareVersion(gateway.cadv, VERSION_1_0_2) >= 0) {
                    val value = R.id.action_add_group.toString()
                    val iMenuBean = IMenuBean(mContext.getString(R.string.group_create), "1", value, order, PanelMoreConfigTag.TAG_GROUP_CREATE)
                    menuBeanList.add(iMenuBean)
                }
            }
        }

    }

    /**
     * 设备信息
     */
    open fun getDevInfo(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        // Shared devices do not get the information row.
        if (isSharedDevice(mDeviceBean)) {
            return
        }
        //设备信息
        val value = R.id.action_dev_info.toString()
        val iMenuBean = IMenuBean(mContext.getString(R.string.ty_equipment_information), "1",
                value, order, PanelMoreConfigTag.TAG_DEV_INFO)
        menuBeanList.add(iMenuBean)
    }

    /**
     * 多控关联
     */
    open fun getMultiControl(menuBeanList: MutableList<IMenuBean>, mDeviceBean: DeviceBean, order: Float) {
        if (!isAdmin) {
            return
        }
        if (isSharedDevice(mDeviceBean)) {
            return
        }
        // Requires admin rights, ownership and the 0x100000000 bit of attribute.
        if ((mDeviceBean.attribute and 0x100000000L) != 0L) {
            //多控关联
            val value = R.id.action_mutil_switch_link.toString()
            val iMenuBean = IMenuBean(mContext.getString(R.string.ty_device_bind_multi_control_link),
                    "1", value, order, PanelMoreConfigTag.TAG_MULTI_CONTROL)
            menuBeanList.add(iMenuBean)
        }
    }

    /**
     * 分组面板更多项共享
     */
    open fun getGroupShare(menuBeanList: MutableList<IMenuBean>, groupBean: GroupBean, order: Float) {
        if (!isAdmin) {
            return
        }
        if (isSharedDevice(groupBean)) {
            return
        }
        // Only groups whose getType() returns 0 can be shared. The title comes from the
        // application context instead of mContext.
        if (groupBean.getType() == 0) {
            //共享
            val value = R.id.action_share.toString()
            val iMenuBean = IMenuBean(TuyaSdk.getApplication().getString(R.string.ty_panel_share_group), "1",
                    value, order, PanelMoreConfigTag.TAG_SHARE)
            menuBeanList.add(iMenuBean)
        }

    }

    /**
     * 分组面板更多项场景自动化
     */
    open fun getGroupSceneAuto(menuBeanList: MutableList<IMenuBean>, order: Float) {
        // Unlike getSceneSupport, no gateway exclusion applies; the resource flag alone decides.
        if (mContext.resources.getBoolean(R.bool.is_scene_support)) {
            //场景&定时
            val value = R.id.action_smart_and_auto.toString()
            val iMenuBean = IMenuBean(mContext.getString(R.string.ty_scene_and_automation), "1",
                    value, order, PanelMoreConfigTag.TAG_SCENE_AUTO)
            menuBeanList.add(iMenuBean)
        }
    }

    /**
     * 设备管理
     */
    open fun getGroupDeviceManage(menuBeanList: MutableList<IMenuBean>, groupBean: GroupBean, order: Float) {
        if (!isAdmin) {
            return
        }
        if (isSharedDevice(groupBean)) {
            return
        }
        // The row's value is the number of devices in the group. A null device list shows "0".
        var value = 0
        val deviceBeans = groupBean.getDeviceBeans()
        if (null != deviceBeans) {
            value = deviceBeans.size
        }
        val iMenuBean = IMenuBean(mContext.getString(R.string.group_edit_devices),
                value.toString(), "1",
                R.id.action_edit_group.toString(), order, PanelMoreConfigTag.TAG_MODIFY_GROUP_DEV)
        menuBeanList.add(iMenuBean)
    }

    /**
     * 网络设备详情
     */
    open fun isSupportDeviceInfo(menuBeanList: ArrayList<IMenuBean>, deviceBean: DeviceBean, order: Float) {
        if (!isAdmin) {
            return
        }
        // Requires admin rights, the 0x1000 bit of devAttribute and a PackConfig switch that
        // defaults to true when absent.
        if ((deviceBean.devAttribute and 0x1000L) == 0L) {
            return
        }
        if (PackConfig.getBoolean("open_device_network", true)) {
            val iMenuBean = IMenuBean(mContext.getString(R.string.ty_net_pool_set_device_net),
                    "1", R.id.action_device_net_info.toString(), order,
                    PanelMoreConfigTag.TAG_DEVICE_NET_INFO)
            menuBeanList.add(iMenuBean)
            // Publishing here sorts the list passed in and makes it mMenuList at once, before the
            // caller's own publish.
            handleDataList(menuBeanList)
        }
    }

    /**
     * 开关设备配置跳转H5
     */
    open fun gotoWeb(menuBeanList: MutableList<IMenuBean>, panelMoreConfigBean: PanelMoreConfigBean) {
        // Added unconditionally. Title, order and URL all come from the config bean, and the URL
        // becomes the item's payload.
        val iMenuBean = IMenuBean(panelMoreConfigBean.title, "1",
                R.id.action_goto_web.toString(), panelMoreConfigBean.order,
                PanelMoreConfigTag.TAG_H5, panelMoreConfigBean.url)
        menuBeanList.add(iMenuBean)
    }

    /**
     * Replaces the payload of every TAG_THIRD_CONTROL item in mMenuList, subheading included,
     * because addThirdControlData gives the heading that same tag. It does not publish, so the
     * caller must trigger callbackData.
     */
    protected fun addThirdControlData(result: List<ThirdControlBean>) {
        for (bean in mMenuList) {
            if (bean.tag == PanelMoreConfigTag.TAG_THIRD_CONTROL) {
                bean.data = result
            }
        }
    }

    /**
     * 获取第三方控制
     */
    open fun getSupportThirdControlList(menuBeanList: ArrayList<IMenuBean>, devId: String, order: Float) {
        // Runs asynchronously. Only a non-null, non-empty result adds rows and republishes; null,
        // empty or error leaves the list unchanged. The list passed in may already have been
        // published when the reply arrives.
        mPanelMoreApiModel?.updateThirdControl(devId, object : ITuyaResultCallback<List<ThirdControlBean>> {
            override fun onSuccess(result: List<ThirdControlBean>?) {
                if (result != null && result.isNotEmpty()) {
                    addThirdControlData(menuBeanList, result, order)
                    handleDataList(menuBeanList)
                }
            }
            override fun onError(errorCode: String?, errorMessage: String?) {
            }
        })
    }

    protected fun addThirdControlData(menuBeanList: MutableList<IMenuBean>, result: List<ThirdControlBean>, order: Float) {
        val sectionTitle: String = mContext.getString(R.string.ty_device_detail_section_control)
        // The heading goes 0.1 below the data row. For example, order 8.0 puts the heading at 7.9,
        // directly above the data row unless another item's order falls between them.
        addSubHeadingItem(menuBeanList, sectionTitle, order - 0.1f, PanelMoreConfigTag.TAG_THIRD_CONTROL)
        //目标menu拿到结果进行替换
        val dataMenu = IMenuBean("", "0", "", order, PanelMoreConfigTag.TAG_THIRD_CONTROL, result as Any?)
        menuBeanList.add(dataMenu)
    }

    /**
     * 设备离线提醒
     */
    open fun getOfflineSupport(menuBeanList: MutableList<IMenuBean>, devId: String, order: Float) {
        // The callback passes the same list and order on to updateOfflineItem.
        mPanelMoreApiModel?.getIsSupportOffLine(devId, object : OffLineInteractor.IsSupportOffLineCallback {
            override fun isSupportOffLine(isSupport: Boolean) {
                updateOfflineItem(menuBeanList, isSupport, order)
            }
        })
    }

    /**
     * Unsupported devices get nothing. Supported devices get a heading at order - 0.1 and a switch
     * row with data true.
     */
    protected fun updateOfflineItem(menuBeanList: MutableList<IMenuBean>, isSupport: Boolean, order: Float) {
        if (!isSupport) {
            return
        }
        val sectionTitle: String = mContext.getString(R.string.ty_activator_dev_off_line_warn)
        addSubHeadingItem(menuBeanList, sectionTitle, order - 0.1f, PanelMoreConfigTag.TAG_OFFLINE_REMIND)
        val menuBean = IMenuBean(mContext.getString(R.string.ty_activator_off_line_warn), "1",
                "", order, PanelMoreConfigTag.TAG_OFFLINE_REMIND, true)
        menuBeanList.add(menuBean)
        // The status request republishes mMenuList, not menuBeanList. These rows reach
        // callbackData only if menuBeanList is that same list object or is published by some other
        // call.
        getOfflineItemStatus()
    }

    /**
     * Scans the published list in place. When supported, each matching row gets data true, and
     * each row whose order is not the section constant starts its own status request. When
     * unsupported, each matching row is removed and the list is republished after every removal,
     * without sorting again.
     */
    protected fun updateOfflineItem(isSupport: Boolean) {
        val iterator = mMenuList.iterator()
        while (iterator.hasNext()) {
            val bean = iterator.next()
            if (bean.tag == PanelMoreConfigTag.TAG_OFFLINE_REMIND) {
                if (isSupport) {
                    bean.data = true
                    if (bean.order != PanelMoreConfigTag.TYPE_DEVICE_OFFLINE_REMIND_SECTION) {
                        getOfflineItemStatus()
                    }
                } else {
                    iterator.remove()
                    callbackData(DataTransferUtil.menu2IUIItemBean(mMenuList))
                }
            }
        }
    }

    /**
     * Drops both the third-party control rows and their section rows from mMenuList. The caller
     * must publish afterwards.
     */
    protected fun removeThirdControlData() {
        val iterator = mMenuList.iterator()
        while (iterator.hasNext()) {
            val bean = iterator.next()
            if (bean.tag == PanelMoreConfigTag.TAG_THIRD_CONTROL || bean.tag == PanelMoreConfigTag.TAG_THIRD_CONTROL_SECTION) {
                iterator.remove()
            }
        }
    }

    /**
     * 更新离线提醒状态
     */
    open fun getOfflineItemStatus() {
        // An offline result sets switchMode to 1 and an online result sets it to 0, on every
        // offline-remind row including its heading. The whole mMenuList is then sorted and
        // republished.
        mPanelMoreApiModel?.getOffLineStatus(mDevId, object : OffLineInteractor.OffLineStatusCallback {
            override fun offLineStatus(isOffLine: Boolean) {
                for (bean in mMenuList) {
                    if (bean.tag == PanelMoreConfigTag.TAG_OFFLINE_REMIND) {
                        if (isOffLine) {
                            bean.switchMode = 1
                        } else {
                            bean.switchMode = 0
                        }
                    }
                }
                handleDataList(mMenuList)

            }
        })
    }

    /**
     * 子设备迁移
     */
    open fun isSupportMigration(menuBeanList: ArrayList<IMenuBean>, order: Float) {
        // Adds the migration row only when the server answers true. A false answer or an error
        // leaves the list unchanged.
        mPanelMoreApiModel?.checkSupportMigration(mDevId, object : ITuyaResultCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                if (!result) {
                    return
                }
                val menuBean = IMenuBean(mContext.getString(R.string.ty_migration_toolbar_title),
                        "1", R.id.action_migration.toString(), order, PanelMoreConfigTag.TAG_SUB_DEVICE_MIGRATE)
                menuBeanList.add(menuBean)
                handleDataList(menuBeanList)
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
            }
        })
    }

    open
    fun sortMenu(mMenuBeanList: ArrayList<IMenuBean>) {
        // Lists of zero or one item are left alone. sortBy is stable, so items with equal order
        // keep their insertion order, as the header rows do.
        if (mMenuBeanList.size > 1) {
            mMenuBeanList.sortBy { it.order }
        }
    }

    /**
     * Receives the converted UI items. It is called from handleDataList and from the removal path
     * in updateOfflineItem, so it may run inside asynchronous callbacks.
     */
    protected abstract fun callbackData(data: List<IUIItemBean>)

    /**
     * Returns the device cached by the home SDK, or null when the id is unknown.
     */
    open fun getDeviceInfo(devId: String): DeviceBean? {
        return TuyaHomeSdk.getDataInstance().getDeviceBean(devId)
    }

    /**
     * Group ids are numeric. A non-numeric device id makes toLong throw, and this method returns
     * null after logging. For example, "12345" is looked up as a group, while "abc" returns null.
     */
    open fun getGroupInfo(devId: String): GroupBean? {
        return try {
            TuyaHomeSdk.getDataInstance().getGroupBean(devId.toLong())
        } catch (e: Exception) {
            L.d(TAG, "not a group")
            null
        } catch (e: Throwable) {
            null
        }

    }

    open fun getIsAdmin(): Boolean {
        return isAdmin
    }

    /**
     * Call this before the methods that read mDevId, position or mPanelName.
     */
    override fun setBaseData(devId: String, panelName: String?, panelPosition: String?) {
        position = panelPosition
        mPanelName = panelName
        mDevId = devId
    }

    open fun onDestroy() {
        // Forwards teardown to the API model. Callbacks from requests started earlier are not
        // handled here.
        mPanelMoreApiModel?.onDestroy()
    }

    /**
     * The list is sorted in place and stored by reference, not copied. Later additions made by
     * asynchronous callbacks to this same list are therefore visible through mMenuList.
     */
    open fun handleDataList(menuBeanList: ArrayList<IMenuBean>) {
        sortMenu(menuBeanList)
        mMenuList = menuBeanList
        callbackData(DataTransferUtil.menu2IUIItemBean(menuBeanList))
    }

}
