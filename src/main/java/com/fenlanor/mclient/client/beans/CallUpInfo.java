package com.fenlanor.mclient.client.beans;

/**
 * 保存的来电信息
 */
public class CallUpInfo {
    private String sip;
    private String url;
    private String guid;
    private String mySip;
    private String comm;
    private String name;
    private String f;
    private String timestamp;

    public CallUpInfo() {
    }

    public CallUpInfo(String sip, String url, String guid, String mySip, String comm, String name, String f, String timestamp) {
        this.sip = sip;
        this.url = url;
        this.guid = guid;
        this.mySip = mySip;
        this.comm = comm;
        this.name = name;
        this.f = f;
        this.timestamp = timestamp;
    }

    public String getSip() {
        return sip;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getMySip() {
        return mySip;
    }

    public void setMySip(String mySip) {
        this.mySip = mySip;
    }

    public String getComm() {
        return comm;
    }

    public void setComm(String comm) {
        this.comm = comm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
