/*
 * Drives ZgMqttServer end to end. Before each test it starts an in-memory broker, points the
 * platform's server at it, logs in, connects a second paho client as door_b1, and reruns the
 * application's onCreate so the app connects over MQTT. The door subscribes to zghl_server and
 * zghl_door/#, parses each message the app publishes, tags it with its topic and queues it in
 * fromApp. The app's EventBus events are recorded as "code first:second" strings in events. Tests
 * read their own events from index 1, taking the connected event from setup as index 0. Afterwards
 * the app's MQTT link, the door client and the broker are stopped in that order.
 */
package com.fenlanor.mqttservice.paho;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.helper;
import static com.fenlanor.mclient.others.Platform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenlanor.community.TransitCenter;
import com.fenlanor.community.ZgApplication;
import com.fenlanor.mclient.others.Platform;
import com.fenlanor.openui.beans.EventBusBean;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app started logged in talks through a real broker with a second MQTT client that stands for
 * the door.
 */
@RunWith(RobolectricTestRunner.class)
public class ZgMqttServerTest {

    /**
     * Unlike the other tests, this rule does not log in; setup logs in only after the broker URL
     * has been handed to the server.
     */
    @Rule
    public Platform platform = new Platform();
    private Broker broker;
    private MqttClient door;
    /**
     * Filled from the paho callback, so it is a blocking queue that the test thread can poll.
     */
    private final BlockingQueue<JSONObject> fromApp = new LinkedBlockingQueue<>();
    /**
     * Events are compared by position, so entries are only ever appended.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Records each EventBus event with its code, the Pair's first value and its second value.
     */
    @Subscribe
    public void onEvent(EventBusBean<Pair<Object, String>> event) {
        events.add(event.getCode() + " " + event.getData().first + ":" + event.getData().second);
    }

    @Before
    public void startLoggedIn() throws Exception {
        broker = new Broker();
        // The platform server learns the broker URL before login, so the app's session leads to
        // this broker.
        platform.server.setMqttUrl(broker.getUrl());
        ZgApplication app = (ZgApplication) RuntimeEnvironment.getApplication();
        // Stores the platform server's "/dev" URL as base_url in debug_sp. commit writes it
        // synchronously, so it is in place before onCreate runs.
        app.getSharedPreferences("debug_sp", Context.MODE_PRIVATE).edit().putString("base_url", platform.server.getUrl() + "/dev").commit();
        platform.login("13800138000");
        door = new MqttClient(broker.getUrl(), "door_b1", new MemoryPersistence());
        door.connect();
        // Both subscriptions use QoS 1. Each payload is decoded as UTF-8 JSON and gets a "topic"
        // field naming the topic it arrived on.
        for (String topic : new String[]{"zghl_server", "zghl_door/#"}) {
            door.subscribe(topic, 1, (from, message) -> fromApp.add(JSON.parseObject(new String(message.getPayload(),
                    StandardCharsets.UTF_8)).fluentPut("topic", from)));
        }
        // Registering before onCreate keeps the connected state event from being missed.
        EventBus.getDefault().register(this);
        app.onCreate();
        waitFor(() -> events.contains(TransitCenter.EVENT_MQTT_STATE + " true:connected"));
    }

    @After
    public void stop() throws Exception {
        EventBus.getDefault().unregister(this);
        // The app disconnects first, while the broker is still up.
        ZgMqttServer.getInstance().stopMqtt();
        door.disconnect();
        door.close();
        broker.stop();
    }

    private void doorSends(String topic, String c, Object m) throws Exception {
        // JSONObject(true) keeps insertion order, so the payload lists f, t, c and m in that
        // order. It is published with QoS 1 and is not retained.
        JSONObject message = new JSONObject(true).fluentPut("f", "door_b1").fluentPut("t", "app_u1001").fluentPut("c", c).fluentPut("m", m);
        door.publish(topic, message.toJSONString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private String nextEvent(int index) {
        // Waits until the event at that index exists, so a test can assert the events one after
        // another.
        waitFor(() -> events.size() > index);
        return events.get(index);
    }

    /** The next message the app published; the main looper runs meanwhile, as the app answers from it. */
    private JSONObject fromApp() {
        waitFor(() -> !fromApp.isEmpty());
        return fromApp.poll();
    }

    private static JSONObject callOf(String timestamp) {
        // Only the timestamp varies between calls, and the app's answers are matched by it.
        return new JSONObject().fluentPut("timestamp", timestamp).fluentPut("sip", "8001").fluentPut("guid", "8f2c1a00d4e5b6c7")
                .fluentPut("mySip", "9001").fluentPut("comm", "1").fluentPut("name", "1栋单元门");
    }

    @Test
    public void connectsSubscribesAndCloses() throws Exception {
        assertTrue(ZgMqttServer.getInstance().isConnected());
        doorSends("zghl_app/u1001", "openDoorSuccess", "");
        // A door message becomes an MQTT message event with the command and, for this command, the
        // sender door_b1.
        assertEquals(TransitCenter.EVENT_MQTT_MESSAGE + " openDoorSuccess:door_b1", nextEvent(1));

        ZgMqttServer.getInstance().stopMqtt();
        // stopMqtt reports a false:closed state as the next event.
        assertEquals(TransitCenter.EVENT_MQTT_STATE + " false:closed", nextEvent(2));
        assertFalse(ZgMqttServer.getInstance().isConnected());
    }

    @Test
    public void callUpAndCallVideoAreAnsweredAndKept() throws Exception {
        doorSends("zghl_app/u1001", "callUp", callOf("1765950001"));
        // callUp turns into a callUp event whose second value is 0.
        assertEquals(TransitCenter.EVENT_MQTT_MESSAGE + " callUp:0", nextEvent(1));
        // The app answers a callUp by publishing "answer" with f and t swapped and the same
        // timestamp. It also stores the call for getCallUpInfo.
        JSONObject answer = fromApp();
        assertEquals("answer", answer.getString("c"));
        assertEquals("app_u1001", answer.getString("f"));
        assertEquals("door_b1", answer.getString("t"));
        assertEquals("1765950001", answer.getJSONObject("m").getString("timestamp"));
        assertEquals("door_b1", helper().getCallUpInfo().getF());
        assertEquals("8001", helper().getCallUpInfo().getSip());

        doorSends("zghl_app/u1001", "callVideo", callOf("1765950002"));
        // callVideo also yields a callUp event, with 1 as its second value, and it replaces the
        // stored call info.
        assertEquals(TransitCenter.EVENT_MQTT_MESSAGE + " callUp:1", nextEvent(2));
        assertEquals("1765950002", fromApp().getJSONObject("m").getString("timestamp"));
        assertEquals("1765950002", helper().getCallUpInfo().getTimestamp());
    }

    @Test
    public void hangUpIsAnswered() throws Exception {
        doorSends("zghl_app/u1001", "hangUp", callOf("1765950003"));
        // hangUp yields an event with an empty second value and is still answered with the call's
        // timestamp.
        assertEquals(TransitCenter.EVENT_MQTT_MESSAGE + " hangUp:", nextEvent(1));
        JSONObject answer = fromApp();
        assertEquals("answer", answer.getString("c"));
        assertEquals("1765950003", answer.getJSONObject("m").getString("timestamp"));
    }

    @Test
    public void doorMessagesReachTheListenerAndSipOnlineIsEchoed() throws Exception {
        // Five messages are sent. The first three each give one event, the quoted 'sipOnline' is
        // echoed back with its sip, and the message with no command produces neither.
        doorSends("zghl_app/u1001", "Ladderno", "");
        doorSends("zghl_app/u1001", "answer_lin", new JSONObject().fluentPut("line", 2));
        doorSends("zghl_app/u1001", "doorBell", "ring");
        doorSends("zghl_app/u1001", "'sipOnline'", new JSONObject().fluentPut("sip", "8001"));
        doorSends("zghl_app/u1001", null, "no command");

        assertEquals(TransitCenter.EVENT_MQTT_MESSAGE + " Ladderno:door_b1", nextEvent(1));
        // For answer_lin the event carries m as JSON text.
        assertEquals(TransitCenter.EVENT_MQTT_MESSAGE + " answer_lin:{\"line\":2}", nextEvent(2));
        assertEquals(TransitCenter.EVENT_MQTT_MESSAGE + " doorBell:", nextEvent(3));
        JSONObject echo = fromApp();
        assertEquals("'sipOnline'", echo.getString("c"));
        assertEquals("8001", echo.getJSONObject("m").getString("sip"));
        // Waiting 300 ms for a second publish proves that nothing but the echo came back.
        assertNull(fromApp.poll(300, TimeUnit.MILLISECONDS));
        // Four events means the connected event plus the three door events.
        assertEquals(4, events.size());
    }

    @Test
    public void callControlsAndSendMessagePublish() throws Exception {
        ZgMqttServer server = ZgMqttServer.getInstance();
        // Each call control publishes to zghl_server. In call order they are refuse, lin_out,
        // answer_lin and hang_up, each with msg t1 to t4 in m. callFinish takes no user id, yet
        // its f is still app_u1001.
        server.refuse("door_b1", "u1001", "t1");
        server.callFinish("door_b1", "t2");
        server.startAnswer("door_b1", "t3");
        server.hangUpAnswed("door_b1", "t4");
        String[] commands = {"refuse", "lin_out", "answer_lin", "hang_up"};
        for (int i = 0; i < commands.length; i++) {
            JSONObject message = fromApp();
            assertEquals("zghl_server", message.getString("topic"));
            assertEquals(commands[i], message.getString("c"));
            assertEquals("app_u1001", message.getString("f"));
            assertEquals("door_b1", message.getString("t"));
            assertEquals("t" + (i + 1), message.getJSONObject("m").getString("msg"));
        }
        // sendMessage publishes to zghl_door/<door>, with the bare user id as f. A String payload
        // is wrapped as {"msg": ...}, while a JSONObject passed as an Object goes out as m itself.
        server.sendMessage("door_b1", "u1001", "unlock", "now");
        server.sendMessage("door_b1", "u1001", "unlock", (Object) new JSONObject().fluentPut("floor", 3));
        JSONObject wrapped = fromApp();
        assertEquals("zghl_door/door_b1", wrapped.getString("topic"));
        assertEquals("u1001", wrapped.getString("f"));
        assertEquals("now", wrapped.getJSONObject("m").getString("msg"));
        assertEquals(3, fromApp().getJSONObject("m").getIntValue("floor"));
    }

    @Test
    public void freshTopicSubscribesWhatMainDataBrought() throws Exception {
        // This LadderSuccess is sent before the project topic is subscribed. Expecting LadderFail
        // at index 1 shows it never arrived.
        doorSends("zghl_project/pu1", "LadderSuccess", "");
        // refreshMainData brings the project that freshTopic then subscribes to.
        assertTrue(call(l -> helper().refreshMainData(l)).success);
        ZgMqttServer.getInstance().freshTopic();
        // The subscription may not be in place at once, so the door republishes every 50 ms until
        // one more event appears.
        waitFor(() -> {
            try {
                doorSends("zghl_project/pu1", "LadderFail", "");
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return events.size() > 1;
        });
        assertEquals(TransitCenter.EVENT_MQTT_MESSAGE + " LadderFail:door_b1", events.get(1));
    }
}
