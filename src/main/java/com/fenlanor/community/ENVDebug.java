/*
 * Describes one environment that the debug screen can select, as an immutable set of an id, a
 * display name and a base URL. Entries with envType 1 also carry the open-platform appId and
 * appSecret. The three-argument constructor produces a private environment.
 */
package com.fenlanor.community;

/**
 * 调试环境：envType 为 1 的是开放平台环境，用 appId、appSecret 授权；其余为私有化环境
 */
public class ENVDebug {

    private final int id;
    private final String name;
    private final String baseUrl;
    private final int envType;
    private final String appId;
    private final String appSecret;

    /**
     * Delegates with envType 0 and empty appId and appSecret, so any entry built this way counts
     * as a private environment.
     */
    public ENVDebug(int id, String name, String baseUrl) {
        this(id, name, baseUrl, 0, "", "");
    }

    public ENVDebug(int id, String name, String baseUrl, int envType, String appId, String appSecret) {
        this.id = id;
        this.name = name;
        this.baseUrl = baseUrl;
        this.envType = envType;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getEnvType() {
        return envType;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public String toString() {
        // Prints id, name, baseUrl and envType only; appId and appSecret are not part of the text.
        return "ENVDebug{id=" + id + ", name=" + name + ", baseUrl=" + baseUrl + ", envType=" + envType + "}";
    }
}
