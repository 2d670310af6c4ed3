/*
 * Holds the context, device id and mutable panel name and position as request values for a
 * panel-more use case.
 */
package com.tuya.smart.panel.base.usecase.panelmore.request

import android.content.Context

import com.tuya.smart.arch.clean.UseCase

open class PanelMoreRequest(
        ctx: Context,
        devId: String,
        var panelName: String?,
        var panelPosition: String?
) : UseCase.RequestValues {
    var ctx: Context = ctx
    var devId: String = devId
}
