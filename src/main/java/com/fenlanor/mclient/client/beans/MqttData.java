/*
 * General MQTT envelope: string sender f, receiver t and command c, plus an untyped body m.
 */
package com.fenlanor.mclient.client.beans;

/**
 * Mqtt 消息：f 发送者，t 接收者，c 指令，m 内容
 */
public class MqttData {
    private String f;
    private String t;
    private String c;
    /**
     * m is an Object, so its type is whatever the sender sets; after fastjson parsing it comes
     * back as a generic JSON value.
     */
    private Object m;

    public MqttData() {
    }

    public MqttData(String f, String t, String c, Object m) {
        this.f = f;
        this.t = t;
        this.c = c;
        this.m = m;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public Object getM() {
        return m;
    }

    public void setM(Object m) {
        this.m = m;
    }
}
