package com.dorderix.otnav;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.startup.InitializationProvider;

import com.dorderix.otnav.services.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a phone would, with Robolectric as Android. It creates the manifest's
 * InitializationProvider, launches SetupActivity with the launcher intent (or a VIEW intent with the data URI given
 * as -Duri=…), answers Allow to each permission that the app asks for, follows the intent into Odyssey, starts the
 * service that Odyssey starts, lets the app run until its intent thread is done, then pauses, stops and destroys it.
 * What the engine stand-in receives is printed on the console, each line starting with "Adeona".
 * <p>
 * mvn -q test -Dtest=StartApp -Duri='geo:44.66459,-111.10672'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        String uri = System.getProperty("uri");
        ActivityController<Odyssey> odyssey = startOdyssey(uri == null || uri.isEmpty() ? null : Uri.parse(uri));
        waitForIntentThread();
        odyssey.pause().stop().destroy();
    }

    /** Android's part up to the launch: the providers of the manifest, as the process start creates them. */
    public static Application startProcess() {
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().processName = application.getPackageName();
        // The manifest's android:enableOnBackInvokedCallback, which aapt's API-29 framework can't compile into resources.ap_
        application.getApplicationInfo().setEnableOnBackInvokedCallback(true);
        shadowOf(application.getPackageManager())
                .setPackagesForUid(application.getApplicationInfo().uid, application.getPackageName());
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        Robolectric.setupContentProvider(InitializationProvider.class, application.getPackageName() + ".androidx-startup");
        return application;
    }

    /** The launcher's intent, or the VIEW intent that another app sends with data. */
    public static Intent launchIntent(Uri data) {
        Intent intent = data == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, data);
        return intent.setClassName(RuntimeEnvironment.getApplication(), SetupActivity.class.getName());
    }

    /** Starts the app with the given data and a user who allows everything, up to the running Odyssey. */
    public static ActivityController<Odyssey> startOdyssey(Uri data) {
        startProcess();
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class, launchIntent(data)).setup();
        Intent odysseyIntent = allowUntilStarted(setup, 20);
        if (odysseyIntent == null) {
            throw new IllegalStateException("SetupActivity did not start Odyssey");
        }
        // SetupActivity finished itself: Android pauses it, and stops and destroys it once Odyssey shows
        setup.pause();
        ActivityController<Odyssey> odyssey = runOdyssey(odysseyIntent);
        setup.stop().destroy();
        return odyssey;
    }

    /**
     * Plays the user who answers Allow: grants each permission request, turns on each special access whose settings
     * page the app opens, presses the positive button of each dialog, and comes back to the app (pause, resume) when
     * it left it for a permission request or another screen.
     * Gives the intent that starts Odyssey, or null when it was not started within that many rounds.
     */
    public static Intent allowUntilStarted(ActivityController<SetupActivity> setup, int rounds) {
        ShadowActivity shadow = shadowOf(setup.get());
        ShadowActivity.PermissionsRequest answered = null;
        for (int round = 0; round < rounds; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedActivity();
            boolean away = started != null;
            if (started != null && started.getComponent() != null
                    && Odyssey.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
            if (started != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.getAction())) {
                shadowOf(setup.get().getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            }
            if (started != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                away = true;
                String[] permissions = request.requestedPermissions;
                shadowOf(setup.get().getApplication()).grantPermissions(permissions);
                int[] results = new int[permissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                setup.get().onRequestPermissionsResult(request.requestCode, permissions, results);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (away) {
                setup.pause().resume();
            }
        }
        return null;
    }

    /** Odyssey as the system starts it from the intent, and the service that it starts. */
    public static ActivityController<Odyssey> runOdyssey(Intent intent) {
        // Android gives the shown window input focus, without which its ViewRootImpl drops key events
        ActivityController<Odyssey> odyssey = Robolectric.buildActivity(Odyssey.class, intent).setup().windowFocusChanged(true);
        Intent service = shadowOf(odyssey.get().getApplication()).getNextStartedService();
        if (service != null && service.getComponent() != null
                && MainService.class.getName().equals(service.getComponent().getClassName())) {
            Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        }
        return odyssey;
    }

    /** Waits until Odyssey's intent thread has processed the intents that it received (it waits 5 s first). */
    public static void waitForIntentThread() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentHandlerThread")) {
                thread.join(60000);
            }
        }
    }
}
