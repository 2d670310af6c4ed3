/*
 * Entry point of the client library. The static init methods store the application context and
 * then either request cloud authorization (init) or save a private base URL (initPrivate). The
 * instance methods all delegate to the ZghlMClientHelper singleton. In both init paths
 * UtilsLib.init runs first, so the context is stored before the helper is used.
 */
package com.fenlanor.mclient.client;

import android.content.Context;

import com.fenlanor.mclient.client.beans.MQFromPY;
import com.fenlanor.mclient.client.utils.LogUtil;
import com.fenlanor.mclient.client.utils.UtilsLib;
import com.fenlanor.mclient.others.ZghlMClientHelper;

/**
 * 客户端入口，初始化后的调用交给 ZghlMClientHelper
 */
public class ZghlMClient {

    private static ZghlMClient instance;

    /**
     * Lazily creates the single instance under a class lock and checks a second time inside it, so
     * concurrent first calls create only one.
     */
    public static ZghlMClient getInstance() {
        if (instance == null) {
            synchronized (ZghlMClient.class) {
                if (instance == null) {
                    instance = new ZghlMClient();
                }
            }
        }
        return instance;
    }

    /**
     * 日志开关
     *
     * @param debug
     */
    public static void setDebug(boolean debug) {
        // Static flag read by every LogUtil.e call; when it is false nothing is logged.
        LogUtil.isDebug = debug;
    }

    /**
     * 云端初始化：保存应用上下文后获取云端授权
     *
     * @param context
     * @param appId
     * @param appSecret
     * @param oauthUrl 授权服务器链接
     * @param listener
     */
    public static void init(Context context, String appId, String appSecret, String oauthUrl, ZghlStateListener listener) {
        UtilsLib.init(context);
        // The listener receives the outcome of the authorization request made through the helper.
        ZghlMClientHelper.getInstance().fetchOauth(appId, appSecret, oauthUrl, true, listener);
    }

    /**
     * 私有化初始化：保存应用上下文和基础地址，无需授权
     *
     * @param context
     * @param baseUrl
     * @param privatePath
     */
    public static void initPrivate(Context context, String baseUrl, String privatePath) {
        UtilsLib.init(context);
        // Only stores baseUrl and privatePath in the helper; no authorization request is made on
        // this path.
        ZghlMClientHelper.getInstance().saveBaseUrl(baseUrl, privatePath);
    }

    /**
     * 重新获取云端授权
     *
     * @param listener 可为空
     */
    public void autoOauthorization(ZghlStateListener listener) {
        ZghlMClientHelper.getInstance().refreshOauth(listener);
    }

    public ZghlMqttListener getMqttListener() {
        return ZghlMClientHelper.getInstance().getMqttListener();
    }

    /**
     * 退出登录，清除用户数据
     */
    public void logout() {
        ZghlMClientHelper.getInstance().clearSession();
    }

    public void saveCallUpInfo(MQFromPY m) {
        ZghlMClientHelper.getInstance().saveCallUpInfo(m);
    }
}
