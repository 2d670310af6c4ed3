/*
 * Per-install identifier. It is read from global preferences; on first use a random UUID is
 * generated and stored under app_uuid, so later calls return the same value.
 */
package com.fenlanor.mclient.client.utils;

import com.fenlanor.mclient.utils.SpUtil;

import java.util.UUID;

/**
 * 安装标识，首次使用时生成并保存
 */
public class AppUUID {

    private static final String KEY_APP_UUID = "app_uuid";

    public static String getUUID() {
        String uuid = (String) SpUtil.getGlobal(KEY_APP_UUID, "");
        // A missing key returns the "" default, which triggers generation.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SpUtil.putGlobal(KEY_APP_UUID, uuid);
        }
        return uuid;
    }
}
