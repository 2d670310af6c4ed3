/*
 * Tests logging in by SMS code, and what happens when the login token expires. A valid refresh
 * token renews it, and the first retried call answers with a retry message. A revoked refresh
 * token logs the user out with code 1007 and sends one need_relogin message to the MQTT listener.
 */
package com.fenlanor.mclient.others;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.helper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlanor.mclient.utils.SpUtil;
import com.fenlanor.mclient.utils.TOTP;
import com.fenlanor.openui.utils.ZGSpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public Platform platform = new Platform();

    @Test
    public void loginByTheSentCodeKeepsTheSession() {
        // A wrong code is refused before the real login.
        assertFalse(call(l -> helper().loginByCode("13800138000", "000000x", l)).success);

        platform.login("13800138000");

        assertEquals("u1001", helper().getUid());
        assertEquals("13800138000", helper().getUserPhone());
        assertEquals("138****8000", helper().getDisplayUserName());
        assertEquals(Boolean.TRUE, ZGSpUtil.get("sp_islogin", false));
        assertEquals("127.0.0.1", helper().getSipInfo().getIp());
        assertEquals("app_u1001", helper().getMqttInfo().getClient_id());
        assertTrue(call(l -> helper().refreshMainData(l)).success);
        assertEquals(SpUtil.get("secret_key", ""), TOTP.secretKey);
        // The TOTP code is the last four digits of the phone followed by the code from the secret
        // key that refreshMainData stored.
        assertEquals("8000" + TOTP.getCode("13800138000"), helper().getTotpCode());
    }

    @Test
    public void anExpiredLoginTokenIsRefreshedWithTheRefreshToken() {
        platform.loginThroughApp("13800138000");
        platform.server.expireLoginTokens();

        Platform.Result retry = call(l -> helper().getAllKeys(l));
        assertTrue(retry.success);
        // The call that meets the expired token succeeds with a prompt to try again, and only the
        // next call returns the keys.
        assertEquals("请再试一次！", retry.result);
        Platform.Result keys = call(l -> helper().getAllKeys(l));
        assertTrue(keys.result, keys.success);
        assertTrue(keys.result.contains("8f2c1a00d4e5b6c7"));
    }

    @Test
    public void aFailedRefreshLogsOutAndAsksForLoginOnce() {
        platform.login("13800138000");
        List<String> messages = Platform.recordMqttMessages();
        platform.server.expireLoginTokens();
        platform.server.revokeRefreshTokens();

        Platform.Result keys = call(l -> helper().getAllKeys(l));
        assertFalse(keys.success);
        assertEquals(1007, keys.code);
        // The uid is cleared, and the listener gets exactly one message.
        assertEquals("", helper().getUid());
        assertEquals(List.of("need_relogin:请重新登录"), messages);
    }
}
