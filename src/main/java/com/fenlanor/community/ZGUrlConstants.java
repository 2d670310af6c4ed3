/*
 * Holds the server base URL and the API path prefix chosen at startup, and builds the fixed list
 * of environments shown on the debug screen. initUrl must run before baseUrl or getPrivatePath are
 * read. Until then baseUrl is null and privatePath is /api/v1.
 */
package com.fenlanor.community;

import android.content.Context;

import com.fenlanor.mclient.others.UrlConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器地址。基础地址取调试界面保存在 debug_sp 中的 base_url，没有时用正式地址；调试环境的地址在
 * 平台地址（设置 fenlanor.platform.url）下。
 */
public class ZGUrlConstants {

    public static String baseUrl;
    private static String privatePath = "/api/v1";

    private static final String OPEN_APP_ID = "YOUR_OPEN_APP_ID";
    private static final String OPEN_APP_SECRET = "YOUR_OPEN_APP_SECRET";

    public static void initUrl(boolean isGxymjFlavor, String releaseUrl) {
        // A base_url saved by the debug screen overrides releaseUrl; releaseUrl is used only when
        // that key is absent.
        baseUrl = ZgApplication.getAppContext().getSharedPreferences("debug_sp", Context.MODE_PRIVATE)
                .getString("base_url", releaseUrl);
        // The flavor decides the prefix, e.g. true gives /gxymj/api/v1.
        privatePath = isGxymjFlavor ? "/gxymj/api/v1" : "/api/v1";
    }

    public static String getPrivatePath() {
        return privatePath;
    }

    /**
     * id 与调试界面的单选按钮对应
     */
    public static List<ENVDebug> getDebugEnvList() {
        // Every entry except id 0 is a path under the configured platform URL. The envType 1
        // entries, ids 4, 5, 6, 7 and 9, carry the open app credentials.
        String platform = UrlConfig.getPlatformUrl();
        List<ENVDebug> list = new ArrayList<>();
        list.add(new ENVDebug(0, "正式环境", "https://api.platform.example"));
        list.add(new ENVDebug(1, "预发布环境", platform + "/pre"));
        list.add(new ENVDebug(2, "开发环境", platform + "/dev"));
        list.add(new ENVDebug(3, "测试环境", platform + "/test"));
        list.add(new ENVDebug(4, "开放平台正式环境", platform + "/open", 1, OPEN_APP_ID, OPEN_APP_SECRET));
        list.add(new ENVDebug(5, "开放平台预发布环境", platform + "/pre_open", 1, OPEN_APP_ID, OPEN_APP_SECRET));
        list.add(new ENVDebug(6, "开放平台预发布沙箱", platform + "/pre_open_sandbox", 1, OPEN_APP_ID, OPEN_APP_SECRET));
        list.add(new ENVDebug(7, "开放平台开发环境", platform + "/dev_open", 1, OPEN_APP_ID, OPEN_APP_SECRET));
        list.add(new ENVDebug(8, "私有化部署", platform + "/private_fs"));
        list.add(new ENVDebug(9, "开放平台正式沙箱", platform + "/open_sandbox", 1, OPEN_APP_ID, OPEN_APP_SECRET));
        return list;
    }
}
