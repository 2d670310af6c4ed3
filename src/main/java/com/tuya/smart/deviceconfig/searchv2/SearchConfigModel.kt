/*
 * Drives device discovery and network configuration for one home. It starts and stops
 * local-network, Bluetooth and lightning scans and several activation modes: EZ, free-password,
 * gateway-router, gateway sub-device and BLE Wi-Fi. Each outcome goes to the base model through
 * resultSuccess or resultError, tagged with a code from the companion object. The Wi-Fi-based
 * modes first pass through startCreateTokenBeforeConfig, which fetches an activation token once
 * and caches it for later starts. BLE Wi-Fi activation with a cached token also polls the
 * activation result on mHandler. A WrapBleListener merges that polling with the SDK callbacks.
 */
package com.tuya.smart.deviceconfig.searchv2

import android.content.Context
import android.text.TextUtils
import com.tuya.smart.activator.bluescan.api.OnScanCallback
import com.tuya.smart.activator.bluescan.api.TyBlueScanDeviceManager
import com.tuya.smart.activator.bluescan.api.bean.TyDiscoverDeviceData
import com.tuya.smart.activator.core.api.ITyActiveManager
import com.tuya.smart.activator.core.api.ITyLightningSearchManager
import com.tuya.smart.activator.core.api.ITyLocalNetworkSearchManager
import com.tuya.smart.activator.core.api.TyDeviceActivator
import com.tuya.smart.activator.core.api.bean.SearchDeviceInfoBean
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveErrorBean
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.builder.TyDeviceActiveBuilder
import com.tuya.smart.activator.core.api.callback.IDataCallBack
import com.tuya.smart.activator.core.api.callback.IDataResponse
import com.tuya.smart.activator.core.api.callback.ILoopResultCallBack
import com.tuya.smart.activator.core.api.callback.IResultCallBack
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveErrorCode
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.activator.core.api.listener.ITyDeviceActiveListener
import com.tuya.smart.android.common.utils.SafeHandler
import com.tuya.smart.android.mvp.model.BaseModel
import com.tuya.smart.android.user.api.ICommonConfigCallback
import com.tuya.smart.android.user.api.IQurryDomainCallback
import com.tuya.smart.android.user.bean.CommonConfigBean
import com.tuya.smart.deviceconfig.base.bean.DeviceScanConfigBean
import com.tuya.smart.deviceconfig.utils.NetUtil
import com.tuya.smart.deviceconfig.utils.wifiutil.Wifi
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuyasmart.stencil.utils.PreferencesGlobalUtil

/**
 * mContext and mHandler are not declared here, so they come from the base class. Activation
 * builders and the polling loop use them.
 */
class SearchConfigModel(ctx: Context, handler: SafeHandler) : BaseModel(ctx, handler) {
    /**
     * HomeIdInitializer resolves this on first access, and the value is reused after that. Every
     * home lookup, device list query and bind call below reads it.
     */
    private val mHomeId: Long by lazy(HomeIdInitializer)
    /**
     * 120 seconds × 1000 = 120000 ms. loopQuery compares the wall-clock time since mStartTime
     * against this value.
     */
    private val timeout: Long = CONFIG_TIME_OUT * 1000
    /**
     * Milliseconds between two polling queries in loopQuery.
     */
    private val delay: Long = 2000

    /**
     * BluetoothLe scan callback
     */
    private val mOnScanCallback: OnScanCallback = object : OnScanCallback {
        // Every found device is reported with SCAN_BLUE_TOOTH_DEVICE_SUCCESS. This one instance is
        // passed to both startAllTypeScan and stopBlueScan, so the stop call names the same
        // callback the scan was started with.
        override fun deviceFound(data: TyDiscoverDeviceData) {
            resultSuccess(SCAN_BLUE_TOOTH_DEVICE_SUCCESS, data)
        }
    }

    /**
     * Lightning manager
     */
    private var mLightningSearcher: ITyLightningSearchManager? = null

    /**
     * Lightning state
     */
    private var hasStopLightningScan: Boolean = false

    /**
     * Local scan manager
     */
    private var mLocalSearcher: ITyLocalNetworkSearchManager? = null

    /**
     * BLE activation manager
     */
    private var mITyBleWifiActiveManager: ITyActiveManager? = null

    /**
     * EZ activation manager
     */
    private var mITyEzNoBindActiveManager: ITyActiveManager? = null

    /**
     * Polling start time
     */
    private var mStartTime: Long = 0

    /**
     * Holds the current polling Runnable. loopQuery re-posts it, and stopBleWifiConfig and
     * WrapBleListener remove it. Each startLoopQueryResult replaces it.
     */
    private var mLoopTask: Runnable? = null

    /**
     * Gateway sub device activation manager
     */
    private var mITyGwSubActiveManager: ITyActiveManager? = null

    /**
     * Free password activation manager
     */
    private var mITyFreePassActiveManager: ITyActiveManager? = null

    /**
     * Gateway router activation manager
     */
    private var mITyGatewayRouterActiveManager: ITyActiveManager? = null

    /**
     * These are the message codes passed to resultSuccess and resultError, and the receiver tells
     * outcomes apart by them.
     */
    companion object {
        const val BIND_NEW_DEVICE_FAIL = 4369
        const val BIND_NEW_DEVICE_SUCCESS = 4368
        const val GET_WEB_URL_SUCCESS = 4353
        const val GET_HELP_URL_SUCCESS = 4354
        const val GET_HELP_URL_FAIL = 4355

        const val SCAN_LOCAL_DEVICE_SUCCESS = 80
        const val SCAN_BLUE_TOOTH_DEVICE_SUCCESS = 96
        const val SCAN_LIGHTNING_DEVICE_SUCCESS = 112

        const val CONFIG_EZ_SUCCESS = 16
        const val CONFIG_GW_SUB_DEVICE_SUCCESS = 32
        const val CONFIG_GW_SUB_OVER_LIMIT = 33
        const val CONFIG_FREE_PWD_DEVICE_SUCCESS = 48
        const val CONFIG_GW_ROUTER_SUB_DEVICE_SUCCESS = 64
        const val CONFIG_DEVICE_ERROR_BEAN = 9

        const val PASSWORD = "password"
        const val SSID = "ssid"

        /**
         * Values for the type argument of getWebUrl, each selecting one field of CommonConfigBean.
         */
        const val METHOD_URL = 0xa0
        const val WIFI_DEVICE_URL = 0xa1
        const val SEARCH_FAIL_URL = 0xa2

        const val BLUESCAN_TIME_OUT = 120L // Blue scan timeout 2min
        const val CONFIG_TIME_OUT = 120L // Distribution network timeout 2min

        const val TAG = "SearchConfigModel"

        /**
         * This lives in the companion object, so every instance of the model shares it in the
         * process. It outlives a destroyed model until resetWifiToken sets it back to null.
         */
        private var mWifiToken: String? = null
    }

    /**
     * Stops the three scans and the EZ, free-password, gateway-router and gateway sub-device
     * modes. BLE Wi-Fi activation and its polling are only stopped by stopBleWifiConfig.
     */
    override fun onDestroy() {
        stopAllScan()
        stopAllConfig()
    }

    /**
     * Only the first token is kept. A later token is ignored while one is cached.
     */
    private fun onGetWifiToken(token: String) {
        if (mWifiToken == null) {
            mWifiToken = token
        }
    }

    /**
     * The error branch does nothing, so on failure the function is never invoked. Any
     * configuration waiting on the token then does not start and reports nothing.
     */
    private fun getDevConfigToken(function: ((String) -> Unit)? = null) {
        TyDeviceActivator.getDeviceActiveToken(object : IDataCallBack<String> {
            override fun onSuccess(result: String) {
                function?.invoke(result)
            }

            override fun onError(errorCode: String, errorMessage: String) {
            }
        })
    }

    fun stopAllConfig() {
        stopConfigEZDevice()
        stopConfigFreePWDDevice()
        stopConfigGatewayRouterDevice()
        stopConfigGWSubDevice()
    }

    fun stopAllScan() {
        stopScanLocalDevice()
        stopScanBlueTooth()
        stopLightningScan()
    }

    /**
     * Extension on a nullable DeviceBean. A null receiver yields an empty DeviceScanConfigBean
     * with none of the setters called. The token is stored only when the caller passes one.
     */
    fun DeviceBean?.toDeviceScanConfigBean(type: Int, token: String? = null): DeviceScanConfigBean {
        return DeviceScanConfigBean().apply {
            if (this@toDeviceScanConfigBean != null) {
                setDeviceType(type)
                setDeviceConfigId(this@toDeviceScanConfigBean.uuid)
                setDeviceConfigName(this@toDeviceScanConfigBean.name)
                setDeviceConfigIcon(this@toDeviceScanConfigBean.iconUrl)
                setToken(token)
                setDeviceBean(this@toDeviceScanConfigBean)
            }
        }
    }


    /**
     * Same mapping as for DeviceBean, but it stores the limit bean as the error response and never
     * sets a token.
     */
    fun TyDeviceActiveLimitBean?.toDeviceScanConfigBean(type: Int): DeviceScanConfigBean {
        return DeviceScanConfigBean().apply {
            if (this@toDeviceScanConfigBean != null) {
                setDeviceType(type)
                setDeviceConfigId(this@toDeviceScanConfigBean.uuid)
                setDeviceConfigName(this@toDeviceScanConfigBean.name)
                setDeviceConfigIcon(this@toDeviceScanConfigBean.iconUrl)
                setErrorRespBean(this@toDeviceScanConfigBean)
            }
        }
    }

    /**
     * bind the device to home
     */
    fun bindNewConfigDevice(id: String) {
        // Binds exactly one device id. On success it reports the device bean read from the home
        // data instance by that id.
        TyDeviceActivator.bindDeviceToHome(mHomeId, arrayListOf(id), object : IResultCallBack {
            override fun onError(errorCode: String, errorMessage: String) {
                resultError(BIND_NEW_DEVICE_FAIL, errorCode, errorMessage)
            }

            override fun onSuccess() {
                resultSuccess(BIND_NEW_DEVICE_SUCCESS, TuyaHomeSdk.getDataInstance().getDeviceBean(id))
            }

        })
    }


    fun removeSubDevice(devId: String) {
        TyDeviceActivator.removeSubDevice(devId)
    }

    /**
     * get all gateways of home
     */
    fun getAllGateWays(): List<DeviceBean> {
        // Keeps only the home's devices whose hasConfigZigbee() returns true.
        return TuyaHomeSdk.getDataInstance().getHomeDeviceList(mHomeId).filter {
            it.hasConfigZigbee()
        }
    }

    fun getHelpUrl(bizCode: String, key: String) {
        TuyaHomeSdk.getUserInstance().queryDomainByBizCodeAndKey(bizCode, key, object : IQurryDomainCallback {
            override fun onSuccess(url: String) {
                resultSuccess(GET_HELP_URL_SUCCESS, url)
            }

            override fun onError(code: String, error: String) {
                resultError(GET_HELP_URL_FAIL, code, error)
            }
        })
    }

    /**
     * get web url by type
     */
    fun getWebUrl(type: Int) {
        TuyaHomeSdk.getUserInstance().getCommonServices(object : ICommonConfigCallback {
            override fun onSuccess(configBean: CommonConfigBean?) {
                configBean?.apply {
                    // A type outside the three URL constants reports an empty string. A null
                    // configBean skips the apply block, so no result is reported at all.
                    val url = when (type) {
                        METHOD_URL -> {
                            method_url
                        }
                        WIFI_DEVICE_URL -> {
                            wifi_device_url
                        }
                        SEARCH_FAIL_URL -> {
                            search_failure_url
                        }
                        else -> {
                            ""
                        }
                    }
                    resultSuccess(GET_WEB_URL_SUCCESS, url)
                }
            }

            override fun onError(code: String, error: String) {
                resultError(GET_HELP_URL_FAIL, code, error)
            }

        })
    }

    /**
     * start scan local
     */
    fun startScanLocalDevice() {
        // Each call creates a new manager and overwrites the field, so stopScanLocalDevice stops
        // only the latest one.
        mLocalSearcher = TyDeviceActivator.newTyLocalNetworkSearchManager()
        mLocalSearcher?.startSearch(object : IDataResponse<SearchDeviceInfoBean> {
            override fun onResponse(result: SearchDeviceInfoBean) {
                result.apply {
                    // Responses without an hgwBean are dropped.
                    if (hgwBean == null) {
                        return@apply
                    }
                    //if the device is already in the home, ignore it.
                    for (old in TuyaHomeSdk.getDataInstance().getHomeDeviceList(mHomeId)) {
                        if (old.devId == hgwBean.gwId) {
                            return
                        }
                    }
                    // UI callback param.
                    resultSuccess(SCAN_LOCAL_DEVICE_SUCCESS, result)
                }
            }

        })
    }

    /**
     * start to scan bluetooth
     */
    fun startScanBlueTooth() {
        // BLUESCAN_TIME_OUT (120) is passed as the scan duration. Found devices arrive through
        // mOnScanCallback.
        TyBlueScanDeviceManager.getInstance().startAllTypeScan(BLUESCAN_TIME_OUT, mOnScanCallback)
    }

    /**
     * start scan lightning
     */
    fun startLightningScan(lightningServerIds: List<String>) {
        // Clears the flag so the next stopLightningScan will actually stop this new searcher.
        hasStopLightningScan = false
        val searcher = TyDeviceActivator.newTyLightningSearchManager()
        // CONFIG_TIME_OUT is passed for both timeout arguments. Every response is forwarded with
        // no filtering against the home's devices.
        searcher.startSearch(lightningServerIds, CONFIG_TIME_OUT, CONFIG_TIME_OUT, object : IDataResponse<SearchDeviceInfoBean> {
            override fun onResponse(result: SearchDeviceInfoBean) {
                resultSuccess(SCAN_LIGHTNING_DEVICE_SUCCESS, result)
            }
        })
        mLightningSearcher = searcher
    }

    /**
     * start EZ distribution network
     */
    private fun realStartConfigEZDevice(ssid: String, password: String?) {
        // Runs only when a token is cached. Otherwise no manager is created, nothing starts and no
        // error is reported.
        mWifiToken?.let {
            mITyEzNoBindActiveManager = TyDeviceActivator.newTyActiveManager()
            val builder = TyDeviceActiveBuilder()
                    .setActiveModel(TyDeviceActiveModeEnum.EZ_NO_BIND)
                    .setToken(it)
                    .setSsid(ssid)
                    .setPassword(password)
                    .setTimeOut(CONFIG_TIME_OUT)
                    .setContext(mContext)
                    .setListener(object : DefaultTyActivatorListener() {
                        override fun onActiveSuccess(deviceBean: DeviceBean) {
                            // The cached token is copied into the result bean together with type
                            // 1.
                            resultSuccess(CONFIG_EZ_SUCCESS, deviceBean.toDeviceScanConfigBean(1, mWifiToken))
                        }
                    })
            mITyEzNoBindActiveManager?.startActive(builder)
        }
    }

    /**
     * The token is fetched first if none is cached, then activation starts with the given SSID and
     * password.
     */
    fun startConfigEZDevice(ssid: String, password: String?) {
        startCreateTokenBeforeConfig {
            realStartConfigEZDevice(ssid, password)
        }
    }

    fun stopConfigEZDevice() {
        mITyEzNoBindActiveManager?.stopActive()
    }

    /**
     * start distribution network for gateway sub devices
     */
    fun startConfigGWSubDevice(gatewayId: String) {
        // Sub-device activation needs no Wi-Fi token. It is tied to one gateway id and overwrites
        // any previous sub-device manager.
        mITyGwSubActiveManager = TyDeviceActivator.newTyActiveManager()
        val subActiveBuilder = TyDeviceActiveBuilder()
                .setActiveModel(TyDeviceActiveModeEnum.SUB)
                .setTimeOut(CONFIG_TIME_OUT)
                .setGwId(gatewayId)
                .setListener(object : DefaultTyActivatorListener() {
                    override fun onActiveError(errorBean: TyDeviceActiveErrorBean) {
                        // Only the over-limit error code is reported. Every other activation error
                        // is ignored here.
                        if (TextUtils.equals(errorBean.errCode, TyDeviceActiveErrorCode.SUB_DEV_OVER_LIMIT.errorCode)) {
                            resultError(CONFIG_GW_SUB_OVER_LIMIT, errorBean.errCode, errorBean.errMsg)
                        }
                    }

                    override fun onActiveLimited(limitBean: TyDeviceActiveLimitBean) {
                        // A limited device is reported as a success message with
                        // CONFIG_DEVICE_ERROR_BEAN, and its bean carries the limit bean as the
                        // error response.
                        resultSuccess(CONFIG_DEVICE_ERROR_BEAN, limitBean.toDeviceScanConfigBean(8))
                    }

                    override fun onActiveSuccess(deviceBean: DeviceBean) {
                        resultSuccess(CONFIG_GW_SUB_DEVICE_SUCCESS, deviceBean.toDeviceScanConfigBean(8))
                    }
                })
        mITyGwSubActiveManager?.startActive(subActiveBuilder)
    }

    fun stopConfigGWSubDevice() {
        mITyGwSubActiveManager?.stopActive()
    }

    /**
     * start distribution network for free-pwd devices
     */
    private fun realStartConfigFreePWDDevice(devIds: List<String>) {
        // Runs only when a token is cached, and activates the given device ids in FREE_PASS mode.
        mWifiToken?.let {
            mITyFreePassActiveManager = TyDeviceActivator.newTyActiveManager()
            val builder = TyDeviceActiveBuilder()
                    .setActiveModel(TyDeviceActiveModeEnum.FREE_PASS)
                    .setToken(it)
                    .setDevList(devIds)
                    .setTimeOut(CONFIG_TIME_OUT)
                    .setContext(mContext)
                    .setListener(object : DefaultTyActivatorListener() {
                        override fun onActiveSuccess(deviceBean: DeviceBean) {
                            resultSuccess(CONFIG_FREE_PWD_DEVICE_SUCCESS, deviceBean.toDeviceScanConfigBean(1, mWifiToken))
                        }
                    })
            mITyFreePassActiveManager?.startActive(builder)
        }
    }

    /**
     * With a cached token the function runs at once on the calling thread. Otherwise it runs
     * inside the token callback after the token is cached, and never runs if the fetch fails.
     */
    private fun startCreateTokenBeforeConfig(function: (() -> Unit)) {
        if (mWifiToken == null) {
            getDevConfigToken {
                onGetWifiToken(it)
                function.invoke()
            }
        } else {
            function.invoke()
        }
    }

    /**
     * Clearing the token makes the next Wi-Fi-based start fetch a new one.
     */
    fun resetWifiToken() {
        mWifiToken = null
    }

    /**
     * reset devices
     */
    fun resetDevices(tokens: List<String>, devIds: List<String>) {
        TyDeviceActivator.resetDevice(tokens, devIds)
    }

    fun startConfigFreePWDDevice() {
        // The device list is read before waiting for the token, so it reflects the home's state at
        // call time.
        val devIds = TyDeviceActivator.getFreePassDeviceList(mHomeId)
        startCreateTokenBeforeConfig {
            realStartConfigFreePWDDevice(devIds)
        }
    }

    private fun stopConfigFreePWDDevice() {
        mITyFreePassActiveManager?.stopActive()
    }

    /**
     * Same token guard as the other Wi-Fi modes, using GW_ROUTER mode over the given device ids.
     */
    private fun realStartConfigGatewayRouterDevice(devIds: List<String>) {
        mWifiToken?.let {
            mITyGatewayRouterActiveManager = TyDeviceActivator.newTyActiveManager()
            val builder = TyDeviceActiveBuilder()
                    .setActiveModel(TyDeviceActiveModeEnum.GW_ROUTER)
                    .setToken(it)
                    .setDevList(devIds)
                    .setTimeOut(CONFIG_TIME_OUT)
                    .setContext(mContext)
                    .setListener(object : DefaultTyActivatorListener() {
                        override fun onActiveSuccess(deviceBean: DeviceBean) {
                            // Zigbee sub-devices get type 8 and all others type 1. Both use the
                            // same message code.
                            if (deviceBean.isZigBeeSubDev) {
                                resultSuccess(CONFIG_GW_ROUTER_SUB_DEVICE_SUCCESS, deviceBean.toDeviceScanConfigBean(8, mWifiToken))
                            } else {
                                resultSuccess(CONFIG_GW_ROUTER_SUB_DEVICE_SUCCESS, deviceBean.toDeviceScanConfigBean(1, mWifiToken))
                            }
                        }
                    })
            mITyGatewayRouterActiveManager?.startActive(builder)
        }

    }

    fun startConfigGatewayRouterDevice() {
        val devIds = TyDeviceActivator.getGatewayRouterDeviceList(mHomeId)
        startCreateTokenBeforeConfig {
            realStartConfigGatewayRouterDevice(devIds)
        }
    }

    private fun stopConfigGatewayRouterDevice() {
        mITyGatewayRouterActiveManager?.stopActive()
    }

    /**
     * The outer wrapper ensures the token is cached first, so the three inner starts run their
     * work immediately. EZ starts only when Wi-Fi is connected and enabled and a non-empty
     * password is saved for the current SSID. Free-password and gateway-router configuration start
     * regardless of Wi-Fi state.
     */
    fun startWifiConfig() {
        startCreateTokenBeforeConfig {
            //EZ network configuration
            if (NetUtil.isWifiConnected(mContext) && !NetUtil.isWifiDisabled(mContext)) {
                val curSSID = Wifi.getCurrentSsid()
                // The preference key is the fixed prefix followed directly by the current SSID.
                val password = PreferencesGlobalUtil.getString("TY_WIFI_PASSWD" + curSSID)
                if (!TextUtils.isEmpty(password)) {
                    startConfigEZDevice(curSSID, password)
                }
            }

            //free password network configuration
            startConfigFreePWDDevice()

            //Gateway router
            startConfigGatewayRouterDevice()
        }

    }

    /**
     * stop bluetooth scan
     */
    fun stopScanBlueTooth() {
        // Passes the same callback instance that startScanBlueTooth registered.
        TyBlueScanDeviceManager.getInstance().stopBlueScan(mOnScanCallback)
    }

    /**
     * stop lightning scan
     */
    private fun stopLightningScan() {
        // The flag turns repeated stop calls into no-ops until startLightningScan resets it.
        if (!hasStopLightningScan) {
            hasStopLightningScan = true
            mLightningSearcher?.stopSearch()
        }
    }

    /**
     * stop local scan
     */
    private fun stopScanLocalDevice() {
        mLocalSearcher?.stopSearch()
    }

    /**
     * start distribute network for bluetooth devices.
     */
    fun startBleWifiConfig(uuid: String, ssid: String, pass: String, token: String, listener: ITyDeviceActiveListener) {
        // The builder gets uuid, home, SSID, password, the caller's token and the two-minute
        // timeout. Only the listener depends on the cached token below.
        val bleWifiActiveBuilder = TyDeviceActiveBuilder()
                .setUuid(uuid)
                .setHomeId(mHomeId)
                .setSsid(ssid)
                .setPassword(pass)
                .setToken(token)
                .setTimeOut(CONFIG_TIME_OUT)
                .setActiveModel(TyDeviceActiveModeEnum.BLE_WIFI)
        mITyBleWifiActiveManager = TyDeviceActivator.newTyActiveManager()
        // With no cached Wi-Fi token, the caller's listener receives the SDK callbacks directly
        // and no polling runs. With a token, polling by that token runs alongside activation, and
        // both feed one WrapBleListener.
        if (mWifiToken.isNullOrEmpty()) {
            bleWifiActiveBuilder.setListener(listener)
            mITyBleWifiActiveManager?.startActive(bleWifiActiveBuilder)
        } else {
            val wrapBleListener = WrapBleListener(listener)
            // The non-null assertion is backed by the isNullOrEmpty check above.
            startLoopQueryResult(uuid, mWifiToken!!, wrapBleListener)
            bleWifiActiveBuilder.setListener(wrapBleListener)
            mITyBleWifiActiveManager?.startActive(bleWifiActiveBuilder)
        }
    }

    /**
     * stop bluetooth distribution network
     */
    fun stopBleWifiConfig() {
        // Stops the BLE Wi-Fi manager first, then removes any pending polling task.
        mITyBleWifiActiveManager?.stopActive()
        // Stop a polling task
        mHandler.removeCallbacks(mLoopTask)
    }


    private fun startLoopQueryResult(uuid: String, token: String, listener: WrapBleListener) {
        // Baseline for the timeout check in loopQuery.
        mStartTime = System.currentTimeMillis()
        mLoopTask = Runnable {
            loopQuery(uuid, token, listener)
        }
        // The first query runs as soon as the handler processes it. Later queries are re-posted
        // with the two-second delay.
        mHandler.post(mLoopTask)
    }

    /**
     * No-op implementation of every callback, so each mode overrides only the events it reports.
     */
    open class DefaultTyActivatorListener : ITyDeviceActiveListener {
        override fun onFind(devId: String) {
        }

        override fun onBind(devId: String) {
        }

        override fun onActiveSuccess(deviceBean: DeviceBean) {
        }

        override fun onActiveLimited(limitBean: TyDeviceActiveLimitBean) {
        }

        override fun onActiveError(errorBean: TyDeviceActiveErrorBean) {
        }
    }

    /**
     * Merges SDK callbacks and polling results. isCalled ensures the original listener gets at
     * most one success or limit event, posted on mHandler. SDK errors are stored and not
     * forwarded. Only onLoopFail passes an error on.
     */
    inner class WrapBleListener(private val originListener: ITyDeviceActiveListener) : ITyDeviceActiveListener {
        private var isCalled = false
        private var errorBean: TyDeviceActiveErrorBean? = null

        override fun onFind(devId: String) {
        }

        override fun onBind(devId: String) {
        }

        /**
         * The latest SDK error is kept so onLoopFail can report it in place of a plain timeout.
         */
        override fun onActiveError(errorBean: TyDeviceActiveErrorBean) {
            this.errorBean = errorBean
        }

        /**
         * Whichever path reports success first wins, and later successes are dropped. Polling
         * stops either way.
         */
        override fun onActiveSuccess(deviceBean: DeviceBean) {
            if (!isCalled) {
                isCalled = true
                mHandler.post { originListener.onActiveSuccess(deviceBean) }
            }
            mHandler.removeCallbacks(mLoopTask)
        }

        /**
         * Polling stops before binding. A bind error becomes onLoopFail. A bind success is
         * forwarded only if the device bean is found by id.
         */
        fun onLoopSuccess(id: String) {
            mHandler.removeCallbacks(mLoopTask)
            TyDeviceActivator.bindDeviceToHome(mHomeId, arrayListOf(id), object : IResultCallBack {
                override fun onError(errorCode: String, errorMessage: String) {
                    onLoopFail()
                }

                override fun onSuccess() {
                    val deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)
                    if (deviceBean != null) {
                        onActiveSuccess(deviceBean)
                    }
                }

            })
        }

        /**
         * A stored SDK error is preferred. Without one, a new bean carrying the TIMEOUT error code
         * is sent. This call is not guarded by isCalled.
         */
        fun onLoopFail() {
            val bean = errorBean ?: TyDeviceActiveErrorBean().apply {
                errCode = TyDeviceActiveErrorCode.TIMEOUT.errorCode
            }
            originListener.onActiveError(bean)
            mHandler.removeCallbacks(mLoopTask)
        }

        /**
         * Shares the isCalled flag with onActiveSuccess, so a limit after a success is not
         * forwarded, and the reverse also holds.
         */
        override fun onActiveLimited(limitBean: TyDeviceActiveLimitBean) {
            if (!isCalled) {
                isCalled = true
                mHandler.post { originListener.onActiveLimited(limitBean) }
            }
            mHandler.removeCallbacks(mLoopTask)
        }

        /**
         * Lets polling results go through the same once-only path as SDK limit callbacks.
         */
        fun onLoopLimitResult(limitBean: TyDeviceActiveLimitBean) {
            onActiveLimited(limitBean)
        }
    }

    /**
     * Each call queries once by token. It either ends polling through the listener or re-posts
     * mLoopTask after delay.
     */
    private fun loopQuery(uuid: String?, token: String?, listener: WrapBleListener) {
        TyDeviceActivator.loopQueryActiveResultByToken(token, object : ILoopResultCallBack {
            override fun onFailure(errorCode: String, errorMsg: String) {
                // Example: with polling started at t=0, a failure at t=121000 ms exceeds 120000
                // and ends in onLoopFail. A failure at t=4000 retries at about t=6000.
                if (System.currentTimeMillis() - mStartTime > timeout) {
                    listener.onLoopFail()
                } else {
                    mHandler.postDelayed(mLoopTask, delay)
                }
            }

            override fun onSuccessResult(successDeviceList: List<DeviceBean>?, limitDeviceList: List<TyDeviceActiveLimitBean>?) {
                // The timeout check runs before the lists are inspected, so a match arriving after
                // two minutes still counts as failure.
                if (System.currentTimeMillis() - mStartTime > timeout) {
                    listener.onLoopFail()
                } else {
                    // If the success list is empty, the limit list is searched for this uuid. If
                    // the success list is non-empty, only it is searched, and the limit list is
                    // ignored.
                    if (successDeviceList.isNullOrEmpty()) {
                        if (!limitDeviceList.isNullOrEmpty()) {
                            limitDeviceList.find {
                                it.uuid == uuid
                            }?.let {
                                listener.onLoopLimitResult(it)
                                return
                            }
                        }
                    } else {
                        successDeviceList.find {
                            // A success entry needs both the matching uuid and a non-empty devId,
                            // because that devId is then bound to the home.
                            it.uuid == uuid && !TextUtils.isEmpty(it.devId)
                        }?.let {
                            listener.onLoopSuccess(it.devId)
                            return
                        }
                    }
                    // nothing matched yet, poll again
                    mHandler.postDelayed(mLoopTask, delay)
                }
            }

        })
    }

}
