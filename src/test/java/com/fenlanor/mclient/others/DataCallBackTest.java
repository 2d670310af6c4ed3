/*
 * Feeds response bodies straight to DataCallBack.onSuccess and checks what it passes on. On
 * success that is data, else msg, else an empty string, or the interceptor's decoded content when
 * content is present. Unparseable bodies fail with -1 and UN_ERROR, and other failures carry the
 * server's code and msg. The last test also sees a 404 and a stopped server.
 */
package com.fenlanor.mclient.others;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.helper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lzy.okgo.model.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataCallBackTest {

    @Rule
    public Platform platform = new Platform();

    /**
     * Wraps the body in an HTTP 200 response, so only the JSON code decides success or failure.
     */
    private static Platform.Result decode(String body) {
        Platform.Result result = new Platform.Result();
        new DataCallBack(result).onSuccess(new Response<>(200, body, null));
        return result;
    }

    @Test
    public void successPassesDataThenMsgThenDecodedContent() {
        assertEquals("{\"room\":\"101\"}", decode("{\"code\":200,\"msg\":\"ok\",\"data\":{\"room\":\"101\"}}").result);
        assertEquals("ok", decode("{\"code\":200,\"msg\":\"ok\"}").result);
        assertEquals("", decode("{\"code\":200}").result);
        helper().setDataInterceptor(new ZghlMClientHelper.DataInterceptor() {
            @Override
            public Map<String, String> encodeParams(Map<String, String> params) {
                return params;
            }

            @Override
            public String decodeContent(String content) {
                return new StringBuilder(content).reverse().toString();
            }
        });
        // Reversing the content shows that the interceptor is used, and that content wins over
        // data.
        assertEquals("cba", decode("{\"code\":200,\"data\":\"x\",\"content\":\"abc\"}").result);
    }

    @Test
    public void failuresReportTheirCode() {
        Platform.Result unparseable = decode("<html>");
        assertEquals(-1, unparseable.code);
        assertEquals("UN_ERROR", unparseable.result);
        Platform.Result empty = decode("");
        assertEquals("UN_ERROR", empty.result);
        Platform.Result refused = decode("{\"code\":4003,\"msg\":\"没有权限\"}");
        assertFalse(refused.success);
        assertEquals(4003, refused.code);
        assertEquals("没有权限", refused.result);

        platform.login("13800138000");
        Platform.Result missing = call(l -> helper().getRequest(null, "/no/such/endpoint", l));
        assertFalse(missing.success);
        assertEquals(404, missing.code);
        // With the server stopped, the next request cannot connect and is reported as -1.
        platform.server.stop();
        Platform.Result down = call(l -> helper().getRequest(null, "/notices", l));
        assertEquals(-1, down.code);
    }
}
