/*
 * SIP server address, port and password, with the port held as a string rather than a number.
 */
package com.fenlanor.mclient.client.beans;

/**
 * Sip 信息
 */
public class SipInfo {
    private String ip;
    private String port;
    private String password;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
