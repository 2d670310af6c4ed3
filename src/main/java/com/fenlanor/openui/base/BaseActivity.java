/*
 * The layout is set before initView so views can be looked up there, and initData runs after the
 * views exist. Subclasses must implement all three steps.
 */
package com.fenlanor.openui.base;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * 界面基类：onCreate 依次调用 setRootView、initView、initData
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRootView();
        initView();
        initData();
    }

    public abstract void setRootView();

    public abstract void initView();

    public abstract void initData();
}
