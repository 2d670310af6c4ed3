/*
 * Immutable generic event carrier. type and code are fixed ints for subscribers to switch on, and
 * data may be any payload, null included.
 */
package com.fenlanor.openui.beans;

/**
 * EventBus 事件：type 事件类别，code 事件码，data 内容
 */
public class EventBusBean<T> {

    private final int type;
    private final int code;
    private final T data;

    public EventBusBean(int type, int code, T data) {
        this.type = type;
        this.code = code;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
