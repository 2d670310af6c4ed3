/*
 * Turns scan results from the shared model into device entries for the search screen, and starts
 * or stops the scans that produce them. Each result arrives as a Message in handleMessage, which
 * sends it to the local-gateway, lightning or Bluetooth handler by its what code. Each handler
 * builds a DeviceScanConfigBean, stores it in the host's mDevMap keyed by device id, and asks the
 * host to draw it. Ids already in the map are skipped. Mesh "together" results can instead be
 * added to an existing entry's data list, and the view then shows that entry's name with a count.
 */
package com.tuya.smart.deviceconfig.searchv2.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Message
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.tuya.smart.activator.bluescan.api.bean.TyDiscoverDeviceData
import com.tuya.smart.activator.core.api.TyDeviceActivator
import com.tuya.smart.activator.core.api.bean.SearchDeviceInfoBean
import com.tuya.smart.android.ble.api.BleConfigType
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean
import com.tuya.smart.android.mvp.bean.Result
import com.tuya.smart.deviceconfig.R
import com.tuya.smart.deviceconfig.base.bean.DeviceScanConfigBean
import com.tuya.smart.deviceconfig.base.extension.res2String
import com.tuya.smart.deviceconfig.constant.ConfigConstant
import com.tuya.smart.deviceconfig.searchv2.Contract
import com.tuya.smart.deviceconfig.searchv2.SearchConfigModel
import com.tuya.smart.deviceconfig.utils.NetUtil
import com.tuya.smart.utils.StringUtils

import java.util.ArrayList
import java.util.HashMap

class ScanPresenter(
    mContext: Context,
    mView: Contract.View,
    mHost: Contract.HostPresenter
) : Contract.SubPresenter(mContext, mView, mHost), Contract.ScanPresenter {


    /**
     * Both are taken from the host, so entries written to mDevMap here are the same map the host
     * reads.
     */
    private val mModel = mHost.mModel
    private val mDevMap = mHost.mDevMap
    /**
     * Holds the id and name of each "together" mesh entry created here. A key's presence is what
     * lets later results be added to that entry.
     */
    private val mProductNameMap = HashMap<String, String>()

    /**
     * Walks mDevMap on every read and returns the first entry with configStatus 4097 and
     * deviceType 5, or null if none matches or the map is empty.
     */
    private val meshSubScanBeginConfigBean: DeviceScanConfigBean?
        get() {
            if (!mDevMap.isEmpty()) {
                val iterator = mDevMap.values.iterator()
                while (iterator.hasNext()) {
                    val bean = iterator.next()
                    if (bean.configStatus == 4097 && bean.deviceType == 5) {
                        return bean
                    }
                }
            }

            return null
        }

    /**
     * Same search as above, but matches deviceType 7, the type given to entries whose together
     * config type is not an exact match.
     */
    private val sigMeshSubScanBeginConfigBean: DeviceScanConfigBean?
        get() {
            if (!mDevMap.isEmpty()) {
                val iterator = mDevMap.values.iterator()
                while (iterator.hasNext()) {
                    val bean = iterator.next()
                    if (bean.configStatus == 4097 && bean.deviceType == 7) {
                        return bean
                    }
                }
            }

            return null
        }


    /**
     * Parses each non-empty JSON string in bean.data as a SearchDeviceBean and compares its
     * macAdress with the discovered id. Any parse exception ends the search and returns false.
     */
    private fun isAlreadyAdd(bean: DeviceScanConfigBean, deviceBean: TyDiscoverDeviceData): Boolean {
        try {
            for (s in bean.data) {
                if (!TextUtils.isEmpty(s)) {
                    val searchDeviceBean = JSON.parseObject(s, SearchDeviceBean::class.java)
                    if (TextUtils.equals(searchDeviceBean.macAdress, deviceBean.id)) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {

        }
        return false
    }

    /**
     * toUpperCase() uses the default locale, which is the lint warning suppressed here.
     */
    @SuppressLint("DefaultLocale")
    private fun onScanBluetoothDeviceInfoSuccess(scanDeviceBean: TyDiscoverDeviceData) {
        // A device already in the shared map, from any scan source, is ignored.
        if (mDevMap[scanDeviceBean.id] != null) {
            return
        }
        val bean = DeviceScanConfigBean()
        bean.deviceConfigId = scanDeviceBean.id
        bean.deviceConfigIcon = scanDeviceBean.deviceIcon
        bean.deviceConfigName = scanDeviceBean.deviceName
        // An empty name, or the text "null" in any letter case, is replaced by the localized
        // new-device string.
        if (!TextUtils.isEmpty(bean.deviceConfigName)) {
            if (TextUtils.equals(
                    "NULL",
                    bean.deviceConfigName.toUpperCase()
                )
            ) {
                bean.deviceConfigName = res2String(
                    R.string.config_new_device,
                    mContext
                )
            }
        } else {
            bean.deviceConfigName = res2String(
                R.string.config_new_device,
                mContext
            )
        }

        // Single-BLE results get deviceType 2 when their config type is single and 6 otherwise.
        if (scanDeviceBean.providerName == BleConfigType.PROVIDER_SINGLE_BLE.type) {
            if (mDevMap[bean.deviceConfigId] == null) {
                if (TextUtils.equals(
                        scanDeviceBean.configType,
                        BleConfigType.CONFIG_TYPE_SINGLE.type
                    )
                ) {
                    bean.deviceType = 2
                } else {
                    bean.deviceType = 6
                }
                mDevMap.put(bean.deviceConfigId, bean)
                mHost.buildAndShowRect(bean)
            }
        } else if (scanDeviceBean.providerName == BleConfigType.PROVIDER_MESH.type) {
            // A mesh device configured alone stores its payload as a one-element list, or an empty
            // list when data is null.
            if (scanDeviceBean.configType == BleConfigType.CONFIG_TYPE_SINGLE.type) {
                val list = ArrayList<String>()
                val data = scanDeviceBean.data
                if (data != null) {
                    list.add(data)
                }
                bean.deviceType = 4
                bean.data = list
                mDevMap.put(bean.deviceConfigId, bean)
                mHost.buildAndShowRect(bean)
            } else if (null != scanDeviceBean.configType && scanDeviceBean.configType.startsWith(
                    BleConfigType.CONFIG_TYPE_TOGETHER.type
                )
            ) {

                // Together-type results without a productId are dropped before any grouping or map
                // insert.
                if (TextUtils.isEmpty(scanDeviceBean.productId)) {
                    return
                }
                // group mesh devices of the same kind under the entry being configured
                val beginBean = if (scanDeviceBean.configType == BleConfigType.CONFIG_TYPE_TOGETHER.type) {
                    meshSubScanBeginConfigBean
                } else {
                    sigMeshSubScanBeginConfigBean
                }

                // With no matching entry in the map, the result's own id is used as the key.
                val id = beginBean?.deviceConfigId ?: scanDeviceBean.id


                // Suppose the matching entry is named "Light" and already holds 2 payloads. A new,
                // distinct device adds a third, and the view shows the formatted tip with "Light"
                // and 3 in place of the name.
                if (mProductNameMap[id] != null) {
                    // A MAC already parsed from the entry's payloads stops the same device from
                    // being counted twice.
                    if (isAlreadyAdd(beginBean ?: bean, scanDeviceBean)) {
                        return
                    }
                    (beginBean ?: bean).let {
                        it.data.add(scanDeviceBean.data)
                        val tip = StringUtils.format(
                            mContext, R.string.bleconfig_scan_know_mesh_tip_android,
                            it.deviceConfigName,
                            it.data.size
                        )
                        mView.updateDeviceName(it.deviceConfigId, tip)
                    }
                    return
                }

                val list = ArrayList<String>()
                val data = scanDeviceBean.data
                if (data != null) {
                    list.add(data)
                }
                bean.data = list
                // An exact together match gets type 5 and any other together prefix gets type 7,
                // the same split the two begin-bean getters search by.
                if (scanDeviceBean.configType == BleConfigType.CONFIG_TYPE_TOGETHER.type) {
                    bean.deviceType = 5
                } else {
                    bean.deviceType = 7
                }
                mDevMap.put(bean.deviceConfigId, bean)
                mProductNameMap.put(bean.deviceConfigId, bean.deviceConfigName)
                mHost.buildAndShowRect(bean)
            }
        }
    }

    /**
     * Lightning results are keyed by the lightning bean's uuid and get deviceType 9. A result
     * without that bean is ignored.
     */
    private fun onScanLightningDeviceInfoSuccess(searchBean: SearchDeviceInfoBean) {
        if (searchBean.lightningSearchBean == null) {
            return
        }
        if (mDevMap[searchBean.lightningSearchBean.uuid] == null) {
            val bean = DeviceScanConfigBean()
            bean.deviceConfigId = searchBean.lightningSearchBean.uuid
            bean.deviceConfigIcon = searchBean.icon
            bean.lightningBean = searchBean.lightningSearchBean
            bean.deviceConfigName = searchBean.name
            bean.deviceType = 9
            mDevMap.put(bean.deviceConfigId, bean)
            mHost.buildAndShowRect(bean)
        }
    }

    /**
     * Gateway results are keyed by gwId and get deviceType 3, and the hgwBean is kept on the
     * entry.
     */
    private fun onScanLocalDeviceInfoSuccess(searchBean: SearchDeviceInfoBean) {
        if (searchBean.hgwBean == null) {
            return
        }

        if (mDevMap[searchBean.hgwBean.gwId] == null) {
            val bean = DeviceScanConfigBean()
            bean.deviceConfigName = searchBean.name
            bean.deviceConfigIcon = searchBean.icon
            bean.deviceConfigId = searchBean.hgwBean.gwId
            bean.deviceType = 3
            bean.hgwBean = searchBean.hgwBean
            mDevMap.put(bean.deviceConfigId, bean)
            mHost.buildAndShowRect(bean)
        }
    }


    /**
     * Assumes msg.obj is always a Result. The payload type inside it is checked before dispatch,
     * and mismatches are dropped. Returns true for every what code, including ones not listed.
     */
    override fun handleMessage(msg: Message): Boolean {
        val result = msg.obj as Result
        when (msg.what) {
            MSG_LOCAL_DEVICE -> {
                val searchInfoBean = result.obj
                if (searchInfoBean is SearchDeviceInfoBean) {
                    onScanLocalDeviceInfoSuccess(searchInfoBean)
                }
            }
            MSG_LIGHTNING -> {
                val searchInfoBean = result.obj
                if (searchInfoBean is SearchDeviceInfoBean) {
                    onScanLightningDeviceInfoSuccess(searchInfoBean)
                }
            }
            MSG_BLUETOOTH -> {
                val discoverDeviceData = result.obj
                if (discoverDeviceData is TyDiscoverDeviceData) {
                    onScanBluetoothDeviceInfoSuccess(discoverDeviceData)
                }
            }
        }
        return true
    }


    /**
     * The local scan starts only when Wi-Fi is connected and not disabled; otherwise nothing
     * happens.
     */
    override fun startScanGWDevice() {
        if (NetUtil.isWifiConnected(mContext) && !NetUtil.isWifiDisabled(mContext)) {
            mModel.startScanLocalDevice()
        }
    }

    /**
     * Router-type lightning devices for the current home take priority. The plain device list is
     * used only when that list is empty, and no scan starts when both are empty.
     */
    override fun startScanLightningDevice() {
        var list: List<String> =
            TyDeviceActivator.getLightningRouterDeviceList(ConfigConstant.homeId)
        if (!list.isEmpty()) {
            mModel.startLightningScan(list)
            return
        }
        list = TyDeviceActivator.getLightningDeviceList(ConfigConstant.homeId)
        if (!list.isEmpty()) {
            mModel.startLightningScan(list)
        }
    }

    /**
     * Requires both platform support and host-reported availability; otherwise the call does
     * nothing.
     */
    override fun startScanBlueTooth() {
        if (!ConfigConstant.isSupportBluetooth()) return
        if (!mHost.isBluetoothAvailable()) return
        mModel.startScanBlueTooth()
    }


    /**
     * Uses the same two checks as starting, so the model's stop is not called while Bluetooth is
     * reported unavailable.
     */
    override fun stopScanBlueTooth() {
        if (!ConfigConstant.isSupportBluetooth()) return
        if (!mHost.isBluetoothAvailable()) return
        mModel.stopScanBlueTooth()
    }

    /**
     * Delegates unconditionally, with none of the support or availability checks used above.
     */
    override fun stopAllScan() {
        mModel.stopAllScan()
    }

    /**
     * Aliases the model's success codes so that handleMessage matches the what values of incoming
     * results.
     */
    companion object {
        private const val MSG_LOCAL_DEVICE = SearchConfigModel.SCAN_LOCAL_DEVICE_SUCCESS
        private const val MSG_BLUETOOTH = SearchConfigModel.SCAN_BLUE_TOOTH_DEVICE_SUCCESS
        private const val MSG_LIGHTNING = SearchConfigModel.SCAN_LIGHTNING_DEVICE_SUCCESS
    }
}
