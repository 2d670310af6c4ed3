package com.fenlanor.community;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenlanor.community.home.DebugActivity;
import com.fenlanor.mqttservice.paho.Broker;
import com.fenlanor.platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): the platform stand-in and the MQTT broker start on loopback ports (login
 * hands out the broker's address), Robolectric creates
 * ZgApplication from the manifest, then the launcher screen DebugActivity opens and what it shows is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PlatformServer platform = PlatformServer.start();
        Broker broker = new Broker();
        platform.setMqttUrl(broker.getUrl());
        System.out.println("== community platform stand-in at " + platform.getUrl() + ", MQTT broker at " + broker.getUrl());
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println((button.isChecked() ? "(x) " : "( ) ") + button.getText());
        } else if (view instanceof TextView) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
