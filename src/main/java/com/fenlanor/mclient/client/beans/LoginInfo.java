/*
 * Login reply. It inherits the access token and its expiry from TokenInfo and adds the user, a
 * refresh token with its own expiry, an ad token, a secret key, and the MQTT and SIP settings kept
 * as strings.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 登录返回的数据，mqtt 与 sip 为 JSON 字符串（或其 RSA 密文），过期时间为秒
 */
public class LoginInfo extends TokenInfo {
    private User user;
    private String refresh_token;
    /**
     * A long, which is 0 when the key is missing.
     */
    private long refresh_token_expire;
    private String ad_token;
    private String secret_key;
    /**
     * mqtt and sip remain plain strings in this bean; nothing here converts them into MqttInfo or
     * SipInfo.
     */
    private String mqtt;
    private String sip;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getRefresh_token_expire() {
        return refresh_token_expire;
    }

    public void setRefresh_token_expire(long refresh_token_expire) {
        this.refresh_token_expire = refresh_token_expire;
    }

    public String getAd_token() {
        return ad_token;
    }

    public void setAd_token(String ad_token) {
        this.ad_token = ad_token;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    public String getMqtt() {
        return mqtt;
    }

    public void setMqtt(String mqtt) {
        this.mqtt = mqtt;
    }

    public String getSip() {
        return sip;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }
}
