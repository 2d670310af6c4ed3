/*
 * Feeds QR codes to QRCodeActivity as camera preview frames, then checks the toast it shows and
 * that it finishes. Each code is built by Platform.doorQrCode from an order and a door guid. A
 * door on the offline list brought by refreshMainData shows its order at once. Any other door is
 * checked by the platform, and the result comes back asynchronously.
 */
package com.fenlanor.openui.ui.key;

import static com.fenlanor.mclient.others.Platform.call;
import static com.fenlanor.mclient.others.Platform.doorQrCode;
import static com.fenlanor.mclient.others.Platform.helper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.fenlanor.mclient.others.Platform;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    @Rule
    public Platform platform = new Platform().loggedIn("13800138000");

    /** Shows the code to the camera: a preview frame (NV21) with the code drawn on white. */
    private static QRCodeActivity scan(String text) throws Exception {
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // The frame uses the camera's own preview size. That size must be at least 220 by 220 to
        // hold the 200-pixel code at offset 20.
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // An NV21 frame is a full-size luma plane followed by a chroma plane of half that size.
        // For example, 640 by 480 gives 307200 plus 153600 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luma plane is filled with 255, so the background reads as white.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules are drawn as 0 at an offset of 20,20. For example, module 0,0
                    // goes to index 20*width+20.
                    frame[(y + 20) * size.width + x + 20] = 0;
                }
            }
        }
        // A blank frame of the same size is delivered before the one carrying the code.
        activity.onPreviewFrame(new byte[size.width * size.height * 3 / 2], null);
        activity.onPreviewFrame(frame, null);
        return activity;
    }

    @Test
    public void aDoorOnTheOfflineListShowsItsOrder() throws Exception {
        assertTrue(call(l -> helper().refreshMainData(l)).success);
        QRCodeActivity activity = scan(doorQrCode("A1B2C3D4", "8f9f4ebb0662fff5"));
        assertEquals("门禁指令：A1B2C3D4", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherDoorIsCheckedByThePlatform() throws Exception {
        QRCodeActivity activity = scan(doorQrCode("A1B2C3D4", "6c3287886f9369aa"));
        // The platform's answer arrives asynchronously, so the test waits for the activity to
        // finish before reading the toast.
        Platform.waitFor(activity::isFinishing);
        assertEquals("门禁校验失败：没有该门禁的权限", ShadowToast.getTextOfLatestToast());
    }
}
