package com.fenlanor.mclient.others;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.fenlanor.community.ZGUrlConstants;
import com.fenlanor.mclient.client.ZghlMClient;
import com.fenlanor.mclient.client.ZghlMqttListener;
import com.fenlanor.mclient.client.ZghlStateListener;
import com.fenlanor.platform.PlatformServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts the platform stand-in for each test, with the client set up in private mode on it, and
 * waits for the client's callbacks on the main looper.
 */
public class Platform extends ExternalResource {

    public PlatformServer server;
    private String phone;

    /** Each test begins logged in with this phone. */
    public Platform loggedIn(String phone) {
        this.phone = phone;
        return this;
    }

    @Override
    protected void before() throws Exception {
        server = PlatformServer.start();
        ZghlMClient.initPrivate(RuntimeEnvironment.getApplication(), server.getUrl() + "/dev", ZGUrlConstants.getPrivatePath());
        if (phone != null) {
            login(phone);
        }
    }

    @Override
    protected void after() {
        server.stop();
        ZghlMClientHelper.getInstance().setMqttListener(null);
        ZghlMClientHelper.getInstance().setDataInterceptor(null);
    }

    public static ZghlMClientHelper helper() {
        return ZghlMClientHelper.getInstance();
    }

    /** Sets the client up on an open-platform environment of the stand-in. */
    public Result initOpenPlatform(String appSecret) {
        return call(l -> ZghlMClient.init(RuntimeEnvironment.getApplication(), "YOUR_OPEN_APP_ID", appSecret,
                server.getUrl() + "/pre_open/openapi/v3/oauth/token", l));
    }

    /** Logs in through the open platform's app token with the fixed code. */
    public void loginThroughApp(String phone) {
        assertTrue(initOpenPlatform("YOUR_OPEN_APP_SECRET").success);
        assertTrue(call(l -> helper().ensureOauthThenLogin(phone, l)).success);
    }

    /** Logs in with the code the platform sent by SMS. */
    public void login(String phone) {
        assertTrue(call(l -> helper().requestLoginCode(phone, "+86", l)).success);
        Result login = call(l -> helper().loginByCode(phone, server.getSentLoginCode(phone), l));
        assertTrue(login.result, login.success);
    }

    /** The size of the JSON array that a successful call returned. */
    public static int size(Result result) {
        assertTrue(result.result, result.success);
        return JSON.parseArray(result.result).size();
    }

    /** Records each message of the client's MQTT listener as "type:msg". */
    public static List<String> recordMqttMessages() {
        List<String> messages = new ArrayList<>();
        helper().setMqttListener(new ZghlMqttListener() {
            @Override
            public void onReceiveMessage(String type, String msg) {
                messages.add(type + ":" + msg);
            }

            @Override
            public void onConnectionStateChange(boolean connected, String msg) {
            }
        });
        return messages;
    }

    /** A door's QR code: "XW:" and the Base64 of the order and the guid, reversed. */
    public static String doorQrCode(String order, String guid) {
        return "XW:" + Base64.encodeToString(new StringBuilder(order + guid).reverse().toString().getBytes(), Base64.NO_WRAP);
    }

    public static Result call(Consumer<ZghlStateListener> request) {
        Result result = new Result();
        request.accept(result);
        waitFor(() -> result.success != null);
        return result;
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static class Result implements ZghlStateListener {
        public Boolean success;
        public int code;
        public String result;

        @Override
        public void onSuccess(int code, String result) {
            this.code = code;
            this.result = result;
            success = true;
        }

        @Override
        public void onError(int code, String result) {
            this.code = code;
            this.result = result;
            success = false;
        }
    }
}
