/*
 * Coordinates a device search and configuration screen by handing each job to five sub-presenters
 * that receive this object as their host and share its device map and result lists. startSearch
 * stops any previous run and then starts every scan and configuration on a single background
 * thread. It also arms two handler timers, one for a Wi-Fi tip and one for a scan timeout. Found
 * devices get random non-overlapping screen slots, which are computed on that same thread and
 * shown on the UI thread. finishSearch routes one device to the flow for its type, or several
 * devices to a list page, and then stops all scanning.
 */
package com.tuya.smart.deviceconfig.searchv2

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.Message

import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.android.common.utils.L
import com.tuya.smart.android.mvp.presenter.BasePresenter
import com.tuya.smart.deviceconfig.base.activity.ConfigAllDMSActivity
import com.tuya.smart.deviceconfig.base.bean.DeviceScanConfigBean
import com.tuya.smart.deviceconfig.base.extension.dp2px
import com.tuya.smart.deviceconfig.base.extension.getScreenWidth
import com.tuya.smart.deviceconfig.searchv2.presenter.ConfigPresenter
import com.tuya.smart.deviceconfig.searchv2.presenter.DeviceOperatePresenter
import com.tuya.smart.deviceconfig.searchv2.presenter.PermissionPresenter
import com.tuya.smart.deviceconfig.searchv2.presenter.RoutePresenter
import com.tuya.smart.deviceconfig.searchv2.presenter.ScanPresenter
import com.tuya.smart.deviceconfig.searchv2.util.runOnUiThread
import com.tuya.smart.deviceconfig.utils.wifiutil.Wifi
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuyasmart.stencil.utils.PreferencesGlobalUtil

import java.util.Random
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

/**
 * Handler messages are fanned out to the sub-presenters, and activity and permission results are
 * forwarded the same way; almost every other override is a single delegation.
 */
class SearchConfigPresenter(val mContext: Context, val mView: Contract.View) : BasePresenter(), Contract.HostPresenter {


    /**
     * Built with this presenter's handler.
     */
    override val mModel: SearchConfigModel = SearchConfigModel(mContext, mHandler)

    /**
     * Discovered devices, read by finishSearch and both timers; nothing in this class adds to it.
     */
    override val mDevMap = HashMap<String, DeviceScanConfigBean>()
    /**
     * Success and error results; addAndOpenCompletePage leaves at most one entry in one of these
     * lists.
     */
    override val mConfigSuccessDevices = ArrayList<DeviceBean>()
    override val mConfigErrorDevices = ArrayList<TyDeviceActiveLimitBean>()
    override val mBindSubDevices = ArrayList<String>()

    /**
     * Each sub-presenter receives this host, so it can reach the shared collections and call back
     * into routing, scanning and configuration.
     */
    private val mPermissionPresenter = PermissionPresenter(mContext, mView, this)
    private val mRouterPresenter = RoutePresenter(mContext, mView, this)
    private val mScanPresenter = ScanPresenter(mContext, mView, this)
    private val mConfigPresenter = ConfigPresenter(mContext, mView, this)
    private val mDeviceOperatePresenter = DeviceOperatePresenter(mContext, mView, this)


    // 已显示设备所占的区域
    internal val mDevRectangles = ArrayList<Rect?>()
    /**
     * Serializes search start-up and rect placement, so mDevRectangles is changed from this thread
     * alone within this class.
     */
    private val mSingleExecutor = Executors.newSingleThreadExecutor()


    /**
     * A device bean takes precedence over an error bean, and the chosen list is cleared first so
     * that it holds only this result. If both beans are null, neither list is touched but the
     * complete page still opens.
     */
    private fun addAndOpenCompletePage(bean: DeviceScanConfigBean) {
        if (bean.deviceBean != null) {
            mConfigSuccessDevices.clear()
            mConfigSuccessDevices.add(bean.deviceBean)
        } else if (bean.errorRespBean != null) {
            mConfigErrorDevices.clear()
            mConfigErrorDevices.add(bean.errorRespBean)
        }
        mRouterPresenter.openCompletePage(8)
    }

    /**
     * Returns null once MAX_DEVICE slots are recorded, whether or not they hold a rect. For
     * example, take a 1080 px screen where dp2px turns 60 into 180 and 194 into 582. Then left is
     * drawn from [0, 900), top from [0, 582), and the rect is 180 px wide.
     */
    internal fun buildRect(): Rect? {
        if (mDevRectangles.size >= MAX_DEVICE) {
            return null
        }
        val rightEdge = getScreenWidth(mContext) - dp2px(DEVICE_DISPLAY_WIDTH.toFloat(), mContext)
        val bottomEdge = dp2px(DEVICE_DISPLAY_RANGE - DEVICE_DISPLAY_HEIGHT, mContext)
        val left = Random().nextInt(rightEdge)
        val top = Random().nextInt(bottomEdge)
        return Rect(
                left, top, left + dp2px(DEVICE_DISPLAY_WIDTH.toFloat(), mContext),
                top + dp2px(DEVICE_DISPLAY_HEIGHT.toFloat(), mContext)
        )
    }

    /**
     * Null slots are skipped, so a device left unplaced blocks no area.
     */
    internal fun intersect(rec: Rect) = mDevRectangles.any { it != null && rec.intersect(it) }

    /**
     * Acts only if nothing was found and the host is ConfigAllDMSActivity. The dialog additionally
     * needs the search fragment to be current, but scans and configs stop either way.
     */
    private fun onShowTimeoutWindow() {
        if (mDevMap.isEmpty() && mContext is ConfigAllDMSActivity) {
            if (mContext.currentFragment is SearchConfigFragment) {
                mView.showScanTimeoutDialog()
            }
            stopAllScan()
            stopAllConfig()
        }
    }

    /**
     * The tip appears only when no device has been found and either no SSID is known or no
     * password is saved under the SSID-suffixed key.
     */
    private fun onShowWifiConfigTip() {
        val ssid = Wifi.getCurrentSsid()
        val pwd = PreferencesGlobalUtil.getString("TY_WIFI_PASSWD$ssid")
        if (!mDevMap.isEmpty()) return
        if (ssid != "" && pwd.isNotEmpty()) return
        mView.showConfigWifiTip()
    }

    override fun bindNewDevice(configBean: DeviceScanConfigBean?) {
        mDeviceOperatePresenter.bindNewDevice(configBean)
    }

    override fun buildAndShowRect(configBean: DeviceScanConfigBean) {
        // Runs on mSingleExecutor, so it cannot interleave with another placement or with
        // startSearch's set-up.
        mSingleExecutor.execute {
            // 重新生成，直到不与已有设备重叠或已达上限
            var rect = buildRect()
            // Retries random placement until the rect overlaps no shown device, buildRect
            // returns null because the limit is reached, or MAX_RECT_TRIES draws all overlapped.
            var tries = 1
            // tries starts at 1 and rises once per redraw. After the 100th draw also overlaps, the
            // check 100 < 100 fails and rect becomes null, so at most MAX_RECT_TRIES draws are
            // made.
            while (rect != null && intersect(rect)) {
                rect = if (tries++ < MAX_RECT_TRIES) buildRect() else null
            }
            val finalRect = rect
            if (finalRect != null) {
                runOnUiThread(ShowRectTask(this, configBean,
                        Ref.ObjectRef<Rect?>().apply {
                            element = finalRect
                        }))
            }
            // The slot is recorded even when null, so an unplaced device still counts toward
            // MAX_DEVICE in buildRect.
            mDevRectangles.add(finalRect)
        }


    }

    override fun chooseGateway() {
        mConfigPresenter.chooseGateway()
    }

    override fun finishSearch() {
        // More than one device opens the list page, and exactly one is routed by deviceType; with
        // none, nothing is routed. Types not listed are ignored, but the cleanup below still runs.
        when {
            mDevMap.size > 1 -> {
                openFindDevicePage()
            }
            mDevMap.values.firstOrNull() != null -> {
                val bean = mDevMap.values.first()
                when (bean.deviceType) {
                    1 -> bindNewDevice(bean)
                    2 -> startBleConfig(bean)
                    3 -> startGatewayConfig(bean)
                    4 -> startMeshGatewayConfig(bean)
                    5 -> {
                        // For both mesh types, configStatus 0x1001 starts configuration; any other
                        // status shows the result page instead.
                        if (bean.configStatus == 0x1001) {
                            startSubMeshConfig(bean, BLUE_MESH)
                        } else {
                            openSubMeshResultPage(bean, BLUE_MESH)
                        }
                    }
                    6 -> startBleWifiConfig(bean)
                    7 -> {
                        if (bean.configStatus == 0x1001) {
                            startSubMeshConfig(bean, SINGLE_MESH)
                        } else {
                            openSubMeshResultPage(bean, SINGLE_MESH)
                        }
                    }
                    8 -> {
                        addAndOpenCompletePage(bean)
                    }
                    9 -> startLightningConfig(bean)
                }
            }
        }
        // Runs in every branch, after routing.
        stopAllScan()
        stopAllConfig()
        mDeviceOperatePresenter.resetDeviceToggle()
    }

    /**
     * Every message goes to four sub-presenters in a fixed order, scan, router, config, then
     * device operate. The permission presenter gets none, and the message is always reported as
     * handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        mScanPresenter.handleMessage(msg)
        mRouterPresenter.handleMessage(msg)
        mConfigPresenter.handleMessage(msg)
        mDeviceOperatePresenter.handleMessage(msg)
        return true
    }

    override fun isBluetoothAvailable() = mPermissionPresenter.isBluetoothAvailable()

    override fun isLocationAvailable() = mPermissionPresenter.isLocationAvailable()

    override fun isWifiConnected() = mPermissionPresenter.isWifiConnected()

    /**
     * The config presenter sees each result before the router.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mConfigPresenter.onActivityResult(requestCode, resultCode, data)
        mRouterPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        mPermissionPresenter.onDestroy()
        mScanPresenter.onDestroy()
        mRouterPresenter.onDestroy()
        mModel.onDestroy()
        mDeviceOperatePresenter.onDestroy()
        // Drops pending timer callbacks from startSearch, so the tip and timeout cannot fire after
        // destroy.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        mPermissionPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun openAppSettingPage() {
        mRouterPresenter.openAppSettingPage()
    }

    override fun openCompletePage(type: Int) {
        mRouterPresenter.openCompletePage(type)
    }

    override fun openFindDevicePage() {
        mRouterPresenter.openFindDevicePage()
    }

    override fun openGatewayChoosePage(id: String) {
        mRouterPresenter.openGatewayChoosePage(id)
    }

    override fun openHelpWebPage(key: String) {
        mRouterPresenter.openHelpWebPage(key)
    }

    override fun openLocationSettingPage() {
        mRouterPresenter.openLocationSettingPage()
    }

    override fun openSubMeshResultPage(configBean: DeviceScanConfigBean, meshType: String) {
        mRouterPresenter.openSubMeshResultPage(configBean, meshType)
    }

    override fun openWebPage(type: Int) {
        mRouterPresenter.openWebPage(type)
    }

    override fun openWifiChoosePage() {
        mRouterPresenter.openWifiChoosePage()
    }

    override fun openWifiSettingPage() {
        mRouterPresenter.openWifiSettingPage()
    }

    override fun removeSubDevices() {
        mDeviceOperatePresenter.removeSubDevices()
    }

    override fun requestBluetoothPermission() {
        mPermissionPresenter.requestBluetoothPermission()
    }

    override fun requestLocationPermission() {
        mPermissionPresenter.requestLocationPermission()
    }

    override fun resetDevice() {
        mDeviceOperatePresenter.resetDevice()
    }

    override fun resetDeviceToggle() {
        // Uses the inherited implementation, whereas finishSearch calls mDeviceOperatePresenter's
        // version directly.
        super.resetDeviceToggle()
    }

    override fun resetSmartButtonsAndSearchButton() {
        mPermissionPresenter.resetSmartButtonsAndSearchButton()
    }

    override fun startBleConfig(bean: DeviceScanConfigBean) {
        mConfigPresenter.startBleConfig(bean)
    }

    override fun startBleWifiConfig(bean: DeviceScanConfigBean) {
        mConfigPresenter.startBleWifiConfig(bean)
    }

    override fun startEZConfig() {
        mConfigPresenter.startEZConfig()
    }

    override fun startFreePwdConfig() {
        mConfigPresenter.startFreePwdConfig()
    }

    override fun startGatewayConfig(bean: DeviceScanConfigBean) {
        mConfigPresenter.startGatewayConfig(bean)
    }

    override fun startGatewayRouterConfig() {
        mConfigPresenter.startGatewayRouterConfig()
    }

    override fun startGatewaySubDeviceConfig() {
        mConfigPresenter.startGatewaySubDeviceConfig()
    }

    override fun startLightningConfig(bean: DeviceScanConfigBean) {
        mConfigPresenter.startLightningConfig(bean)
    }

    override fun startMeshGatewayConfig(bean: DeviceScanConfigBean) {
        mConfigPresenter.startMeshGatewayConfig(bean)
    }

    override fun startScanBlueTooth() {
        mScanPresenter.startScanBlueTooth()
    }

    override fun startScanGWDevice() {
        mScanPresenter.startScanGWDevice()
    }

    override fun startScanLightningDevice() {
        mScanPresenter.startScanLightningDevice()
    }

    override fun startSearch() {
        // Start-up happens off the calling thread and queues behind any pending rect placement.
        mSingleExecutor.execute {
            // The executor reuses one thread, so a Looper is prepared only on the first run. Later
            // runs find it already present, and Looper.prepare would throw if called twice.
            if (Looper.myLooper() == null) {
                Looper.prepare()
            }
            // Stops the previous run's scans and configs before new ones begin, so a restart does
            // not leave duplicates running.
            stopSearch()
            l("startSeatch")
            mModel.resetWifiToken()
            startScanBlueTooth()
            startScanGWDevice()
            startScanLightningDevice()
            startWifiConfig()
            startGatewaySubDeviceConfig()
        }
        // Clears every pending message and callback on the handler, not just old timers, before
        // arming new ones. Both delays count from this call, not from when the background scans
        // actually start.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.postDelayed({
            onShowWifiConfigTip()
        }, WIFI_TIME_OUT)
        mHandler.postDelayed({
            onShowTimeoutWindow()
        }, SCAN_TIME_OUT)
    }

    override fun startSubMeshConfig(bean: DeviceScanConfigBean, type: String) {
        mConfigPresenter.startSubMeshConfig(bean, type)
    }

    override fun startWifiConfig() {
        mConfigPresenter.startWifiConfig()
    }

    override fun stopAllConfig() {
        mConfigPresenter.stopAllConfig()
    }

    override fun stopAllScan() {
        mScanPresenter.stopAllScan()
    }

    override fun stopScanBlueTooth() {
        mScanPresenter.stopScanBlueTooth()
    }

    override fun stopSearch() {
        l("stopSearch")
        stopAllScan()
        stopAllConfig()
    }

    companion object {

        /**
         * Debug logging under a fixed tag.
         */
        fun l(msg: String) {
            L.d("SearchConfigPresenterHFW", msg)
        }

        /**
         * Delay in ms before onShowWifiConfigTip, 10 s.
         */
        const val WIFI_TIME_OUT = 10 * 1000L
        /**
         * Delay in ms before onShowTimeoutWindow, 90 s.
         */
        const val SCAN_TIME_OUT = 90 * 1000L
        /**
         * Limit on recorded slots, placed or not.
         */
        const val MAX_DEVICE = 11
        /**
         * Random draws for one device before it is left unplaced, when no free spot remains.
         */
        const val MAX_RECT_TRIES = 100
        /**
         * Values in dp, converted through dp2px in buildRect. The vertical band available for
         * top-left corners is 280 − 86 = 194 dp.
         */
        const val DEVICE_DISPLAY_RANGE = 280
        const val DEVICE_DISPLAY_WIDTH = 60
        const val DEVICE_DISPLAY_HEIGHT = 86


        const val CONFIG_TYPE = "config_type"
        const val CONFIG_DATA = "config_data"
        const val SUCCESS_DATA = "success_data"

        // 开启设置详情
        const val REQUEST_OPEN_APP_DETAIL = 0x1003

        // 开启蓝牙
        const val REQUEST_OPEN_BLUETOOTH = 0x1001

        // 开启GPS
        const val REQUEST_OPEN_GPS = 0x1002

        // 打开选择wifi界面
        const val REQUEST_OPEN_WIFI_CHOOSE = 0x1004

        // 开启蓝牙单配
        const val REQUEST_OPEN_CONFIG_BLE = 0x1005

        // 开启网关配网
        const val REQUEST_OPEN_CONFIG_GATEWAY = 0x1006

        // 开启Mesh网关配网
        const val REQUEST_OPEN_CONFIG_MESH_GATEWAY = 0x1007

        // 启动的Mesh子设备配网
        const val REQUEST_OPEN_CONFIG_SUB_MESH = 0x1008

        // 打开完成界面
        const val REQUEST_OPEN_COMPLETE_PAGE = 0x1009

        const val REQUEST_OPEN_GATEWAY_CHOOSE = 0x100A

        // 需要权限
        const val REQUEST_PERMISSION_LOCATION = 0x1011


        const val ROUTER_MESH_GATEWAY = "meshGwDialogConfig"
        const val ROUTER_SUB_MESH = "meshDialogConfig"

        const val NETWORK = "network"
        const val WEB_PAGE = "tuyaweb"
        const val FAQ = "faq"
        const val KEY_DEVICE_NAME = "key_deviceName"
        const val KEY_DEVICE_ID = "key_deviceId"
        /**
         * UUID and KEY_UUID hold the same string, so either names the same extra.
         */
        const val UUID = "key_uuid"
        const val KEY_UUID = "key_uuid"
        const val KEY_ERROR_CODE = "key_error_code"
        const val KEY_ERROR_MSG = "key_error_msg"
        const val KEY_ERROR_NAME = "key_error_name"
        const val KEY_ERROR_DEVID = "key_error_devId"
        const val KEY_ERROR_ICONURL = "key_error_iconUrl"
        const val KEY_MSG = "key_msg"

        const val DEVICE_ALREADY_BIND = "DEVICE_ALREADY_BIND"
        const val GUEST_NOT_SUPPORT_STRONG_BIND = "GUEST_NOT_SUPPORT_STRONG_BIND"

        const val BLUE_MESH = "bluemesh"
        const val SINGLE_MESH = "sigmesh"

        const val URI = "Uri"
        const val NULL = "NULL"

        const val MESH_DATA = "data"
        const val MESH_CONFIG_ID = "config_id"
        const val MESH_DEVICE_TYPE = "mesh_type"
        /**
         * Equal to MESH_CONFIG_ID.
         */
        const val CONFIG_ID = "config_id"
        const val DEVICE_ID = "devId"
        const val MESH_OPERATE_TYPE = "type"
        /**
         * Values expected under MESH_OPERATE_TYPE.
         */
        const val MESH_OPERATE_TYPE_CONFIG = 0
        const val MESH_OPERATE_TYPE_SEE_RESULT = 1
        const val MESH_FOUR = "mesh4"

    }
}
