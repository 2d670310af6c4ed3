/*
 * Declares a single call that builds menu items for a device id and delivers them through an
 * optional result callback.
 */
package com.tuya.smart.panel.base.data

import android.content.Context

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.uispec.list.bean.IUIItemBean

interface IPanelMoreRepository {
    fun getMenuList(ctx: Context, devId: String, panelName: String?, panelPosition: String?, callback: ITuyaResultCallback<List<IUIItemBean>>?)
}
