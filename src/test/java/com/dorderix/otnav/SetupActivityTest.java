/*
 * Tests SetupActivity's permission flow in Robolectric, which asks for runtime permissions and
 * then starts Odyssey. Its static helpers setup, click and allowAllButBackgroundLocation are also
 * used by MigrationTest, so changing them affects both classes. The tests check three cases.
 * Launch data must be passed on to Odyssey. A permission denied with no rationale must lead to a
 * dialog that opens the app's settings. A dismissed background-location prompt must still start
 * Odyssey.
 */
package com.dorderix.otnav;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: app start and permission setup. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * The permission the denial test turns down; the dialog lists it as Phone.
     */
    private static final String PHONE = Manifest.permission.READ_PHONE_NUMBERS;

    @Test
    public void allGrantedStartsOdysseyWithTheLaunchData() {
        StartApp.startProcess();
        // A geo URI as launch data must reach Odyssey unchanged, with the VIEW action.
        Uri data = Uri.parse("geo:44.66459,-111.10672");
        ActivityController<SetupActivity> setup = setup(data);
        Intent odyssey = StartApp.allowUntilStarted(setup, 20);
        assertNotNull("Odyssey not started", odyssey);
        assertEquals(Intent.ACTION_VIEW, odyssey.getAction());
        assertEquals(data, odyssey.getData());
    }

    /** Denied, may ask again: asked again; denied for good: the dialog, whose button opens the app's settings. */
    @Test
    public void permissionDeniedForGoodShowsTheGoToSettingsDialog() {
        Application app = StartApp.startProcess();
        ActivityController<SetupActivity> setup = setup(null);
        // With the rationale flag true, the denial is one the user may be asked about again, so
        // only the phone permission is requested again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        denyPhoneGrantOthers(setup);
        assertArrayEquals(new String[]{PHONE}, shadowOf(setup.get()).getLastRequestedPermission().requestedPermissions);
        // Rationale false after a denial is how Android reports a permission denied for good,
        // which brings up the dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
        denyPhoneGrantOthers(setup);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Needs you to grant the following permission:\n\n\t • Phone\n\n"
                + "Without this permission the app can't work properly.", shadowOf(dialog).getMessage().toString());
        while (shadowOf(setup.get()).getNextStartedActivity() != null) {
            // skips the permission requests
        }
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(setup.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A package: URI with this app's name opens its details page.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /** All else granted, background location dismissed: Odyssey starts without asking for it. */
    @Test
    public void backgroundLocationDismissedStillStartsOdyssey() {
        allowAllButBackgroundLocation();
        ActivityController<SetupActivity> setup = setup(null);
        // The negative button dismisses the background-location prompt.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Odyssey.class.getName(), shadowOf(setup.get()).getNextStartedActivity().getComponent().getClassName());
        // No permission request is made at all.
        assertNull(shadowOf(setup.get()).getLastRequestedPermission());
    }

    /** The process of a user who has allowed all but background location. */
    static Application allowAllButBackgroundLocation() {
        Application app = StartApp.startProcess();
        shadowOf(app).grantPermissions(PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Drawing over other apps is a special setting, not a runtime permission, so it is allowed
        // through ShadowSettings.
        ShadowSettings.setCanDrawOverlays(true);
        return app;
    }

    static ActivityController<SetupActivity> setup(Uri data) {
        // setup() runs create, start, postCreate, resume and visible, so SetupActivity has already
        // begun its checks when the caller looks.
        return Robolectric.buildActivity(SetupActivity.class, StartApp.launchIntent(data)).setup();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click listener posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void denyPhoneGrantOthers(ActivityController<SetupActivity> setup) {
        ShadowActivity.PermissionsRequest request = shadowOf(setup.get()).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        int[] results = new int[asked.length];
        // Answers the latest request as a user would: every permission asked for is granted except
        // the phone one.
        for (int i = 0; i < asked.length; i++) {
            results[i] = asked[i].equals(PHONE) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        // The grant state is set to match the results first, so any later permission check by the
        // activity agrees with them.
        shadowOf(setup.get().getApplication()).grantPermissions(asked);
        shadowOf(setup.get().getApplication()).denyPermissions(PHONE);
        // The result goes straight to the callback, with the request's own code.
        setup.get().onRequestPermissionsResult(request.requestCode, asked, results);
    }
}
