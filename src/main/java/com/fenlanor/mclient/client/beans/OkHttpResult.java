/*
 * Envelope of a server reply. data and content are raw strings that need a second parse, e.g. with
 * NetDataFormat.getDataByT.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 服务器返回的数据格式 {code,msg,data,content}
 */
public class OkHttpResult {
    /**
     * An int, which is 0 when the key is missing.
     */
    private int code;
    private String msg;
    private String data;
    private String content;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
