/*
 * Thin wrappers over four server APIs used by the OTA screens: reading and saving the
 * automatic-upgrade switch, reading upgrade progress, and checking RSSI support. Each method
 * builds ApiParams with its API name and version "1.0" and posts the device id plus any extra
 * field. It then hands the request to Business.asyncRequest, which delivers the response parsed as
 * the given class to the listener. Three of the calls mark the request as needing a session, while
 * queryOtaProgress leaves that setting unchanged.
 */
package com.tuya.smart.panel.newota.business;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.interior.device.bean.OtaAutoUpgradeRespBean;
import com.tuya.smart.panel.newota.bean.OTAProgressBean;
import com.tuya.smart.panel.newota.bean.RssiSupportBean;

public class OTABusiness extends Business {

    /**
     * API names sent as the request's method identifier, paired with version "1.0" at each call
     * site.
     */
    private static final String TUYA_M_DEVICE_UPGRADE_AUTO_SWITCH_GET = "tuya.m.device.upgrade.auto.switch.get";

    private static final String TUYA_M_DEVICE_UPGRADE_AUTO_SWITCH_SAVE = "tuya.m.device.upgrade.auto.switch.save";

    private static final String QUERY_OTA_PROGRESS = "tuya.m.device.upgrade.process.info";

    private static final String QUERY_RSSI = "tuya.m.device.upgrade.rssi.info.query";

    public void checkAutoUpgradeState(String devId, ResultListener<OtaAutoUpgradeRespBean> listener) {
        TuyaApiParams apiParams = new ApiParams(TUYA_M_DEVICE_UPGRADE_AUTO_SWITCH_GET, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        asyncRequest(apiParams, OtaAutoUpgradeRespBean.class, listener);
    }

    /**
     * The integer value is posted exactly as given, and the listener receives the server's Boolean
     * result.
     */
    public void switchAutoUpgradeState(String devId, int value, ResultListener<Boolean> listener) {
        TuyaApiParams apiParams = new ApiParams(TUYA_M_DEVICE_UPGRADE_AUTO_SWITCH_SAVE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("value", value);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * The type field is passed through unchanged alongside the device id.
     */
    public void queryOtaProgress(String devId, int type, ResultListener<OTAProgressBean> listener) {
        TuyaApiParams apiParams = new ApiParams(QUERY_OTA_PROGRESS, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("type", type);
        asyncRequest(apiParams, OTAProgressBean.class, listener);
    }

    public void queryRssiSupport(String devId, ResultListener<RssiSupportBean> listener) {
        TuyaApiParams apiParams = new ApiParams(QUERY_RSSI, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, RssiSupportBean.class, listener);
    }

}
