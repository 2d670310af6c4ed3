/*
 * Wires the MQTT client into the app's event bus after login. init installs one listener on the
 * client helper and then starts the connection. Each received message and each connection state
 * change is reposted on the default EventBus as an EventBusBean of type EVENT_TYPE_MQTT.
 * Subscribers tell the two apart by the event code and unpack the Pair held in data.
 */
package com.fenlanor.community;

import android.content.Context;
import android.util.Pair;

import com.fenlanor.mclient.client.ZghlMqttListener;
import com.fenlanor.mclient.others.ZghlMClientHelper;
import com.fenlanor.mqttservice.paho.ZgMqttServer;
import com.fenlanor.openui.beans.EventBusBean;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录后的对讲中转：注册应用的 Mqtt 监听并连接，消息和连接状态经 EventBus 发出
 */
public class TransitCenter {

    public static final int EVENT_TYPE_MQTT = 1;
    /**
     * data 为 Pair(消息类型, 消息)
     */
    public static final int EVENT_MQTT_MESSAGE = 10002;
    /**
     * data 为 Pair(是否连接, 说明)
     */
    public static final int EVENT_MQTT_STATE = 10003;

    /**
     * Sets the listener before connectMqtt so that callbacks from the new connection already reach
     * EventBus; the context argument is not used here.
     */
    public static void init(Context context) {
        ZghlMClientHelper.getInstance().setMqttListener(new ZghlMqttListener() {
            @Override
            public void onReceiveMessage(String type, String msg) {
                // Example: a message of type "call" arrives as EventBusBean(1, 10002, Pair("call",
                // msg)).
                EventBus.getDefault().post(new EventBusBean<>(EVENT_TYPE_MQTT, EVENT_MQTT_MESSAGE, new Pair<>(type, msg)));
            }

            @Override
            public void onConnectionStateChange(boolean connected, String msg) {
                // connected is boxed into a Boolean inside the Pair, so subscribers read data as
                // Pair<Boolean, String>.
                EventBus.getDefault().post(new EventBusBean<>(EVENT_TYPE_MQTT, EVENT_MQTT_STATE, new Pair<>(connected, msg)));
            }
        });
        ZgMqttServer.getInstance().connectMqtt();
    }
}
