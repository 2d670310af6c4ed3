/*
 * Callbacks for incoming MQTT messages, keyed by type, and for connection state changes with a
 * note.
 */
package com.fenlanor.mclient.client;

/**
 * Mqtt 消息与连接状态监听
 */
public interface ZghlMqttListener {

    void onReceiveMessage(String type, String msg);

    void onConnectionStateChange(boolean connected, String msg);
}
