/*
 * Scans a door QR code from the camera preview. The camera is opened in onResume and released in
 * onPause. The preview starts once both the camera and the surface exist, whichever arrives
 * second. Each frame is decoded with ZXing until one succeeds. The text is then handed to
 * parseQrCode exactly once, and the screen finishes after either result.
 */
package com.fenlanor.openui.ui.key;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenlanor.mclient.client.ZghlStateListener;
import com.fenlanor.mclient.others.ZghlMClientHelper;
import com.fenlanor.openui.R;
import com.fenlanor.openui.base.BaseActivity;
import com.fenlanor.openui.utils.ToastUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫门禁二维码：解码相机预览帧，交给 parseQrCode，提示结果后关闭
 */
public class QRCodeActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Set on the first decoded frame and never cleared, so later frames are skipped while
     * parseQrCode runs.
     */
    private boolean scanned;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_qr_code);
    }

    @Override
    public void initView() {
        SurfaceView preview = findViewById(R.id.sv_qr_preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() opens the first back-facing camera. It returns null when there is none and
        // throws if the camera cannot be opened.
        camera = Camera.open();
        // Read once here; every preview buffer is interpreted with this width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setPreviewCallback(this);
        // The surface may already exist, for example when resuming after a pause, so the preview
        // starts from here as well.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is removed before release so that no frame is delivered to a released
        // camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Covers first launch, where the surface arrives after onResume has opened the camera.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated before starting the preview.
        surfaceHolder = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            ToastUtils.showToast(e.getMessage());
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned) {
            return;
        }
        try {
            // Reads the whole frame as luminance from its first width*height bytes, with no crop
            // and no mirroring. This matches the Y plane of the default NV21 preview format.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                    0, 0, previewWidth, previewHeight, false);
            // A frame with no readable code throws ReaderException, and the next frame tries
            // again.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            scanned = true;
            ZghlMClientHelper.getInstance().parseQrCode(text, new ZghlStateListener() {
                @Override
                public void onSuccess(int code, String order) {
                    ToastUtils.showToast(getString(R.string.qr_door_order, order));
                    finish();
                }

                @Override
                public void onError(int code, String result) {
                    // Code -2 shows the check-failed text with result; any other code shows the
                    // generic invalid-code text.
                    ToastUtils.showToast(code == -2 ? getString(R.string.qr_check_failed, result) : getString(R.string.qr_invalid));
                    finish();
                }
            });
        } catch (ReaderException e) {
            // 这一帧没有二维码
        }
    }
}
