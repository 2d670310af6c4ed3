/*
 * Record of a stored incoming call. It adds only a constructor that fills all eight MQFromPY
 * fields.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 保存的来电信息：呼叫消息的内容及发送者
 */
public class CallUpInfo extends MQFromPY {

    public CallUpInfo() {
    }

    /**
     * The argument order differs from the field order in MQFromPY: timestamp comes last here.
     */
    public CallUpInfo(String sip, String url, String guid, String mySip, String comm, String name, String f, String timestamp) {
        setSip(sip);
        setUrl(url);
        setGuid(guid);
        setMySip(mySip);
        setComm(comm);
        setName(name);
        setF(f);
        setTimestamp(timestamp);
    }
}
