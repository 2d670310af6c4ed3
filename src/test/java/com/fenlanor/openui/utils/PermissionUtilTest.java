/*
 * Drives PermissionUtil's request flows on a DebugActivity. Each system permission request is
 * answered through answer, which grants or denies each permission and delivers the result. Flow
 * pairs each request method with the permissions it asks for, the request code of the settings
 * screen opened after a plain refusal, and the toast shown instead when a rationale applies.
 * granted counts the success callbacks. The Contacts provider, registered under the contacts
 * authority, records what importLocalContacts writes.
 */
package com.fenlanor.openui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.fenlanor.community.home.DebugActivity;
import com.fenlanor.openui.R;
import com.fenlanor.openui.beans.LocalPhoneItem;
import com.fenlanor.openui.ui.key.QRCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    private DebugActivity activity;
    /**
     * PermissionUtil is a singleton, so the same instance serves every test.
     */
    private final PermissionUtil util = PermissionUtil.getInstance();
    /**
     * Incremented by each success Runnable. A refusal must leave it unchanged.
     */
    private int granted;

    /** A flow: how it starts, what it asks, the settings request code and the toast of a plain refusal. */
    private static class Flow {
        final Runnable start;
        final String[] permissions;
        final int requestCode;
        final int toast;

        Flow(Runnable start, int requestCode, int toast, String... permissions) {
            this.start = start;
            this.requestCode = requestCode;
            this.toast = toast;
            this.permissions = permissions;
        }
    }

    private List<Flow> flows() {
        int cant = R.string.permission_ondenied_cant_do_next;
        // Both camera flows expect request code 101. The import flow asks for WRITE_CONTACTS and
        // then READ_CONTACTS, and only the read contacts and send SMS flows have toasts of their
        // own.
        return List.of(
                new Flow(() -> util.requestCamera(activity, () -> granted++), 101, cant, Manifest.permission.CAMERA),
                new Flow(() -> util.requestReadContacts(activity, () -> granted++), 103, R.string.read_contacts_permissions_denial,
                        Manifest.permission.READ_CONTACTS),
                new Flow(() -> util.importLocalContacts(activity, new ArrayList<>()), 102, cant,
                        Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
                new Flow(() -> util.requestLocation(activity), 107, cant, Manifest.permission.ACCESS_COARSE_LOCATION),
                new Flow(() -> util.openQrCodeScanner(activity), 101, cant, Manifest.permission.CAMERA),
                new Flow(() -> util.requestContactsSms(activity), 108, cant, Manifest.permission.READ_CONTACTS),
                new Flow(() -> util.requestSendSms(activity, () -> granted++), 104, R.string.send_sms_permissions_denial,
                        Manifest.permission.SEND_SMS),
                new Flow(() -> util.requestStorage(activity, () -> granted++), 106, cant,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    /** The contacts provider, recording the names and numbers written. */
    public static class Contacts extends ContentProvider {
        /**
         * Values are kept in insertion order, so each contact adds its name and then its number.
         */
        final List<String> written = new ArrayList<>();
        private int rows;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // the display name and the number are both DATA1 of their data row
            if (values.containsKey(ContactsContract.Data.DATA1)) {
                written.add(values.getAsString(ContactsContract.Data.DATA1));
            }
            // Returns the uri with an id that counts up from 1, giving each inserted row a
            // distinct id.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Contacts contacts;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Registering under ContactsContract.AUTHORITY routes the import's inserts to this
        // provider instance.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Answers the pending permission request as the system does: the given permissions granted, the others refused. */
    public static void answer(android.app.Activity activity, String... grant) {
        // The permission request shows up as an activity started for result. The plain started
        // activity is consumed as well, so a later getNextStartedActivity sees the next real
        // launch, such as the scanner.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        // Results are aligned with the names in the request. For example, CALL_PHONE, RECORD_AUDIO
        // and CAMERA with only RECORD_AUDIO granted give denied, granted, denied.
        String[] permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean yes = Arrays.asList(grant).contains(permissions[i]);
            if (yes) {
                // The application's permission state is updated too, so later permission checks
                // agree with the delivered result.
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permissions[i]);
            }
            results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void grantedRunsTheFlow() {
        util.requestCamera(activity, () -> granted++);
        answer(activity, Manifest.permission.CAMERA);
        util.requestReadContacts(activity, () -> granted++);
        answer(activity, Manifest.permission.READ_CONTACTS);
        util.requestSendSms(activity, () -> granted++);
        answer(activity, Manifest.permission.SEND_SMS);
        util.requestStorage(activity, () -> granted++);
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(4, granted);

        util.importLocalContacts(activity, List.of(new LocalPhoneItem("王五", "13700137000"), new LocalPhoneItem("赵六", "13600136000")));
        answer(activity, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        assertEquals(List.of("王五", "13700137000", "赵六", "13600136000"), contacts.written);
        assertEquals(activity.getString(R.string.localphone_update_ok), ShadowToast.getTextOfLatestToast());

        util.openQrCodeScanner(activity);
        assertEquals(QRCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedAndRevokedShowsTheSettingsDialog() {
        for (Flow flow : flows()) {
            // Each flow is refused with no rationale, which must show the settings dialog. Its
            // positive button opens the app details settings with the flow's request code.
            flow.start.run();
            answer(activity);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the click's work run before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
            assertEquals(flow.requestCode, settings.requestCode);
        }
        assertEquals(0, granted);
    }

    @Test
    public void refusedOtherwiseShowsTheToast() {
        for (Flow flow : flows()) {
            for (String permission : flow.permissions) {
                // Setting a rationale for every permission of the flow makes a refusal show the
                // flow's toast instead of the dialog.
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            }
            flow.start.run();
            answer(activity);
            assertEquals(activity.getString(flow.toast), ShadowToast.getTextOfLatestToast());
        }
        // No dialog is shown by any flow while rationales are set.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void phoneRecordCameraRefusedShowsEachStateAndCancelEndsTheActivity() {
        // Only CAMERA is granted. The dialog message lists each permission's state, and startsWith
        // allows more text after the camera line.
        util.requestPhoneRecordCamera(activity);
        answer(activity, Manifest.permission.CAMERA);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("电话：未开启\n用于门口机可视对讲\n麦克风：未开启\n用于门口机可视对讲\n相机：已开启"));
        // The negative button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stillDeniedPermissionsAreReportedInTheOrderAsked() {
        List<String> denied = new ArrayList<>();
        // Three permissions are requested and only RECORD_AUDIO is granted. onDenied must report
        // the other two in the order they were asked.
        ZGPermissionUtil.requestPermissions(activity, new ZGPermissionUtil.OnPermissionCallback() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(List<String> permission) {
                denied.addAll(permission);
            }
        }, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        answer(activity, Manifest.permission.RECORD_AUDIO);
        assertEquals(List.of(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA), denied);
    }
}
