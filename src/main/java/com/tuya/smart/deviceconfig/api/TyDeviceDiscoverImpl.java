/*
 * Implements ITyDiscover by forwarding scan start, scan stop and the response view to a
 * TyDeviceDiscoverService. That service is looked up once when the singleton is built. If it was
 * not registered then, every call stays a no-op for the life of the process.
 */
package com.tuya.smart.deviceconfig.api;

import android.app.Activity;

import com.tuya.smart.api.service.MicroServiceManager;

class TyDeviceDiscoverImpl implements ITyDiscover {

    private TyDeviceDiscoverService mTyDeviceDiscoverService;

    /**
     * The holder class delays construction, and so the service lookup, until the first getInstance
     * call.
     */
    private static class SingletonClassInstance {
        private static final TyDeviceDiscoverImpl instance = new TyDeviceDiscoverImpl();
    }

    public static ITyDiscover getInstance() {
        return SingletonClassInstance.instance;
    }

    private TyDeviceDiscoverImpl() {
        mTyDeviceDiscoverService =
                (TyDeviceDiscoverService) MicroServiceManager.getInstance().findServiceByInterface(TyDeviceDiscoverService.class.getName());
    }

    @Override
    public void startScan(IResponse response) {
        if (mTyDeviceDiscoverService != null) {
            mTyDeviceDiscoverService.startScan(response);
        }
    }

    @Override
    public void stopScan() {
        if (mTyDeviceDiscoverService != null) {
            mTyDeviceDiscoverService.stopScan();
        }
    }

    @Override
    public void popResponseView(Activity ctx) {
        if (mTyDeviceDiscoverService != null) {
            mTyDeviceDiscoverService.popResponseView(ctx);
        }
    }
}
