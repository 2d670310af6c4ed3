package com.fenlanor.openui;

import android.app.Application;

/**
 * 界面库的 Application，应用的 Application 继承它
 */
public class ZgUIApplication extends Application {
}
