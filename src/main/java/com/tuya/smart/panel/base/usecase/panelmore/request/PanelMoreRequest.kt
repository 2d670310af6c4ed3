package com.tuya.smart.panel.base.usecase.panelmore.request

import android.content.Context

import com.tuya.smart.arch.clean.UseCase

open class PanelMoreRequest(
        ctx: Context,
        devId: String,
        var panelName: String?,
        var panelPosition: String?
) : UseCase.RequestValues {
    /**
     * Assigned in init from the constructor, so always initialized once construction finishes.
     */
    lateinit var ctx: Context
    lateinit var devId: String

    init {
        this.ctx = ctx
        this.devId = devId
    }
}
