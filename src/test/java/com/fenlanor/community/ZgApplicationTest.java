/*
 * Checks that the application created from the manifest registers itself and sets the package and
 * release URLs. It also checks that a base_url kept in debug_sp overrides the release URL on the
 * next onCreate, gaining /api/v1 and being saved in SpUtil's global data.
 */
package com.fenlanor.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.fenlanor.mclient.client.utils.ZghlUtil;
import com.fenlanor.mclient.others.UrlConfig;
import com.fenlanor.mclient.utils.SpUtil;
import com.fenlanor.openui.ZgAppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZgApplicationTest {

    @Test
    public void startSetsUpThePrivateClientAtTheReleaseOrTheKeptUrl() {
        ZgApplication app = (ZgApplication) RuntimeEnvironment.getApplication();
        assertSame(app, ZgApplication.getInstance());
        assertEquals("mijiashequ", ZghlUtil.getPackage());
        assertEquals("https://api.platform.example/api/v1", UrlConfig.getBaseUrl());
        assertEquals("https://static.platform.example/usercansel_mijiashequ.html", ZgAppConfig.cancelAccountUrl);

        // commit writes synchronously, so the value is already stored when onCreate reads it.
        app.getSharedPreferences("debug_sp", Context.MODE_PRIVATE).edit().putString("base_url", "http://127.0.0.1:9/dev").commit();
        app.onCreate();
        assertEquals("http://127.0.0.1:9/dev/api/v1", UrlConfig.getBaseUrl());
        assertEquals("http://127.0.0.1:9/dev/api/v1", SpUtil.getGlobal("base_url", ""));
    }
}
