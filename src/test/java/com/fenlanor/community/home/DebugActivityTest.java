/*
 * Picks the development environment on the debug screen and confirms it: the activity finishes,
 * the environment name and the platform URL plus /dev are kept, and the client's base URL gains
 * /api/v1. A new DebugActivity then shows the same radio button checked.
 */
package com.fenlanor.community.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioButton;

import com.fenlanor.community.R;
import com.fenlanor.mclient.others.UrlConfig;
import com.fenlanor.openui.utils.ZGSpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void aPrivateEnvironmentChosenIsKeptAndShownAgain() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // With nothing kept yet, release is the default choice.
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_debug_release)).isChecked());

        activity.findViewById(R.id.rb_debug_dev).performClick();
        activity.findViewById(R.id.btn_debug_complete).performClick();

        assertTrue(activity.isFinishing());
        String devUrl = UrlConfig.getPlatformUrl() + "/dev";
        assertEquals("开发环境", ZGSpUtil.get("env_name", ""));
        assertEquals(devUrl, activity.getSharedPreferences("debug_sp", Context.MODE_PRIVATE).getString("base_url", ""));
        assertEquals(devUrl + "/api/v1", UrlConfig.getBaseUrl());

        // A second activity reads the kept choice back, and that is what checks the dev button
        // again.
        DebugActivity again = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.rb_debug_dev)).isChecked());
    }
}
