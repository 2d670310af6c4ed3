/*
 * Sets up the whole app process. It publishes the instance through static fields, installs
 * MultiDex, starts the preference store and configures the client library, the package name and
 * the app's legal URLs. Push and TransitCenter start only if the stored preferences say a user is
 * logged in. onCreate runs in a fixed order: preferences are initialised before the login flag is
 * read, and initConfig runs before any code that depends on the login state.
 */
package com.fenlanor.community;

import android.content.Context;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.fenlanor.jpush.ZgPushUtil;
import com.fenlanor.mclient.client.ZghlMClient;
import com.fenlanor.mclient.client.utils.LogUtil;
import com.fenlanor.mclient.client.utils.ZghlUtil;
import com.fenlanor.openui.ZgAppConfig;
import com.fenlanor.openui.ZgUIApplication;
import com.fenlanor.openui.utils.ZGSpUtil;

public class ZgApplication extends ZgUIApplication {

    /**
     * Assigned in onCreate, so it and the instance from getInstance are null until the application
     * has been created.
     */
    public static Context appContext;
    private static ZgApplication instance;
    public static boolean isDebug;

    private boolean isLogin;

    public static Context getAppContext() {
        return appContext;
    }

    public static ZgApplication getInstance() {
        return instance;
    }

    private void initConfig() {
        ZghlUtil.setPackage("mijiashequ");
        if(TextUtils.equals("mijiashequ","xiaowo")){
            ZghlUtil.setPackage("littlesnail");
        }
        if(TextUtils.equals("mijiashequ","wistate")){
            ZgAppConfig.specialFlavor=true;
        }
        ZGUrlConstants.initUrl(TextUtils.equals("mijiashequ", "gxymj"), "https://api.platform.example");
        // This depends on the base URL that initUrl computed on the line before, so the two calls
        // must stay in this order.
        ZghlMClient.initPrivate(this, ZGUrlConstants.baseUrl, ZGUrlConstants.getPrivatePath());

        ZgAppConfig.wxAppId = "YOUR_WECHAT_APP_ID";
        ZgAppConfig.agreementUrl = "https://static.platform.example/agreement_mijiashequ.html";
        ZgAppConfig.privacyUrl = "https://static.platform.example/policy_mijiashequ.html";
        ZgAppConfig.cancelAccountUrl = "https://static.platform.example/usercansel_mijiashequ.html";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate, so that classes in
        // secondary dex files can load on older devices.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        instance = this;
        // The store must be ready before ZGSpUtil.get reads the login flag further down.
        ZGSpUtil.init(this);
        ZghlMClient.setDebug(isDebug);
        initConfig();
        // A missing key gives Boolean.FALSE, so a fresh install counts as logged out.
        isLogin = (Boolean) ZGSpUtil.get("sp_islogin", Boolean.FALSE);
        LogUtil.e("zg", "ZgApplication isLogin=" + isLogin);
        // Logged-out starts skip TransitCenter and push entirely.
        if(isLogin){
            TransitCenter.init(this);
            ZgPushUtil.init(this);
            ZgPushUtil.setDebugMode(false);
        }
    }
}
