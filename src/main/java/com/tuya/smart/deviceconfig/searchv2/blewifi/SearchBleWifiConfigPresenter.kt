/*
 * Runs the Bluetooth-plus-Wi-Fi pairing screens for one device UUID by swapping fragments in the
 * view and reacting to event-bus events. On construction it shows the Wi-Fi chooser fragment and
 * registers itself on the SDK event bus. onDestroy must unregister it. A switch-fragment event
 * with status 1004 carries the chosen credentials: they are stored and the progress fragment is
 * shown. A later process event for the same UUID is passed to the view as the result, and the
 * password is saved under its SSID only on success.
 */
package com.tuya.smart.deviceconfig.searchv2.blewifi

import android.os.Bundle
import android.text.TextUtils

import com.tuya.smart.android.mvp.presenter.BasePresenter
import com.tuya.smart.deviceconfig.auto.fragment.ScanConfigWifiChooseFragment
import com.tuya.smart.deviceconfig.base.eventbus.event.BleWifiConfigProcessEvent
import com.tuya.smart.deviceconfig.base.eventbus.event.DevConfigChangeFragmentEvent
import com.tuya.smart.deviceconfig.base.eventbus.model.DevConfigSwitchFragmentEventModel
import com.tuya.smart.deviceconfig.constant.TuyaConfigTypeEnum
import com.tuya.smart.deviceconfig.searchv2.blewifi.event.ConfigProcessEventModel
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.TuyaSdk
import com.tuyasmart.stencil.utils.PreferencesGlobalUtil

class SearchBleWifiConfigPresenter(val mView: Contract.View, val mUUID: String) : BasePresenter(),
    DevConfigChangeFragmentEvent, BleWifiConfigProcessEvent {

    companion object {
        const val EXTRA_CONFIG_TYPE = "config_type"

        /**
         * Compared with the BLE manager's config flag for the UUID: only a flag of exactly 1 marks
         * the chooser as supporting 5 GHz Wi-Fi.
         */
        const val SUPPORT_5G = 1
    }

    /**
     * Both stay empty until a 1004 switch event arrives, so a result that comes before it saves no
     * password.
     */
    private var mSSID = ""
    private var mPASS = ""

    init {
        val args = Bundle()
        args.putBoolean(
            "is_support_5g_wifi",
            TuyaHomeSdk.getBleManager().getConfigDeviceFlag(mUUID) == SUPPORT_5G
        )
        args.putInt(
            EXTRA_CONFIG_TYPE,
            TuyaConfigTypeEnum.EZ.getType()
        )
        val fragment = ScanConfigWifiChooseFragment().apply {
            arguments = args
        }
        mView.replaceFragment(fragment)
        // Registration happens after the first fragment is shown, and it lasts until onDestroy
        // unregisters it.
        TuyaSdk.getEventBus().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        TuyaSdk.getEventBus().unregister(this)
    }

    override fun onEvent(model: ConfigProcessEventModel) {
        // Process events posted for other device UUIDs are ignored here.
        if(mUUID == model.uuid) {
            val devId = model.devId
            val deviceName = model.deviceName
            if(model.configStatus == ConfigProcessEventModel.CONFIG_STATUS.SUCCESS) {
                // remember the password for this SSID
                if(!TextUtils.isEmpty(mPASS) && !TextUtils.isEmpty(mSSID)) {
                    PreferencesGlobalUtil.set("TY_WIFI_PASSWD" + mSSID, mPASS)
                }
                mView.onConfigResult(true, devId,deviceName, mUUID)
            } else {
                // The failure path forwards the event's errorBean so the view can show why pairing
                // failed.
                mView.onConfigResult(false, devId,deviceName, mUUID, model.errorBean)
            }
        }
    }

    override fun onEventMainThread(model: DevConfigSwitchFragmentEventModel) {
        if (model.switchStatus == 1004) {
            val bundle = model.bundle
            if (bundle != null) {
                // Missing keys fall back to empty strings, which later blocks the password save,
                // while a null token is passed on unchanged.
                mSSID = bundle.getString("extra_key_ssid") ?: ""
                mPASS = bundle.getString("extra_key_pwd") ?: ""
                val token = bundle.getString("extra_key_token")

                val args = Bundle()
                args.putString("INTENT_CONFIG_DEV_SSID", mSSID)
                args.putString("INTENT_CONFIG_DEV_PASSWORD", mPASS)
                args.putString("INTENT_CONFIG_DEV_TOKEN", token)
                args.putString("key_uuid", mUUID)
                val fragment = SearchBleWifiConfigProgressFragment().apply {
                    arguments = args
                }
                mView.replaceFragment(fragment)
            }
        }
    }

}
