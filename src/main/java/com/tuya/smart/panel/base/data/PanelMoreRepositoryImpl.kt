/*
 * Chooses which source builds the menu item list: the cloud source when the bundled asset config
 * has entries and enableJsonConfig is on, and otherwise the local source. getMenuList first stores
 * the context, then picks the source and hands it the device id, panel name and position. It then
 * asks that source for the list, which answers through the caller's callback. The context must be
 * stored before readJsonConfig runs, because that method opens the asset through it.
 */
package com.tuya.smart.panel.base.data

import android.content.Context

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONReader
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.panel.base.bean.PanelMoreConfigBean
import com.tuya.smart.panel.base.data.source.IPanelMoreSource
import com.tuya.smart.panel.base.data.source.PanelMoreCloudSource
import com.tuya.smart.panel.base.data.source.PanelMoreLocalSource
import com.tuya.smart.uispec.list.bean.IUIItemBean

import java.io.InputStreamReader

open class PanelMoreRepositoryImpl : IPanelMoreRepository {
    private val JSON_FILE = "configList.json"
    private val JSON_LOCATION = "deviceDetail"

    protected lateinit var mContext: Context
    protected lateinit var iPanelMoreSource: IPanelMoreSource
    protected var mJsonConfigList: List<PanelMoreConfigBean>? = null
    protected var enableJsonConfig = true

    override fun getMenuList(ctx: Context, devId: String, panelName: String?, panelPosition: String?, callback: ITuyaResultCallback<List<IUIItemBean>>?) {
        this.mContext = ctx
        // readJsonConfig is evaluated first, so the asset is read on every call even when
        // enableJsonConfig is false. A subclass can override either one to force the local source.
        iPanelMoreSource = if (readJsonConfig() && enableJsonConfig) {
            PanelMoreCloudSource(ctx)
        } else {
            PanelMoreLocalSource(ctx)
        }
        iPanelMoreSource.setBaseData(devId, panelName, panelPosition)
        iPanelMoreSource.getMenuList(callback)
    }

    // True when the bundled asset config has at least one entry; any read or parse failure counts as none.
    open fun readJsonConfig(): Boolean {
        try {
            val stream = mContext.assets.open(JSON_FILE)
            val reader = JSONReader(InputStreamReader(stream, "utf-8"))
            val json = reader.use { JSON.parseObject(it.readString()) }
            val list = JSON.parseArray(json.getString(JSON_LOCATION), PanelMoreConfigBean::class.java)
            if (list.size > 0) {
                return true
            }
        } catch (e: Exception) {

        }
        return false
    }
}
