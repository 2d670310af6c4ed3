/*
 * Common app configuration; ad_host is its only field.
 */
package com.fenlanor.mclient.client.beans;

/**
 * APP 常用配置
 */
public class AppConfigInfo {
    private String ad_host;

    public String getAd_host() {
        return ad_host;
    }

    public void setAd_host(String ad_host) {
        this.ad_host = ad_host;
    }
}
