/*
 * A Wi-Fi group data model that asks the home SDK to create a group, list the devices eligible for
 * a group, or save a device selection into a group. Each request goes through one lazily created
 * ITuyaWifiGroup instance. Each SDK callback is turned into a failure or success result tagged
 * with one of the WHAT_ codes below. The presenter built this model with its own handler and
 * switches on the same codes in handleMessage.
 */
package com.tuya.smart.panel.group.wifi;

import android.content.Context;

import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ITuyaWifiGroup;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

public class GroupWifiDeviceListModel extends BaseModel implements IGroupWifiDeviceListModel {

    /**
     * Message codes for the results, one failure and one success code per operation. The
     * presenter's handleMessage matches on these exact values, so they must stay distinct.
     */
    public static final int WHAT_CREATE_WIFI_DEVICE_GROUP_FAILURE = 1;
    public static final int WHAT_CREATE_WIFI_DEVICE_GROUP_SUCCESS = 2;

    public static final int WHAT_QUERY_WIFI_DEVICE_GROUP_FAILURE = 3;
    public static final int WHAT_QUERY_WIFI_DEVICE_GROUP_SUCCESS = 4;

    public static final int WHAT_SAVE_WIFI_DEVICE_GROUP_FAILURE = 5;
    public static final int WHAT_SAVE_WIFI_DEVICE_GROUP_SUCCESS = 6;

    /**
     * Created on the first request and then reused. The first call decides whether it is bound to
     * a group id, and later calls reuse it whatever groupId they pass.
     */
    private ITuyaWifiGroup mTuyaWifiGroup;

    public GroupWifiDeviceListModel(Context context, SafeHandler handler) {
        super(context, handler);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void createWifiGroup(long homeId, String name, String productId, List<String> devIds) {
        // A new group has no id yet, so the id-less instance is created.
        if (mTuyaWifiGroup == null) {
            mTuyaWifiGroup = TuyaHomeSdk.newWifiGroupInstance();
        }
        // On success the SDK reports the new group's id, which becomes the result object for the
        // presenter.
        mTuyaWifiGroup.createWifiGroup(homeId, name, productId, devIds, new ITuyaResultCallback<Long>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                resultError(WHAT_CREATE_WIFI_DEVICE_GROUP_FAILURE, errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Long groupId) {
                resultSuccess(WHAT_CREATE_WIFI_DEVICE_GROUP_SUCCESS, groupId);
            }
        });
    }

    @Override
    public void queryWifiGroupDeviceList(long homeId, String productId, long groupId) {
        // The instance is bound to groupId only when no instance exists yet and the id is not the
        // sentinel.
        if (mTuyaWifiGroup == null) {
            // -1 means no group exists yet
            if (groupId == -1) {
                mTuyaWifiGroup = TuyaHomeSdk.newWifiGroupInstance();
            } else {
                mTuyaWifiGroup = TuyaHomeSdk.newWifiGroupInstance(groupId);
            }
        }
        mTuyaWifiGroup.queryWifiGroupDeviceList(homeId, productId, groupId, new ITuyaResultCallback<List<GroupDeviceBean>>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                resultError(WHAT_QUERY_WIFI_DEVICE_GROUP_FAILURE, errorCode, errorMessage);
            }

            @Override
            public void onSuccess(List<GroupDeviceBean> beans) {
                resultSuccess(WHAT_QUERY_WIFI_DEVICE_GROUP_SUCCESS, beans);
            }
        });
    }

    @Override
    public void saveDevicesToWifiGroup(long homeId, List<String> devIds, long groupId) {
        // Saving always targets an existing group, so a fresh instance is bound to groupId.
        if (mTuyaWifiGroup == null) {
            mTuyaWifiGroup = TuyaHomeSdk.newWifiGroupInstance(groupId);
        }
        mTuyaWifiGroup.saveDevicesToWifiGroup(homeId, devIds, groupId, new ITuyaResultCallback<Boolean>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                resultError(WHAT_SAVE_WIFI_DEVICE_GROUP_FAILURE, errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Boolean result) {
                resultSuccess(WHAT_SAVE_WIFI_DEVICE_GROUP_SUCCESS, result);
            }
        });
    }


}
