/*
 * Turns group operations for a zigbee controller into handler messages: cloud list and save calls
 * go through ZigbeeControllerGroupBusiness, and gateway add and remove calls go through the home
 * SDK's zigbee group instance. Each callback becomes resultSuccess or resultError with one of the
 * WHAT_ codes, and the presenter reads the payload from msg.obj as a Result. The only state kept
 * between calls is the single business object.
 */
package com.tuya.smart.panel.group.gateway.controller;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.bean.ZigbeeGroupCreateResultBean;

import java.util.ArrayList;
import java.util.List;

public class ZigbeeControllerGroupModel extends BaseModel implements IZigbeeControllerGroupModel {
    /**
     * Codes come in pairs per operation, odd for failure and even for success: add 1/2, remove
     * 3/4, query 5/6, save 7/8. The presenter switches on these exact values.
     */
    public final static int WHAT_ADD_ZIGBEE_DEVICE_GROUP_FAILURE = 1;
    public final static int WHAT_ADD_ZIGBEE_DEVICE_GROUP_SUCCESS = 2;
    public final static int WHAT_DEL_ZIGBEE_DEVICE_GROUP_FAILURE = 3;
    public final static int WHAT_DEL_ZIGBEE_DEVICE_GROUP_SUCCESS = 4;

    public final static int WHAT_QUERY_ZIGBEE_DEVICE_GROUP_FAILURE = 5;
    public final static int WHAT_QUERY_ZIGBEE_DEVICE_GROUP_SUCCESS = 6;

    public final static int WHAT_SAVE_ZIGBEE_DEVICE_GROUP_FAILURE = 7;
    public final static int WHAT_SAVE_ZIGBEE_DEVICE_GROUP_SUCCESS = 8;

    /**
     * Created once per model and released in onDestroy.
     */
    private ZigbeeControllerGroupBusiness mBusiness;

    public ZigbeeControllerGroupModel(Context context, SafeHandler handler) {
        super(context, handler);
        mBusiness = new ZigbeeControllerGroupBusiness();
    }


    @Override
    public void onDestroy() {
        mBusiness.onDestroy();
    }

    @Override
    public void queryZigbeeDeviceListToAddGroup(long homeId, String devId, String meshId, String categoryCode) {

        mBusiness.queryDevicesToAddGroup(homeId, devId, meshId, categoryCode, new Business.ResultListener<ArrayList<GroupDeviceRespBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<GroupDeviceRespBean> deviceRespBeans, String errorMsg) {
                // The error code and text come from the BusinessResponse, not from the errorMsg
                // argument.
                resultError(WHAT_QUERY_ZIGBEE_DEVICE_GROUP_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<GroupDeviceRespBean> deviceRespBeans, String errorMsg) {
                resultSuccess(WHAT_QUERY_ZIGBEE_DEVICE_GROUP_SUCCESS, deviceRespBeans);
            }
        });

    }

    @Override
    public void saveZigbeeDeviceListToGroup(long homeId, String devId, List<String> deviceIds, String categoryCode) {

        mBusiness.saveDevicesToGroup(homeId, devId, deviceIds, categoryCode, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                resultError(WHAT_SAVE_ZIGBEE_DEVICE_GROUP_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                // Success is reported as true whatever Boolean the server returned.
                resultSuccess(WHAT_SAVE_ZIGBEE_DEVICE_GROUP_SUCCESS, true);
            }
        });

    }


    @Override
    public void addGateWayZigbeeGroup(String meshId, String groupDeviceId, List<String> deviceIds) {
        // A null or empty list returns without posting any message, so the presenter gets neither
        // success nor failure for this call.
        if (deviceIds == null || deviceIds.size() == 0) {
            return;
        }
        // A fresh zigbee group instance is taken from the SDK for each call; the returned bean
        // lists the device ids that succeeded and failed, which the presenter reads through
        // getSuccess and getFailure.
        TuyaHomeSdk.newZigbeeGroupInstance().addDeviceToGroup(meshId, deviceIds, groupDeviceId, new ITuyaResultCallback<ZigbeeGroupCreateResultBean>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                resultError(WHAT_ADD_ZIGBEE_DEVICE_GROUP_FAILURE, errorCode, errorMessage);
            }

            @Override
            public void onSuccess(ZigbeeGroupCreateResultBean result) {
                resultSuccess(WHAT_ADD_ZIGBEE_DEVICE_GROUP_SUCCESS, result);
            }

        });
    }

    @Override
    public void delGateWayZigbeeGroup(String meshId, String groupDeviceId, List<String> deviceIds) {
        // Same empty-list guard as the add path: nothing is sent and no message follows.
        if (deviceIds == null || deviceIds.size() == 0) {
            return;
        }
        TuyaHomeSdk.newZigbeeGroupInstance().delDeviceToGroup(meshId, deviceIds, groupDeviceId, new ITuyaResultCallback<ZigbeeGroupCreateResultBean>() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {

                        // Removal errors use their own code 3, so the presenter can still go on
                        // with pending additions.
                        resultError(WHAT_DEL_ZIGBEE_DEVICE_GROUP_FAILURE, errorCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(ZigbeeGroupCreateResultBean result) {
                        resultSuccess(WHAT_DEL_ZIGBEE_DEVICE_GROUP_SUCCESS, result);
                    }

                }
        );
    }

}
