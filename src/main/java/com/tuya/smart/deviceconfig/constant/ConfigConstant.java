/*
 * Process-wide static store for the current pairing session: Wi-Fi SSID and password, gateway id,
 * an EZ failure counter, several mode flags and the selected third-level category bean. Values
 * persist until they are overwritten, because clearCache() drops only the last tracking map.
 * trackData builds a map of category and link mode from the stored category bean, uploads it and
 * keeps it for later reads through getMap(). The class also exposes the current home id and
 * whether Bluetooth support is enabled.
 */
package com.tuya.smart.deviceconfig.constant;

import android.text.TextUtils;

import com.tuya.smart.activator.guide.api.bean.CategoryLevelThirdBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.deviceconfig.R;
import com.tuya.smart.deviceconfig.TuyaDataTrackManager;
import com.tuya.smart.deviceconfig.api.TuyaDeviceActivatorImpl;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.tuyapackconfig.PackConfig;

import java.util.HashMap;
import java.util.Map;

public final class ConfigConstant {
    private static String currentSsid;
    private static String currentPass;
    private static String currentGwId;
    /**
     * Starts at zero and changes only through its setter; no code in this class increments it.
     */
    private static int ezConfigFailureCount= 0;
    private static boolean justSupportEzOrApMode;
    private static boolean isFrombleWifiScanPop;
    private static boolean isWifiRetry;
    private static CategoryLevelThirdBean levelThirdBean;
    private static Map<String, Object> map;

    private ConfigConstant() {
    }


    public static boolean isIsFrombleWifiScanPop() {
        return isFrombleWifiScanPop;
    }

    public static void setIsFrombleWifiScanPop(boolean mIsFrombleWifiScanPop) {
        isFrombleWifiScanPop = mIsFrombleWifiScanPop;
    }

    public static boolean isJustSupportEzOrApMode() {
        return justSupportEzOrApMode;
    }

    public static void setJustSupportEzOrApMode(boolean mJustSupportEzOrApMode) {
        justSupportEzOrApMode = mJustSupportEzOrApMode;
    }


    public static String getCurrentSsid() {
        return currentSsid;
    }

    public static void setCurrentSsid(String mCurrentSsid) {
        currentSsid = mCurrentSsid;
    }

    public static String getCurrentPass() {
        return currentPass;
    }

    public static void setCurrentPass(String currentPass) {
        ConfigConstant.currentPass = currentPass;
    }

    public static String getCurrentGwId() {
        return currentGwId;
    }

    public static void setCurrentGwId(String mCurrentGwId) {
        currentGwId = mCurrentGwId;
    }

    public static void setIsWifiRetry(boolean res) {
        isWifiRetry = res;
    }

    public static boolean isIsWifiRetry() {
        return isWifiRetry;
    }

    public static int getEzConfigFailureCount() {
        return ezConfigFailureCount;
    }

    public static void setEzConfigFailureCount(int ezConfigFailureCount) {
        ConfigConstant.ezConfigFailureCount = ezConfigFailureCount;
    }

    public static String getThirdCategory(){
        // Returns an empty string when no category bean has been stored.
        return levelThirdBean == null? "": levelThirdBean.getCategory();
    }

    public static void setLevelThirdBean(CategoryLevelThirdBean bean) {
        levelThirdBean = bean;
    }

    public static CategoryLevelThirdBean getLevelThirdBean() {
        return levelThirdBean;
    }

    public static void setMap(Map<String, Object> map) {
        ConfigConstant.map=map;
    }

    public static Map<String, Object> getMap() {
        return map;
    }

    /**
     * Clears only the tracking map; the SSID, password, flags and category bean keep their values.
     */
    public static void clearCache() {
        setMap(null);
    }
    /**
     * Does nothing when no category bean is stored. An empty category or a zero link mode is left
     * out of the map, and an empty map is neither uploaded nor kept; for example, category "cam"
     * with linkMode 4 gives {category=cam, linkmode=4}.
     */
    public static void trackData(int linkMode) {
        CategoryLevelThirdBean bean = getLevelThirdBean();
        if (bean != null) {
            Map<String, Object> map = new HashMap<>();
            String category = bean.getCategory();
            if (!TextUtils.isEmpty(category)) {
                map.put("category", category);
            }
            if (linkMode != 0) {
                map.put("linkmode", linkMode);
            }
            if (!map.isEmpty()) {
                TuyaDataTrackManager.uploadTrackData(map);
                L.d("autoTrackData", map.toString());
                // The last uploaded map replaces any earlier one.
                setMap(map);
            }
        }
    }

    public static void trackData(ConfigModeEnum linkMode) {
        // A null mode becomes type 0, which the int overload treats as no link mode and leaves out
        // of the map.
        int linkModeType = 0;
        if (linkMode != null) {
            linkModeType = linkMode.getType();
        }
        trackData(linkModeType);
    }

    public static long getHomeId() {
        return TuyaDeviceActivatorImpl.getInstance().getCurrentHomeId();
    }

    public static boolean isSupportBluetooth() {
        // Each flag is read from PackConfig, with the app's boolean resource as the default. The
        // non-short-circuit | evaluates both lookups, and the result is true if either BLE mesh or
        // plain BLE is enabled.
        return PackConfig.getBoolean("is_need_blemesh_support", TuyaSdk
                .getApplication().getResources().getBoolean(R.bool.is_need_blemesh_support))
                | PackConfig.getBoolean("is_need_ble_support", TuyaSdk
                .getApplication().getResources().getBoolean(R.bool.is_need_ble_support));
    }

}
