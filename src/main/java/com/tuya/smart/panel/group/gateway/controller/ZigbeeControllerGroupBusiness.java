/*
 * Builds and sends two asynchronous group requests through the Business base class: one fetches
 * the devices that can join a controller's group, and the other stores the chosen device ids for
 * that controller. Results reach the caller only through the supplied ResultListener.
 */
package com.tuya.smart.panel.group.gateway.controller;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaApiParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the group API requests. Every call requires a logged-in session and sends the home id as
 * the request gid.
 */
public class ZigbeeControllerGroupBusiness extends Business {
    /**
     * The reply is parsed as a list of GroupDeviceRespBean.
     */
    public void queryDevicesToAddGroup(long homeId, String requestDevId, String meshId, String categoryCode, ResultListener<ArrayList<GroupDeviceRespBean>> resultListener) {
        TuyaApiParams apiParams = new ApiParams("tuya.m.device.group.dev.list", "1.0");
        apiParams.setSessionRequire(true);
        // The controller id, mesh id and category code are posted as given, with no null or empty
        // checks here.
        apiParams.putPostData("devId", requestDevId);
        apiParams.putPostData("meshId", meshId);
        apiParams.putPostData("categoryCode", categoryCode);
        apiParams.setGid(homeId);
        asyncArrayList(apiParams, GroupDeviceRespBean.class, resultListener);
    }

    public void saveDevicesToGroup(long homeId, String requestDevId, List<String> deviceIds, String categoryCode, ResultListener<Boolean> resultListener) {
        TuyaApiParams apiParams = new ApiParams("tuya.m.device.group.relations.save", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", requestDevId);
        apiParams.putPostData("devIds", deviceIds);
        apiParams.putPostData("categoryCode", categoryCode);
        apiParams.setGid(homeId);
        // The reply body is parsed as one Boolean rather than as a list.
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

}
