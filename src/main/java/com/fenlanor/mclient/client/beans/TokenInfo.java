/*
 * Access token and its expiry in seconds, as returned on refresh; LoginInfo extends it for the
 * full login reply.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 刷新后的登录令牌
 */
public class TokenInfo {
    private String access_token;
    /**
     * A long, which is 0 when the key is missing.
     */
    private long access_token_expire;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public long getAccess_token_expire() {
        return access_token_expire;
    }

    public void setAccess_token_expire(long access_token_expire) {
        this.access_token_expire = access_token_expire;
    }
}
