/*
 * Issues two session-bound server calls that attach a device to a home: one by pairing token and
 * device id, and one for NB devices by an identifier posted as hid. Both requests run
 * asynchronously and report through the listener they are given.
 */
package com.tuya.smart.deviceconfig.data.business;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;
import com.tuya.smart.deviceconfig.base.bean.CommonDeviceBean;
import com.tuya.smart.sdk.bean.DeviceBean;

public class MobileBindBusiness extends Business {

    public void deviceBind(long homeId, String token, String devId, String timeZoneId, ResultListener<CommonDeviceBean> callBack) {
        TuyaApiParams apiParams = new ApiParams("tuya.m.device.user.bind", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("token", token);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("timeZone", timeZoneId);
        // The home id is sent as the request's gid, not as post data.
        apiParams.setGid(homeId);
        asyncRequest(apiParams, CommonDeviceBean.class, callBack);
    }

    public void startNBConfig(String nbUrl, long homeId, String timeZoneId, ResultListener<DeviceBean> listener) {
        TuyaApiParams apiParams = new ApiParams("tuya.m.nb.device.user.bind", "1.0");
        apiParams.setSessionRequire(true);
        // The NB identifier goes out under the post key hid.
        apiParams.putPostData("hid", nbUrl);
        apiParams.putPostData("timeZone", timeZoneId);
        apiParams.setGid(homeId);
        asyncRequest(apiParams, DeviceBean.class, listener);
    }
}
