/*
 * Binds GPRS and NB-IoT devices to a home through server calls, then confirms each bind by
 * querying the device through the home SDK's data instance before reporting. Both flows end in the
 * same IDataCallBack: onSuccess receives the device id from the query result. onError receives the
 * server's error, a local "110110" code when the response carries no bean, or the query's error.
 * The shared MobileBindBusiness is released in onDestroy, while the ConfigBusiness created for
 * each NB call is not kept.
 */
package com.tuya.smart.deviceconfig.data.model;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.deviceconfig.base.bean.CommonDeviceBean;
import com.tuya.smart.deviceconfig.base.busniess.ConfigBusiness;
import com.tuya.smart.deviceconfig.data.business.MobileBindBusiness;
import com.tuya.smart.deviceconfig.data.callback.IDataCallBack;
import com.tuya.smart.deviceconfig.data.imodel.IDeviceBindModel;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public class DeviceBindModel implements IDeviceBindModel {

    /**
     * One business object is reused across GPRS binds, and it is the one that onDestroy releases.
     */
    private MobileBindBusiness mBusiness = new MobileBindBusiness();

    @Override
    public void bindGprsDevice(long homeId, String token, String timeZoneId, IDataCallBack callBack) {
        // The token is passed as both the token and the devId argument.
        mBusiness.deviceBind(homeId, token, token, timeZoneId, new Business.ResultListener<CommonDeviceBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, CommonDeviceBean commonBean, String apiName) {
                callBack.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, CommonDeviceBean commonBean, String apiName) {
                // A success response without a bean is reported as an error with the local code
                // 110110.
                if (commonBean == null) {
                    callBack.onError("110110", "data is null");
                    return;
                }
                // Success is reported only after queryDev resolves, and the id comes from the
                // queried DeviceBean rather than from the bind response.
                TuyaHomeSdk.getDataInstance().queryDev(commonBean.getDevId(), new ITuyaDataCallback<DeviceBean>() {
                    @Override
                    public void onSuccess(DeviceBean result) {
                        callBack.onSuccess(result.getDevId());
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        callBack.onError(errorCode, errorMessage);
                    }
                });
            }
        });
    }

    @Override
    public void bindNbiotDevice(long homeId, String hid, String timeZoneId, IDataCallBack callBack) {
        // A new ConfigBusiness is created for each call and is not kept, so onDestroy does not
        // reach it.
        ConfigBusiness business = new ConfigBusiness();
        business.startNBConfig(hid, homeId, timeZoneId, new Business.ResultListener<DeviceBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, DeviceBean devBean, String apiName) {
                callBack.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, DeviceBean devBean, String apiName) {
                if (devBean == null) {
                    callBack.onError("110110", "data is null");
                    return;
                }
                // Uses the same confirmation step as the GPRS path, keyed by the returned bean's
                // device id.
                TuyaHomeSdk.getDataInstance().queryDev(devBean.getDevId(), new ITuyaDataCallback<DeviceBean>() {
                    @Override
                    public void onSuccess(DeviceBean result) {
                        callBack.onSuccess(result.getDevId());
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        callBack.onError(errorCode, errorMessage);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        mBusiness.onDestroy();
    }

}
