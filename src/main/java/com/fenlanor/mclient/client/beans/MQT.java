/*
 * Immutable wrapper around one message string sent to a door unit.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 发给门口机的消息内容
 */
public class MQT {
    private final String msg;

    public MQT(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
