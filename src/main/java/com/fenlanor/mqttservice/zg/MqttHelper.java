/*
 * Singleton that owns one Paho async MQTT client. connect reads the broker, credentials and
 * publish topic from the login data, subscribes to the stored topics on success, and only then
 * reports state 1. Paho calls back on its own threads, so each listener call is posted to the
 * main-looper Handler created in connect. connect must therefore run before any state or message
 * can be delivered. publish and publishToTopic send at QoS 1, not retained, through the client
 * that connect built.
 */
package com.fenlanor.mqttservice.zg;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.fenlanor.mclient.client.beans.MqttData;
import com.fenlanor.mclient.client.beans.MqttInfo;
import com.fenlanor.mclient.client.utils.LogUtil;
import com.fenlanor.mclient.client.utils.NetDataFormat;
import com.fenlanor.mclient.others.ZghlMClientHelper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Paho 客户端：按登录保存的 MqttInfo 连接，订阅 getMqttTopics() 的主题。状态 1 已连接，0 连接断开或失败，
 * 2 已关闭；消息解析为 MqttData 后在主线程交给监听。
 */
public class MqttHelper implements MqttCallback {

    private static final String TAG = "MqttHelper";

    public interface MqttListener {
        void onMqttMessage(MqttData msgData);

        void onMqttStateMessage(int state, String msg);
    }

    private static MqttHelper instance;
    private MqttListener mqttListener;
    private MqttAsyncClient client;
    /**
     * Bound to the main looper in connect; notifyState and messageArrived post through it.
     */
    private Handler handler;
    /**
     * Copied from MqttInfo on each connect; empty before the first.
     */
    private String clientId = "";
    private String publishTopic = "";

    public static synchronized MqttHelper getInstance() {
        // Created lazily under the class lock and never reset, so listener, ids and client carry
        // across logins.
        if (instance == null) {
            instance = new MqttHelper();
        }
        return instance;
    }

    public void setMqttListener(MqttListener listener) {
        mqttListener = listener;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void connect(Context context) {
        // Created before the MqttInfo check so that the failure notice below can still be posted.
        handler = new Handler(context.getMainLooper());
        MqttInfo mqttInfo = ZghlMClientHelper.getInstance().getMqttInfo();
        if (mqttInfo == null) {
            notifyState(0, "no mqtt info");
            return;
        }
        clientId = mqttInfo.getClient_id();
        publishTopic = mqttInfo.getPublish_topic();
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions between connections, which is why
        // a successful connect subscribes every time.
        options.setCleanSession(true);
        // Credentials are sent only when a username is present, and then the password must be
        // non-null for toCharArray.
        if (!TextUtils.isEmpty(mqttInfo.getUsername())) {
            options.setUserName(mqttInfo.getUsername());
            options.setPassword(mqttInfo.getPassword().toCharArray());
        }
        try {
            // Each connect builds a new client and does not close the previous one, so call
            // disconnect before connecting again.
            client = new MqttAsyncClient(mqttInfo.getHost(), clientId, new MemoryPersistence());
            client.setCallback(this);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // State 1 waits until the subscribe attempt finishes, whether it succeeds or
                    // fails.
                    subscribe(new Runnable() {
                        @Override
                        public void run() {
                            notifyState(1, "connected");
                        }
                    });
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // The "" + prefix turns a null message into the text "null" rather than
                    // passing null.
                    notifyState(0, "" + exception.getMessage());
                }
            });
        } catch (MqttException e) {
            notifyState(0, "" + e.getMessage());
        }
    }

    /**
     * 关闭连接；未连接过时什么也不做
     */
    public void disconnect() {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                // Blocks the calling thread until the broker disconnect completes. State 2 is
                // reported only when a live connection was closed.
                client.disconnect().waitForCompletion();
                notifyState(2, "closed");
            }
            // Runs even when the client was not connected, so its resources are freed either way.
            client.close();
        } catch (MqttException e) {
            LogUtil.e(TAG, "disconnect " + e.getMessage());
        }
        // Cleared even after an exception, so isConnected reports false and the next connect
        // starts fresh.
        client = null;
    }

    /**
     * 重新订阅保存的主题
     */
    public void refreshTopics() {
        // Does nothing while disconnected; the next connect subscribes to the current topic list
        // anyway.
        if (isConnected()) {
            subscribe(null);
        }
    }

    /**
     * 发送到登录信息给出的默认主题
     */
    public void publish(String json) {
        publishToTopic(publishTopic, json);
    }

    public void publishToTopic(String topic, String json) {
        try {
            // If the client or json is null, the exception is caught here and only logged.
            client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            LogUtil.e(TAG, "publish " + topic + " " + e.getMessage());
        }
    }

    /**
     * 订阅保存的主题，完成后（无论成败）执行 done
     */
    private void subscribe(final Runnable done) {
        // With no topics, done runs immediately, so connect still reports state 1.
        List<String> topics = ZghlMClientHelper.getInstance().getMqttTopics();
        if (topics == null || topics.isEmpty()) {
            if (done != null) {
                done.run();
            }
            return;
        }
        int[] qos = new int[topics.size()];
        // Paho needs one QoS value per topic; every topic gets QoS 1.
        Arrays.fill(qos, 1);
        try {
            client.subscribe(topics.toArray(new String[0]), qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (done != null) {
                        done.run();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LogUtil.e(TAG, "subscribe " + exception.getMessage());
                    if (done != null) {
                        done.run();
                    }
                }
            });
        } catch (MqttException e) {
            // If subscribe throws synchronously, done never runs, so that connect reports no
            // state.
            LogUtil.e(TAG, "subscribe " + e.getMessage());
        }
    }

    private void notifyState(final int state, final String msg) {
        // Without a listener the state is dropped, not queued. handler is set by connect before
        // any path that reaches here.
        if (mqttListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mqttListener.onMqttStateMessage(state, msg);
                }
            });
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Reports state 0 only; automatic reconnect is not enabled in the options, so the caller
        // must connect again.
        notifyState(0, "" + cause.getMessage());
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Parsing runs on Paho's thread, and only the parsed object is handed to the main thread.
        final MqttData data = NetDataFormat.getDataByT(MqttData.class, new String(message.getPayload(), StandardCharsets.UTF_8));
        // 无法解析或没有指令的消息丢弃
        if (data == null || data.getC() == null || mqttListener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                mqttListener.onMqttMessage(data);
            }
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
