/*
 * Shows app-wide toasts through one shared Toast, plus a Handler that cancels it after a fixed
 * delay. Plain messages go through showToastWithDuration, which reuses the current toast when it
 * is plain and replaces it when it holds the view_toast layout. showCustomToast always builds a
 * new toast around that layout. Every show first removes the pending hide, so the newest message
 * gets its full delay.
 */
package com.fenlanor.openui.utils;

import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlanor.mclient.client.utils.UtilsLib;
import com.fenlanor.openui.R;

public class ToastUtils {


    public static Toast toast;
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * first loads this class.
     */
    private static Handler handler = new Handler();
    /**
     * Cancels whichever toast the static field holds when it runs, not necessarily the one that
     * scheduled it.
     */
    private static Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            toast.cancel();
        }
    };

    public static void showToast(int id) {
        showToastWithDuration(UtilsLib.getInstance().getResources().getString(id), Toast.LENGTH_LONG);
    }

    public static void showToastResWithDuration(int id, int duration) {
        showToastWithDuration(UtilsLib.getInstance().getResources().getString(id), duration);
    }

    public static void showToast(String string) {
        showToastWithDuration(string, Toast.LENGTH_LONG);
    }

    public static void showToastWithDuration(String string, int duration) {
        // Removing the pending hide first changes the timing. For example, a LENGTH_LONG toast
        // shown at 0 ms and replaced at 2000 ms hides at 5000 ms rather than 3000 ms.
        handler.removeCallbacks(hideRunnable);
        // A toast with no view, or whose view lacks tv_toast, counts as plain and has its text
        // swapped in place.
        if (toast != null && (toast.getView() == null || toast.getView().findViewById(R.id.tv_toast) == null)) {
            toast.setText(string);
        } else {
            // A custom toast left by showCustomToast takes no text, so it is cancelled and replaced.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(UtilsLib.getInstance(), string, duration);
        }
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        int delayTime;
        // Any duration other than LENGTH_LONG, including LENGTH_SHORT or a raw number, gets the
        // 1500 ms delay.
        if (duration == Toast.LENGTH_LONG) {
            delayTime = 3000;
        } else {
            delayTime = 1500;
        }
        handler.postDelayed(hideRunnable, delayTime);
        toast.show();
    }

    /**
     * 显示自定义的Toast
     * @param string  显示的toast内容
     * @param duration    toast显示时间
     * @param gravity toast显示的位置
     */
    public static void showCustomToast(String string, int duration, int gravity) {
        handler.removeCallbacks(hideRunnable);
        toast = new Toast(UtilsLib.getInstance());
        
        //获取自定义Toast布局文件的视图
        View view = LayoutInflater.from(UtilsLib.getInstance())
                .inflate(R.layout.view_toast, null);
        ((TextView) view.findViewById(R.id.tv_toast)).setText(string);
        toast.setView(view);

        //设置Toast显示的位置
        toast.setGravity(gravity, 0, 0);

        //设置Toast显示时间
        int delayTime;
        // Custom toasts stay up longer than plain ones: 4000 ms for LENGTH_LONG and 2000 ms for
        // anything else.
        if (duration == Toast.LENGTH_LONG) {
            delayTime = 4000;
        } else {
            delayTime = 2000;
        }

        //到时后隐藏Toast
        handler.postDelayed(hideRunnable, delayTime);

        //设置完成后，最后将Toast显示出来
        toast.show();
    }
    public static void showCustomToastPositioned(String string, int position) {
        // Only 1 means top. Every other value, including 0 or a negative number, places the toast
        // at the bottom.
        if (position == 1) {
            showCustomToast(string, Toast.LENGTH_LONG, Gravity.TOP);
        } else {
            showCustomToast(string, Toast.LENGTH_LONG, Gravity.BOTTOM);
        }
    }
}
