/*
 * Runs the update flow on the launcher activity against the Platform rule's server. Setup checks
 * for an update, waits for the new-version prompt, presses download and sees the storage
 * permission toast; each test then answers that permission request. Granting it ends with a closed
 * progress dialog and an APK whose bytes match the server's file, while refusing closes the prompt
 * and leaves no fragment tagged update_storage.
 */
package com.fenlanor.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.fenlanor.community.home.DebugActivity;
import com.fenlanor.mclient.others.Platform;
import com.fenlanor.openui.utils.PermissionUtilTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpDateUtilTest {

    /**
     * The rule starts a fresh platform server before each test, sets the client up in private mode
     * on it, and stops it afterwards.
     */
    @Rule
    public Platform platform = new Platform();
    private DebugActivity activity;
    private AlertDialog prompt;

    /** A newer version on the platform shows the prompt; its download button asks for storage. */
    @Before
    public void promptAndDownload() {
        activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        new UpDateUtil(activity).checkUpdate();
        // The update check answers asynchronously, so this idles the main looper in a loop until a
        // dialog exists, failing after ten seconds.
        Platform.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request shows a custom toast view, whose text view carries the storage
        // permission title.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast);
        assertEquals(activity.getString(R.string.permission_dialog_title_storage), toast.getText().toString());
    }

    @Test
    public void storageGrantedDownloadsTheApkToThePath() throws Exception {
        PermissionUtilTest.answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(prompt.isShowing());

        // The download finishes asynchronously, so the test waits for the done toast; by then the
        // progress dialog must be closed.
        Platform.waitFor(() -> activity.getString(R.string.update_done).equals(ShadowToast.getTextOfLatestToast()));
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof ProgressDialog);
        assertEquals("发现新版本 1.1", shadowOf(download).getTitle().toString());
        assertFalse(download.isShowing());
        File apk = new File(activity.getExternalFilesDir("apk"), "community-1.1.apk");
        // The file sits in the app's external apk folder, which must equal
        // Constants.Download_Path.
        assertEquals(apk.getParent(), Constants.Download_Path);
        assertArrayEquals(platform.server.getFile("community-1.1.apk"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void storageRefusedDismissesThePrompt() {
        PermissionUtilTest.answer(activity);
        // Drains the main looper so that the dismissal after the refusal runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertNull(activity.getFragmentManager().findFragmentByTag("update_storage"));
    }
}
