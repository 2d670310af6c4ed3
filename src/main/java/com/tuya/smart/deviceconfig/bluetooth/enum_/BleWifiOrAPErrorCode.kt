/*
 * Maps the numeric failure codes of BLE Wi-Fi or AP device setup to localized title and subtitle
 * texts for display. Every entry resolves its strings through getString when the enum class is
 * initialized. Codes 1 to 7 are explicit, and TIMEOUT and OTHER sit at Int.MAX_VALUE and
 * Int.MAX_VALUE - 1, so they stay clear of that range.
 */
package com.tuya.smart.deviceconfig.bluetooth.enum_

import com.tuya.smart.deviceconfig.R
import com.tuya.smart.deviceconfig.utils.getString

/**
 * desc is the main message and subDesc the secondary line, which is empty for FORM_ERROR,
 * WIFI_PASSWORD_ERROR and SUB_DEV_OVER_LIMIT. TIMEOUT and OTHER carry the same texts and differ
 * only by errorCode, so a lookup must match on errorCode rather than on text.
 */
enum class BleWifiOrAPErrorCode(val errorCode: Int, val desc: String, val subDesc: String) {

    //表单错误
    FORM_ERROR(1, getString(R.string.config_ble_wifi_form_error), ""),
    //路由器未找到
    NOT_FOUND_ROUTER(2, getString(R.string.config_ble_wifi_not_found_router), getString(R.string.config_ble_wifi_not_found_router_sub_title)),
    //wifi密码错误
    WIFI_PASSWORD_ERROR(3, getString(R.string.config_ble_wifi_wifi_password_error), ""),
    //不能连接上路由器
    CANNOT_NOT_CONNECT_ROUTER(4, getString(R.string.config_ble_wifi_connot_connect_router), getString(R.string.config_ble_wifi_other_sub_title)),
    //未取到ip
    DHCP_DISPATCH_FAIL(5, getString(R.string.config_ble_wifi_dhcp_dispatch_fail), getString(R.string.config_ble_wifi_other_sub_title)),
    //不能连接上云平台
    CONNOT_NOT_CONNECT_CLOUDY(6, getString(R.string.config_ble_wifi_connot_connect_cloudy), getString(R.string.config_ble_wifi_other_sub_title)),
    //网关子设备超过最大限制
    SUB_DEV_OVER_LIMIT(7, getString(R.string.current_sub_devices_over_the_limit), ""),
    //超时
    TIMEOUT(Int.MAX_VALUE, getString(R.string.config_connect_fail_title), getString(R.string.config_ble_wifi_other_sub_title)),
    //其他
    OTHER(Int.MAX_VALUE - 1, getString(R.string.config_connect_fail_title), getString(R.string.config_ble_wifi_other_sub_title)),

}
