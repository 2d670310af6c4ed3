/*
 * Mutable bean for a door-unit call message. It holds eight strings with plain getters and
 * setters: sender f, sip, url, guid, mySip, comm, name and timestamp. CallUpInfo extends it to
 * keep a received call.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 门口机呼叫消息的内容
 */
public class MQFromPY {
    /**
     * The timestamp is a string and is never converted to a number in this class.
     */
    private String timestamp;
    private String f;
    private String sip;
    private String url;
    private String guid;
    private String mySip;
    private String comm;
    private String name;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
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
}
