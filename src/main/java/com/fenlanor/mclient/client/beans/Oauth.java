/*
 * Cloud authorization result: an access token with its type and expiry, plus a host and path that
 * come back in the same reply.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 云端授权，expires 为过期时间（秒）
 */
public class Oauth {
    private String access_token;
    private String token_type;
    /**
     * A long, which is 0 when the key is missing.
     */
    private long expires;
    /**
     * The host and path arrive with the token rather than from ZGUrlConstants.
     */
    private String host;
    private String path;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
