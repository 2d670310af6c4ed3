/*
 * Static entry points that forward to the activator and discover singletons; starting the active
 * action records the home and listener before opening the config page.
 */
package com.tuya.smart.deviceconfig.api;

import android.app.Activity;
import android.content.Context;

public class TuyaDeviceActivatorManager {

    public static void startDeviceActiveAction(Activity ctx, long homeId, ITuyaDeviceActiveListener listener) {
        TuyaDeviceActivatorImpl.getInstance().startAction(ctx, homeId, listener);
    }

    public static ITyDiscover getDiscoverManager() {
        return TyDeviceDiscoverImpl.getInstance();
    }

    public static void startLightningConfig(Context context, String ssidName) {
        TuyaDeviceActivatorImpl.getInstance().startLightningConfig(context, ssidName);
    }

}
