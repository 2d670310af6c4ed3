/*
 * Runs gateway sub-device pairing through a TyDeviceActivator manager and shows each newly
 * reported device at a random, non-overlapping spot in the view. startScanGWSubDevice builds a
 * SUB-mode request with a 120 second timeout, starts the manager and then a one-shot timer.
 * Activator callbacks record each device id once in mBoundSubDevices and pass it to
 * showScanResult, which places it through buildAvailableRect. The isFindNewDevice flag is shared
 * between the callbacks and the timer: when the timer fires after a new device was seen, the view
 * is asked to scan again. stopScanGWSubDevice, also called from onDestroy, stops the manager once
 * per start and cancels the timer.
 */
package com.tuya.smart.deviceconfig.sub.search

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect

import com.tuya.smart.activator.core.api.ITyActiveManager
import com.tuya.smart.activator.core.api.TyDeviceActivator
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveErrorBean
import com.tuya.smart.activator.core.api.bean.TyDeviceActiveLimitBean
import com.tuya.smart.activator.core.api.builder.TyDeviceActiveBuilder
import com.tuya.smart.activator.core.api.constant.TyDeviceActiveModeEnum
import com.tuya.smart.activator.core.api.listener.ITyDeviceActiveListener
import com.tuya.smart.android.common.utils.L
import com.tuya.smart.android.mvp.presenter.BasePresenter
import com.tuya.smart.deviceconfig.base.bean.DeviceScanConfigBean
import com.tuya.smart.deviceconfig.base.presenter.BindDeviceManager
import com.tuya.smart.deviceconfig.bluetooth.enum_.BleWifiOrAPErrorCode
import com.tuya.smart.deviceconfig.utils.CacheUtil
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.utils.WidgetUtils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.HashMap
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * @description 网关子设备配网搜索设备功能
 */
class SubDeviceConfigSearchPresenter(private val mView: Contract.View, val mContext: Context) : BasePresenter(), Contract.Presenter {
    private val TAG = "SubDeviceConfigSearchPresenter"
    /**
     * Holds one entry per shown result, including null entries when no free spot was found, so its
     * size counts every shown result.
     */
    private val mRectangles = ArrayList<Rect?>()//摇摇头时用来判断位置是否足够
    /**
     * Keyed by devId for activated devices and by uuid for limited ones, so a device reported
     * again by either callback is shown only once.
     */
    private val mBoundSubDevices = HashMap<String, DeviceScanConfigBean>()
    private var mITyActiveManager: ITyActiveManager? = null
    private var isFindNewDevice = false//配网成功后，再限制120内扫描到设备，则重启搜索
    /**
     * Set by stopScanGWSubDevice and cleared by startScanGWSubDevice, so stopActive runs at most
     * once per started scan.
     */
    private var hasStop = false
    private var timing120sDisposable: Disposable? = null

    companion object {
        private const val MAX_SHOW_DEVICE = 8//最大显示配网结果个数
        private const val DEVICE_DISPLAY_WIDTH = 60//摇摇头展示设备图标view宽度
        private const val DEVICE_DISPLAY_HEIGHT = 86//摇摇头展示设备图标view高度
        private const val DEVICE_DISPLAY_RANGE = 300//摇摇头时屏幕范围大小
        private const val MAX_RECT_TRIES = 100//没有空位时，一个设备最多随机取位的次数
        private const val CONFIG_TIME_OUT = 120L
    }

    /**
     * Draws random rects until one overlaps no shown rect. It returns null once buildRect gives
     * null, or when MAX_RECT_TRIES draws all overlapped, which also ends the loop.
     */
    private fun buildAvailableRect(): Rect? {
        var rect = buildRect()
        var tries = 1
        while (rect != null && intersect(rect)) {
            rect = if (tries++ < MAX_RECT_TRIES) buildRect() else null
        }
        return rect
    }

    /**
     * Returns null when the context is not an Activity or when MAX_SHOW_DEVICE entries are already
     * recorded. Otherwise it picks a random top-left corner so the 60x86 dp box stays inside the
     * screen width and the 300 dp band. For example, with a 1080 px screen and 3 px per dp, left
     * is drawn from 0 to 899 and top from 0 to 641.
     */
    private fun buildRect(): Rect? {
        var rect: Rect? = null
        if (mContext is Activity && mRectangles.size < MAX_SHOW_DEVICE) {
            val left = Random().nextInt(WidgetUtils.getScreenWidth(mContext) - CacheUtil.dp2px(mContext, DEVICE_DISPLAY_WIDTH.toFloat()))
            val top = Random().nextInt(CacheUtil.dp2px(mContext, DEVICE_DISPLAY_RANGE - DEVICE_DISPLAY_HEIGHT))
            rect = Rect(left, top, left + CacheUtil.dp2px(mContext, DEVICE_DISPLAY_WIDTH), top + CacheUtil.dp2px(mContext, DEVICE_DISPLAY_HEIGHT))
        }
        return rect
    }

    private fun intersect(rec: Rect): Boolean {
        for (rect in mRectangles) {
            if (rect == null) {
                continue
            }
            // Android's Rect.intersect also shrinks rec to the overlap when it returns true, but
            // such a rect is discarded by the caller's retry loop.
            if (rec.intersect(rect)) {
                return true
            }
        }
        return false
    }

    private fun showScanResult(bean: DeviceScanConfigBean) {
        val rect = buildAvailableRect()
        // The rect is added even when it is null, so the count passed to the view reaches
        // MAX_SHOW_DEVICE after eight results, and buildRect returns null for every later one.
        mRectangles.add(rect)
        mView.showScanResult(bean, rect, mRectangles.size)
    }

    private fun startTiming120s() {
        // Cancels any earlier timer first, so only one countdown is active at a time.
        stopTimingThread()
        L.d(TAG, "---------- startTiming120s --------------")
        // The countdown is 115 seconds, which ends before the 120 second activator timeout.
        Observable.timer(115, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        timing120sDisposable = d
                    }

                    override fun onNext(t: Long) {

                    }

                    override fun onError(e: Throwable) {
                    }

                    override fun onComplete() {
                        L.d(TAG, "onComplete: " + isFindNewDevice)
                        // If a device was added since the last countdown, the flag is reset and
                        // the view restarts the scan. Otherwise the timer is simply disposed.
                        if (isFindNewDevice) {
                            isFindNewDevice = false
                            mView.startScanAgain()//发现过新设备，则需要重新搜索
                        } else {//停止配网timing线程
                            stopTimingThread()
                        }
                    }
                })
    }

    /**
     * Disposes the timer but leaves the field set, so later `timing120sDisposable == null` checks
     * see a timer as already recorded.
     */
    private fun stopTimingThread() {
        L.d(TAG, "------------ stopTimingThread -------------")
        if (timing120sDisposable != null && !timing120sDisposable!!.isDisposed) {
            timing120sDisposable!!.dispose()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopScanGWSubDevice()
    }


    /**
     * 开始搜索网关下的子设备
     */
    @SuppressLint("JavaChineseString")
    override fun startScanGWSubDevice(gatewayId: String) {
        // Clears the stop guard so that a later stopScanGWSubDevice calls stopActive again for
        // this new manager.
        hasStop = false//是否停止搜索
        L.d(TAG, "startScanGWSubDevice: $gatewayId")
        val builder = TyDeviceActiveBuilder()
                .setGwId(gatewayId)
                .setTimeOut(CONFIG_TIME_OUT)//扫描总时长
                .setActiveModel(TyDeviceActiveModeEnum.SUB)
                .setListener(object : ITyDeviceActiveListener {
                    override fun onActiveSuccess(deviceBean: DeviceBean) {
                        L.d(TAG, "onActiveSuccess: " + deviceBean.name)
                        val devId = deviceBean.devId
                        // Only the first report of a devId is shown and recorded. configDevSuccess
                        // below is called for every report, repeats included.
                        if (!mBoundSubDevices.containsKey(devId)) {
                            val bean = DeviceScanConfigBean().apply {
                                this.deviceType = 8
                                this.deviceConfigId = deviceBean.devId
                                this.deviceConfigName = deviceBean.name
                                this.deviceConfigIcon = deviceBean.iconUrl
                                this.deviceBean = deviceBean
                            }
                            showScanResult(bean)
                            mBoundSubDevices.put(devId, bean)
                            //展示完成后，设置配网成功的flag，以便timer作出判断
                            isFindNewDevice = true
                            // A new timer is started here only when no timer subscription has been
                            // recorded yet.
                            if (timing120sDisposable == null) {
                                startTiming120s()
                            }
                        }
                        BindDeviceManager.getInstance().configDevSuccess(deviceBean)
                    }

                    override fun onActiveLimited(limitBean: TyDeviceActiveLimitBean) {
                        // Reported for every limited device, before the repeat check, so repeats
                        // are reported too.
                        BindDeviceManager.getInstance().configDevFailure(limitBean)
                        if (!mBoundSubDevices.containsKey(limitBean.uuid)) {
                            val bean = DeviceScanConfigBean().apply {
                                this.deviceType = 8
                                this.deviceConfigId = limitBean.uuid
                                this.deviceConfigName = limitBean.name
                                this.deviceConfigIcon = limitBean.iconUrl
                            }
                            //展示完成后，设置配网成功的flag，以便timer作出判断
                            showScanResult(bean)
                            mBoundSubDevices[limitBean.uuid] = bean
                            isFindNewDevice = true
                            if (timing120sDisposable == null) {
                                startTiming120s()
                            }
                        }
                    }

                    override fun onBind(devId: String) {

                    }

                    override fun onActiveError(errorBean: TyDeviceActiveErrorBean) {
                        // An empty error code is ignored. A code that is not numeric makes toInt
                        // throw a NumberFormatException.
                        if (errorBean.errCode.isNotEmpty()) {
                            val code = errorBean.errCode.toInt()
                            L.d(TAG, "onActiveError: $code   --------     $isFindNewDevice")
                            //子设备达到上限就停掉计时线程
                            if (code == BleWifiOrAPErrorCode.SUB_DEV_OVER_LIMIT.errorCode) {
                                mView.showScanFailureMsg(BleWifiOrAPErrorCode.SUB_DEV_OVER_LIMIT.desc)
                                stopTimingThread()
                            } else {
                                // Before any device has been found, the view shows the error
                                // state. After a device has been found, the error only starts a
                                // timer if none has been recorded.
                                if (!isFindNewDevice) {
                                    //尚未发现新设备时展示出错提示view
                                    mView.showScanError()
                                } else if(timing120sDisposable == null ) {
                                    startTiming120s()
                                }
                            }
                        }
                    }

                    override fun onFind(devId: String) {
                    }

                })
        // A fresh manager is created on each start and replaces the previous reference.
        mITyActiveManager = TyDeviceActivator.newTyActiveManager()
        mITyActiveManager?.startActive(builder)
        // The timer starts on every scan, so an empty scan still ends its countdown, and one that
        // found devices still restarts.
        startTiming120s()
    }

    override fun stopScanGWSubDevice() {
        L.d(TAG, "stopScanGWSubDevice: ")
        // Guards against calling stopActive twice, for example when stopScanGWSubDevice is
        // followed by onDestroy.
        if (!hasStop) {
            mITyActiveManager?.stopActive()
            hasStop = true
        }
        // Runs on every call, even when the manager was already stopped.
        stopTimingThread()
    }

}
