/*
 * Drives a camera pairing screen that shows a QR code built from the Wi-Fi name, password and
 * token in the launch bundle. createQRCode() asks the model for the code's text, and the String
 * overload then renders that text as a square bitmap and hands it to the view on the UI thread.
 * startBind() opens the configuration-and-result screen with the same three values and closes the
 * current activity. The constructor's context must be an Activity, because it is cast and later
 * used for runOnUiThread and finish().
 */
package com.tuya.smart.deviceconfig.camera.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.WriterException;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.deviceconfig.base.activity.DeviceConfigAndResultActivity;
import com.tuya.smart.deviceconfig.camera.activity.CameraConfigHelpActivity;
import com.tuya.smart.deviceconfig.camera.view.ICameraView;
import com.tuya.smart.deviceconfig.constant.ConfigModeEnum;
import com.tuya.smart.deviceconfig.data.callback.IDataCallBack;
import com.tuya.smart.deviceconfig.data.imodel.ICameraQRCodeModel;
import com.tuya.smart.deviceconfig.data.model.CameraQRCodeModel;
import com.tuya.smart.deviceconfig.utils.QrCodeUtils;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.utils.DensityUtil;
import com.tuya.smart.utils.ToastUtil;

public class CameraQRCodeFragmentPresenter extends BasePresenter
    {

    private ICameraView mView;
    private Activity context;
    private ICameraQRCodeModel mModel;
    private String mSsid;
    private String mPass;
    private String mToken;
    protected ITuyaCameraDevActivator mTuyaActivator;


    /**
     * Reads the values stored under camera_config_ssid, camera_config_pass and
     * camera_config_token; a missing key leaves the matching field null.
     */
    public CameraQRCodeFragmentPresenter(Context context, ICameraView view, Bundle bundle) {
        super(context);
        mView = view;
        this.context = (Activity) context;
        mModel = new CameraQRCodeModel();
        mSsid = bundle.getString("camera_config_ssid");
        mPass = bundle.getString("camera_config_pass");
        mToken = bundle.getString("camera_config_token");
    }

    public void createQRCode() {
        mModel.createQRCodeUrl(mSsid, mPass, mToken, new IDataCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The model delivers the QR text as an Object, so it is cast to String here before
                // rendering; a model error is only shown as a toast.
                createQRCode((String) o);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                ToastUtil.showToast(context, errorMessage);
            }
        });
    }

    public void gotoHelpActivity(Context context) {
        Intent intent = new Intent(context, CameraConfigHelpActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the help screen start even when the given context is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when no activator has been set.
        if (mTuyaActivator != null) {
            mTuyaActivator.onDestroy();
        }
    }

    public void startBind() {
        ConfigModeEnum modeEnum = ConfigModeEnum.QC;
        // A null or empty SSID switches the mode from QC to QC_NO_WIFI before the next screen
        // opens.
        if (TextUtils.isEmpty(mSsid)) {
            modeEnum = ConfigModeEnum.QC_NO_WIFI;
        }
        DeviceConfigAndResultActivity.Companion.actionStart(context, mSsid, mPass, mToken, modeEnum);
        context.finish();
    }

    public void createQRCode(String text) {
        Bitmap bitmap = null;
        // The side length is the screen width minus 50 dp; for example, a 1080 px screen at
        // density 3.0 gives 1080 − 150 = 930 px.
        int size = DensityUtil.getScreenDispalyWidth(context) - DensityUtil.dip2px(context, 50);
        try {
            bitmap = QrCodeUtils.createQRCode(text, size);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        final Bitmap finalBitmap = bitmap;
        // The model callback may arrive off the main thread, so the view update is posted to the
        // UI thread and guarded against a missing view.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mView != null) {
                    mView.showQRCode(finalBitmap);
                }
            }
        });
    }
}
