/*
 * Singleton that links a caller to the device configuration flow. startAction stores a home id and
 * listener, then opens the "config_device" route. Configuration code later calls the notify
 * methods, which forward to the listener only when one is set. DeviceConfigService is looked up
 * once in the constructor, and lightning config does nothing if that lookup failed.
 */
package com.tuya.smart.deviceconfig.api;

import android.app.Activity;
import android.content.Context;

import com.tuya.smart.api.router.UrlRouter;
import com.tuya.smart.api.service.MicroServiceManager;
import com.tuya.smart.commonbiz.api.family.AbsFamilyService;

import java.util.List;

public class TuyaDeviceActivatorImpl {
    /**
     * Fallback home id set by startAction; 0 (NONE_FAMILY_ID) means no home.
     */
    private long currentHomeId = NONE_FAMILY_ID;
    private ITuyaDeviceActiveListener listener;
    private DeviceConfigService mDeviceConfigService;
    public static final long NONE_FAMILY_ID = 0;

    /**
     * The holder's static field is initialised on the first getInstance call, and JVM class
     * initialisation runs it exactly once.
     */
    private static class SingletonClassInstance {
        private static final TuyaDeviceActivatorImpl instance = new TuyaDeviceActivatorImpl();
    }

    public static TuyaDeviceActivatorImpl getInstance() {
        return SingletonClassInstance.instance;
    }

    private TuyaDeviceActivatorImpl() {
        mDeviceConfigService =
                (DeviceConfigService) MicroServiceManager.getInstance().findServiceByInterface(DeviceConfigService.class.getName());
    }

    /**
     * The family service's id wins when it is non-zero. For example, it returns 7 and the result
     * is 7. If the service is missing or returns 0 after startAction(…, 42, …), the result is 42.
     */
    public long getCurrentHomeId() {
        long homeId;
        AbsFamilyService absFamilyService =
                (AbsFamilyService) MicroServiceManager.getInstance().findServiceByInterface(AbsFamilyService.class.getName());
        if (absFamilyService != null) {
            homeId = absFamilyService.getCurrentHomeId();
        } else {
            homeId = NONE_FAMILY_ID;
        }
        if (homeId == NONE_FAMILY_ID) {
            homeId = currentHomeId;
        }
        return homeId;
    }

    public void activeDeviceSuccess(List<String> devIdList) {
        if (listener != null) {
            listener.onDevicesAdd(devIdList);
        }
    }

    public void openDevicePanel(String devId) {
        if (listener != null) {
            listener.onOpenDevicePanel(devId);
        }
    }

    public void refreshRoomData() {
        if (listener != null) {
            listener.onRoomDataUpdate();
        }
    }

    public void onExitConfigBiz() {
        if (listener != null) {
            listener.onExitConfigBiz();
        }
    }

    /**
     * Each call replaces the previous listener. Fields are set before routing so the flow finds
     * them as soon as it starts.
     */
    void startAction(Activity ctx, long homeId, ITuyaDeviceActiveListener listener) {
        this.currentHomeId = homeId;
        this.listener = listener;
        UrlRouter.execute(UrlRouter.makeBuilder(ctx, "config_device"));
    }

    public void startLightningConfig(Context context, String ssidName) {
        if (mDeviceConfigService != null) {
            mDeviceConfigService.startLightningConfig(context, ssidName);
        }
    }
}
