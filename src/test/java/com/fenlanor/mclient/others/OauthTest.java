/*
 * Covers open-platform mode. Init with a wrong secret fails with 4001, while the right one yields
 * an app token and a base URL under the server's pre_open path. initOauthTest and initOauthProduct
 * keep their own path for refreshOauth, and the debug screen's open development choice sets up
 * dev_open. An expired app token fails the request with 1086, asks for login once over MQTT, and
 * is then renewed.
 */
package com.fenlanor.mclient.others;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.helper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenlanor.community.R;
import com.fenlanor.community.home.DebugActivity;
import com.fenlanor.mclient.utils.SpUtil;
import com.fenlanor.openui.utils.ZGSpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OauthTest {

    @Rule
    public Platform platform = new Platform();

    @Test
    public void initGetsTheAppTokenAndTheBaseUrl() {
        Platform.Result refused = platform.initOpenPlatform("wrong");
        assertFalse(refused.success);
        assertEquals(4001, refused.code);

        Platform.Result ok = platform.initOpenPlatform("YOUR_OPEN_APP_SECRET");
        assertTrue(ok.result, ok.success);
        assertEquals("OK", ok.result);
        assertTrue(helper().isOauthValid());
        // For example, a token URL of .../pre_open/openapi/v3/oauth/token gives a base URL of
        // .../pre_open/api/v1.
        assertEquals(platform.server.getUrl() + "/pre_open/api/v1", UrlConfig.getBaseUrl());
    }

    @Test
    public void testAndProductInitKeepTheirServerForARefresh() {
        String secret = "YOUR_OPEN_APP_SECRET";
        assertTrue(call(l -> helper().initOauthTest("YOUR_OPEN_APP_ID", secret, l)).success);
        assertEquals(platform.server.getUrl() + "/open_test/api/v1", UrlConfig.getBaseUrl());
        // refreshOauth must stay on the test path.
        assertTrue(call(l -> helper().refreshOauth(l)).success);
        assertEquals(platform.server.getUrl() + "/open_test/api/v1", UrlConfig.getBaseUrl());

        assertTrue(call(l -> helper().initOauthProduct("YOUR_OPEN_APP_ID", secret, l)).success);
        assertTrue(call(l -> helper().refreshOauth(l)).success);
        // After product init, a refresh moves the base URL to the open path.
        assertEquals(platform.server.getUrl() + "/open/api/v1", UrlConfig.getBaseUrl());
    }

    @Test
    public void debugScreenCompletesAnOpenPlatformEnvironment() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        activity.findViewById(R.id.rb_debug_dev_open).performClick();
        activity.findViewById(R.id.btn_debug_complete).performClick();

        // The complete button starts the open-platform init asynchronously, so the test waits for
        // a valid token.
        Platform.waitFor(() -> helper().isOauthValid());
        assertEquals("开放平台开发环境", ZGSpUtil.get("env_name", ""));
        assertEquals(platform.server.getUrl() + "/dev_open/api/v1", SpUtil.getGlobal("base_url", ""));
    }

    @Test
    public void anExpiredAppTokenIsRenewedAndTheUserAskedToLogIn() {
        platform.loginThroughApp("13800138000");
        List<String> messages = Platform.recordMqttMessages();
        String oldToken = (String) SpUtil.getGlobal("oauth_token", "");
        platform.server.expireAppTokens();

        Platform.Result keys = call(l -> helper().getAllKeys(l));
        assertFalse(keys.success);
        assertEquals(1086, keys.code);
        assertEquals(List.of("need_relogin:应用授权已过期"), messages);
        // The renewal finishes after the failed call, so the test waits before comparing tokens;
        // the base URL ends on the product open path.
        Platform.waitFor(() -> helper().isOauthValid());
        assertNotEquals(oldToken, SpUtil.getGlobal("oauth_token", ""));
        assertEquals(platform.server.getUrl() + "/open/api/v1", UrlConfig.getBaseUrl());
    }
}
