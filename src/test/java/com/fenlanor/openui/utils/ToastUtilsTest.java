/*
 * Checks that ToastUtils keeps a single plain Toast and replaces its text, while positioned custom
 * toasts get their own Toast with the text in tv_toast. Position 1 maps to Gravity.TOP and 0 to
 * Gravity.BOTTOM. Letting 4000 ms pass on the main looper cancels the latest toast.
 */
package com.fenlanor.openui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlanor.openui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    @Test
    public void oneToastIsReplacedThenHidden() {
        ToastUtils.showToast("已开门");
        Toast first = ShadowToast.getLatestToast();
        ToastUtils.showToast("门禁离线");
        // The second message reuses the same Toast object rather than creating one.
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals("门禁离线", ShadowToast.getTextOfLatestToast());

        ToastUtils.showCustomToastPositioned("正在呼叫", 1);
        Toast custom = ShadowToast.getLatestToast();
        assertNotSame(first, custom);
        assertEquals("正在呼叫", ((TextView) custom.getView().findViewById(R.id.tv_toast)).getText().toString());
        assertEquals(Gravity.TOP, custom.getGravity());
        ToastUtils.showCustomToastPositioned("通话结束", 0);
        assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());

        // Advancing the main looper by 4000 ms is enough for the latest toast to be cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }
}
