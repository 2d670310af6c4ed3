/*
 * Bridges MqttHelper to the client. When first created, it registers itself as MqttHelper's
 * listener and turns each incoming MqttData, dispatched on its c field, into onReceiveMessage
 * calls on ZghlMClient's MQTT listener. For call invitations and hang-ups it first publishes an
 * "answer" reply carrying the incoming timestamp. Connection state 1 becomes
 * onConnectionStateChange(true) and states 0 or 2 become false. The remaining methods publish
 * outgoing commands as MqttData JSON, either through publish or to the topic "zghl_door/" plus the
 * master id.
 */
package com.fenlanor.mqttservice.paho;

import com.fenlanor.mclient.client.ZghlMClient;
import com.fenlanor.mclient.client.beans.MQBackPY;
import com.fenlanor.mclient.client.beans.MQFromPY;
import com.fenlanor.mclient.client.beans.MQT;
import com.fenlanor.mclient.client.beans.MqttData;
import com.fenlanor.mclient.client.utils.NetDataFormat;
import com.fenlanor.mclient.client.utils.UtilsLib;
import com.fenlanor.mqttservice.zg.MqttHelper;

public class ZgMqttServer implements MqttHelper.MqttListener {

    /**
     * Created once by the synchronized getInstance, and its constructor registers the listener, so
     * no messages reach this class before the first getInstance call.
     */
    private static ZgMqttServer mMQTTService;
    public static final String TAG = "ZgMqttServer";

    public final static synchronized ZgMqttServer getInstance() {
        if (mMQTTService == null) {
            mMQTTService = new ZgMqttServer();
        }
        return mMQTTService;
    }

    private ZgMqttServer() {
        MqttHelper.getInstance().setMqttListener(this);
    }

    @Override
    public void onMqttMessage(MqttData msgData) {
        //解析回调 Message
        if (ZghlMClient.getInstance().getMqttListener() == null) {
            // Returning before the switch means that, without a client listener, even callUp and
            // hangUp are dropped and their answer replies are not published.
            return;
        }
        String msgType = msgData.getC();

        // String cases match the exact text of c; any unmatched type reaches default and is passed
        // on with an empty message.
        switch (msgType) {
            case "Ladderno":
            case "LadderSuccess":
            case "LadderFail":
                ZghlMClient.getInstance().getMqttListener().onReceiveMessage(msgData.getC(), msgData.getF());
                break;
            case "answer_lin":
                // The payload object's toString form is passed on, not its JSON.
                ZghlMClient.getInstance().getMqttListener().onReceiveMessage(msgData.getC(), msgData.getM().toString());
                break;
            case "callUp":
                //回复answer并保存来电信息
                saveCallUpInfo(msgData);
                // callUp and callVideo are both reported as "callUp", and the message "0" or "1"
                // tells them apart.
                ZghlMClient.getInstance().getMqttListener().onReceiveMessage("callUp", "" + 0);
                break;
            case "callVideo":
                saveCallUpInfo(msgData);
                ZghlMClient.getInstance().getMqttListener().onReceiveMessage("callUp", "" + 1);
                break;
            case "hangUp": {
                // The payload goes through a JSON round trip into MQFromPY to read its timestamp.
                // The reply goes back to the sender in f before the listener hears "hangUp".
                // Unlike the call cases, nothing is stored.
                MQFromPY data = NetDataFormat.getDataByT(MQFromPY.class,
                        NetDataFormat.toJSONString(msgData.getM()));
                MQBackPY backPy = new MQBackPY("a",  data.getTimestamp());
                String fromAnswered = NetDataFormat.toJSONString(new MqttData(MqttHelper.getInstance().getClientId(), msgData.getF(), "answer", backPy));
                MqttHelper.getInstance().publish(fromAnswered);
                ZghlMClient.getInstance().getMqttListener().onReceiveMessage("hangUp", "");
                break;
            }
            case "openDoorSuccess":
                ZghlMClient.getInstance().getMqttListener().onReceiveMessage("openDoorSuccess", msgData.getF());
                break;
            // The label includes the single quotes, so only a c of literally 'sipOnline' matches.
            // Its payload is published back to the sender under the same type and is not reported
            // to the listener.
            case "'sipOnline'":
                String sipOnlineMsg = NetDataFormat.toJSONString(new MqttData(MqttHelper.getInstance().getClientId(), msgData.getF(), "'sipOnline'", msgData.getM()));
                MqttHelper.getInstance().publish(sipOnlineMsg);
                break;
            default:
                ZghlMClient.getInstance().getMqttListener().onReceiveMessage(msgData.getC(), "");
                break;
        }
    }

    /**
     * 回复answer并保存来电信息
     *
     * @param msgData
     */
    private void saveCallUpInfo(MqttData msgData) {
        //save info
        MQFromPY data = NetDataFormat.getDataByT(MQFromPY.class, NetDataFormat.toJSONString(msgData.getM()));
        MQBackPY backPy = new MQBackPY("a", data.getTimestamp());
        // The sender id is copied into the parsed data before it is stored, so the saved call info
        // records where the call came from. The answer is published before the save.
        data.setF(msgData.getF());
        MqttData mqttData = new MqttData(MqttHelper.getInstance().getClientId(), msgData.getF(), "answer", backPy);
        String fromAnswered = NetDataFormat.toJSONString(mqttData);
        MqttHelper.getInstance().publish(fromAnswered);
        ZghlMClient.getInstance().saveCallUpInfo(data);
    }

    @Override
    public void onMqttStateMessage(int state, String msg) {
        if (ZghlMClient.getInstance().getMqttListener() != null) {
            // Only 1 means connected and only 0 or 2 mean disconnected; any other state is
            // ignored.
            if (state == 1) {
                ZghlMClient.getInstance().getMqttListener().onConnectionStateChange(true, msg);
            } else if (state == 2 || state == 0) {
                ZghlMClient.getInstance().getMqttListener().onConnectionStateChange(false, msg);
            }
        }
    }

    public boolean isConnected() {
        return MqttHelper.getInstance().isConnected();
    }

    public void connectMqtt() {
        if (!isConnected()) {
            // When not connected, it calls disconnect before connecting again with
            // UtilsLib.getInstance(); when already connected, nothing happens.
            MqttHelper.getInstance().disconnect();
            MqttHelper.getInstance().connect(UtilsLib.getInstance());
        }
    }

    /**
     * 断开连接
     */
    public void stopMqtt() {
        MqttHelper.getInstance().disconnect();
    }

    /**
     * 刷新订阅的频道
     */
    public void freshTopic() {
        MqttHelper.getInstance().refreshTopics();
    }

    /**
     * 发送消息
     *
     * @param masterId
     * @param userId
     * @param c
     * @param m
     */
    public void sendMessage(String masterId, String userId, String c, String m) {
        String fromAnswered = NetDataFormat.toJSONString(new MqttData(userId, masterId, c, new MQT(m)));
        // The sender is userId rather than the helper's client id, and m is wrapped in MQT before
        // being published to the master's door topic.
        MqttHelper.getInstance().publishToTopic("zghl_door/" + masterId, fromAnswered);
    }

    public void sendMessage(String masterId, String userId, String c, Object m) {
        // Same topic and sender as the String overload, but m is serialized as given, without the
        // MQT wrapper.
        String fromAnswered = NetDataFormat.toJSONString(new MqttData(userId, masterId, c, m));
        MqttHelper.getInstance().publishToTopic("zghl_door/" + masterId, fromAnswered);
    }

    /**
     * 拒绝来电
     *
     * @param masterId
     * @param userId
     * @param fromTime
     */
    public void refuse(String masterId, String userId, String fromTime) {
        // The sender is MqttHelper's client id and the timestamp travels wrapped in MQT;
        // callFinish, startAnswer and hangUpAnswed build the same shape with a different type.
        String fromAnswered = NetDataFormat.toJSONString(new MqttData(MqttHelper.getInstance().getClientId(), masterId, "refuse", new MQT(fromTime)));
        MqttHelper.getInstance().publish(fromAnswered);
    }

    /**
     * 发送消息未接听到
     *
     * @param masterId
     * @param fromTime
     */
    public void callFinish(String masterId, String fromTime) {
        String fromAnswered = NetDataFormat.toJSONString(new MqttData(MqttHelper.getInstance().getClientId(), masterId, "lin_out", new MQT(fromTime)));
        MqttHelper.getInstance().publish(fromAnswered);
    }

    public void startAnswer(String masterId, String fromTime) {
        String fromAnswered = NetDataFormat.toJSONString(new MqttData(MqttHelper.getInstance().getClientId(), masterId, "answer_lin", new MQT(fromTime)));
        MqttHelper.getInstance().publish(fromAnswered);
    }

    public void hangUpAnswed(String masterId, String fromTime) {
        String fromAnswered = NetDataFormat.toJSONString(new MqttData(MqttHelper.getInstance().getClientId(), masterId, "hang_up", new MQT(fromTime)));
        MqttHelper.getInstance().publish(fromAnswered);
    }
}
