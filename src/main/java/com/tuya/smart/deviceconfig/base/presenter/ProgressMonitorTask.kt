/*
 * Each executor run posts a ProgressMonitorTick built from this task to the UI thread.
 */
package com.tuya.smart.deviceconfig.base.presenter

import com.tuya.smart.deviceconfig.searchv2.util.runOnUiThread

import kotlin.jvm.internal.Ref

internal class ProgressMonitorTask(val presenter: ConfigProgressPresenter, val time: Ref.LongRef) : Runnable {

    override fun run() {
        runOnUiThread(ProgressMonitorTick(this))
    }
}
