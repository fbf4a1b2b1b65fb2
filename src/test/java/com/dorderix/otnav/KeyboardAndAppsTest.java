/*
 * Drives Odyssey in Robolectric through the entry points the engine calls, using EngineCalls.call,
 * and checks both the Android side effects and the text that EngineCalls.received() reports as
 * reaching the engine. The side effects checked are keyboard visibility, started intents and
 * dialogs. The engine helper runs a call on a worker thread and then idles the main looper,
 * because Odyssey's work for such calls only shows up after the main thread runs. The started
 * helper pairs a direct call's return value with the next intent the activity started. Each test
 * begins from an Odyssey started by StartApp.startOdyssey.
 */
package com.dorderix.otnav;

import android.app.Dialog;
import android.content.*;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import static android.content.pm.PackageManager.GET_META_DATA;
import static com.dorderix.otnav.EngineCalls.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (keyboard, keys, app switching), 16 (companion apps), 17 (URLs, PDFs, APKs), 20 (loading spinner). */
@RunWith(RobolectricTestRunner.class)
public class KeyboardAndAppsTest {

    /** Calls Odyssey's method from another thread as the engine does, lets the main thread run; what reached the engine. */
    private static String engine(Odyssey odyssey, String name, Object... args) throws Exception {
        // The result is dropped, so the received() at the end reports only what this call caused.
        EngineCalls.received();
        Thread thread = new Thread(() -> {
            try {
                call(odyssey, name, args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        // An exception in the worker is thrown on that thread, not here, so a failing call shows
        // up only as engine text that never arrives; the join waits at most 10 s.
        thread.join(10000);
        // Runs what the call posted to the main thread; without it, UI work such as showing the
        // keyboard would not have happened yet.
        shadowOf(Looper.getMainLooper()).idle();
        return EngineCalls.received();
    }

    /** The engine's call: what it returned and the intent that Odyssey started (null: none). */
    private static String started(Odyssey odyssey, String name, Object... args) throws Exception {
        Object result = call(odyssey, name, args);
        Intent intent = shadowOf(odyssey).getNextStartedActivity();
        // String concatenation prints null as the word null, so a call that returns null and
        // starts nothing gives "null null".
        return result + " " + (intent == null ? null : intent.toUri(0));
    }

    @Test
    public void keyboardKeysAndAppSwitching() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        InputMethodManager keyboard = (InputMethodManager) odyssey.getSystemService(Context.INPUT_METHOD_SERVICE);
        int[] types = {0x2, 0x91, 0x2091}; // numeric; text; capitals (both visible password)
        // The loop index is both the mode passed to showKeyboard and the index into types, so
        // types[0] must stay paired with mode 0.
        for (int type = 0; type < 3; type++) {
            assertTrue(engine(odyssey, "showKeyboard", type).contains("Adeona SetIsKeyboardShownFromOTNav shown=true"));
            assertTrue(shadowOf(keyboard).isSoftInputVisible());
            ViewGroup content = odyssey.findViewById(android.R.id.content);
            // The keyboard's text field is expected as the last child of the content view, the one
            // added most recently.
            assertEquals(types[type], ((TextView) content.getChildAt(content.getChildCount() - 1)).getInputType());
            assertTrue(engine(odyssey, "hideKeyboard").contains("Adeona SetIsKeyboardShownFromOTNav shown=false"));
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
        // This KeyEvent constructor builds an ACTION_MULTIPLE event carrying the characters "ab",
        // expected at the engine as one OnCharacters call.
        odyssey.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        // The three volume events below must yield exactly two VolumeChange lines, as asserted
        // after them.
        odyssey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        odyssey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        odyssey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The regex deletes every line not starting with Adeona OnCharacters or Adeona
        // VolumeChange, so other engine traffic cannot break the comparison while order and count
        // still matter.
        assertEquals("Adeona OnCharacters chars=\"ab\"\nAdeona VolumeChange\nAdeona VolumeChange\n",
                EngineCalls.received().replaceAll("(?m)^(?!Adeona (OnCharacters|VolumeChange)\\b).*\n", ""));

        // back, as Android delivers it: through the window to Odyssey's OnBackInvokedCallback (BackgroundApp)
        ViewRootImpl window = odyssey.getWindow().getDecorView().getViewRootImpl();
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back callback runs on the main looper, so it is idled before looking for the started
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        // Back sends the app away by starting the home screen; 0x10000000 is
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals("#Intent;action=android.intent.action.MAIN;category=android.intent.category.HOME;"
                + "launchFlags=0x10000000;end", shadowOf(odyssey).getNextStartedActivity().toUri(0));
        // 0x30000000 is FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_SINGLE_TOP; the leading null is
        // the call's return value.
        assertEquals("null #Intent;action=android.intent.action.MAIN;launchFlags=0x30000000;"
                + "component=com.dorderix.otnav/.Odyssey;end", started(odyssey, "BringAppToForeground"));
        // Only finishing is checked, because the controller is not moved on to destroy.
        call(odyssey, "CloseApp");
        assertTrue(odyssey.isFinishing());
    }

    @Test
    public void installedCompanionAppsLaunchedMissingLogged() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        // Each row holds the suffix of the has...Installed method, the suffix of the launch...
        // method and the package to install; the first two differ for XRS and HOS.
        String[][] apps = {{"XRS", "XRSMobile", "com.xata.ignition"}, {"RNMobile", "RNMobile", "com.roadnet.mobile.amx"},
                {"FedEx", "FedEx", "PackagesApp.Droid"}, {"Penske", "Penske", "net.penskelogistics.mweb.cellcomm"},
                {"HOS", "HOSMobile", "prod.vistracks.com"}, {"MilesAhead", "MilesAhead", "cloud.milesahead.drive.uat"}};
        for (String[] app : apps) {
            // Before the package exists, the check is false and the launch starts nothing but logs
            // a message.
            assertEquals(false, call(odyssey, "has" + app[0] + "Installed"));
            EngineCalls.received();
            assertEquals("null null", started(odyssey, "launch" + app[1]));
            assertTrue(EngineCalls.received().contains("couldn't be launched"));
            // A launcher activity named Main is added for the package, as installing the app
            // would.
            ComponentName main = new ComponentName(app[2], "Main");
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(odyssey.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(odyssey.getPackageManager()).addIntentFilterForActivity(main, launcher);
            assertEquals(true, call(odyssey, "has" + app[0] + "Installed"));
            // The started intent must name exactly that activity.
            assertTrue(started(odyssey, "launch" + app[1]).contains("component=" + app[2] + "/Main;"));
        }
    }

    @Test
    public void urlsPdfsAndApksOpen() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        // toUri leaves the VIEW action out
        assertEquals("null http://www.example.com/help", started(odyssey, "OpenURL", "www.example.com/help"));
        assertEquals("null https://example.com/a", started(odyssey, "OpenURL", "https://example.com/a"));
        assertEquals("null geo:1,2?q=x", started(odyssey, "ShowURL", "geo:1,2?q=x"));
        // An empty URL starts nothing.
        assertEquals("null null", started(odyssey, "ShowURL", ""));
        // the manifest's FileProvider, created as Android does at the process start
        Robolectric.buildContentProvider(FileProvider.class).create(odyssey.getPackageManager()
                .getProviderInfo(new ComponentName(odyssey, FileProvider.class), GET_META_DATA));
        // The path under getExternalFilesDir maps to the provider's external_files root; the PDF
        // is never created, so building the URI doesn't need the file. 0x40000001 is
        // FLAG_ACTIVITY_NO_HISTORY with FLAG_GRANT_READ_URI_PERMISSION.
        assertEquals("null content://com.dorderix.otnav.provider/external_files/Navi/truck.pdf#Intent;type=application/pdf;"
                + "launchFlags=0x40000001;end", started(odyssey, "OpenPDF", odyssey.getExternalFilesDir(null) + "/Navi/truck.pdf"));
        File apk = new File(odyssey.getExternalFilesDir(null), "update.apk");
        // Three zero bytes suffice: only the served name and size are checked.
        Files.write(apk.toPath(), new byte[3]);
        String uri = "content://com.dorderix.otnav.provider/external_files/update.apk";
        // true means the installer intent was started; 0x10000001 is FLAG_ACTIVITY_NEW_TASK with
        // the read grant.
        assertEquals("true " + uri + "#Intent;type=application/vnd.android.package-archive;launchFlags=0x10000001;end",
                started(odyssey, "openApkDownloaded", apk.getPath()));
        // FileProvider answers a query with the display name and size columns, read here as
        // columns 0 and 1.
        try (Cursor file = odyssey.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("update.apk 3", file.getString(0) + " " + file.getLong(1)); // the provider serves the file
        }
        EngineCalls.received();
        // A path outside the provider's roots can't be turned into a content URI, so the call
        // returns false, starts nothing and logs the caught exception.
        assertEquals("false null", started(odyssey, "openApkDownloaded", "/elsewhere/update.apk"));
        assertTrue(EngineCalls.received().contains("Caught an exception trying to open the apk downloaded"));
    }

    /** The engine says that the layout is loaded; the main thread runs until the dialog is hidden (at most 10 s). */
    private static void completeLoading(Odyssey odyssey, Dialog dialog) throws Exception {
        engine(odyssey, "LoadingNewLayoutCompleted");
        // Hiding can come after a delay, so the loop sleeps 10 ms of real time and idles up to
        // 1000 times, about 10 s. It stops as soon as the dialog closes.
        for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void spinnerShownOnLayoutSwitchHiddenWhenLoaded() throws Exception {
        ActivityController<Odyssey> controller = StartApp.startOdyssey(null);
        Odyssey odyssey = controller.get();
        Configuration landscape = new Configuration(odyssey.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape is the layout switch that must bring up the orientation loading
        // dialog.
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        // Later steps check this same Dialog object, so each later spinner is expected to reuse
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(odyssey.getString(R.string.loading_orientation_please_wait),
                ShadowView.innerText(dialog.getWindow().getDecorView()).trim());
        completeLoading(odyssey, dialog);
        // started by the engine: shown once while it runs, again for the next layout
        engine(odyssey, "LoadingNewLayoutStarting");
        assertTrue(dialog.isShowing());
        // A second start while the spinner runs is refused and logged, and the dialog stays up.
        assertTrue(engine(odyssey, "LoadingNewLayoutStarting").contains("Spinner task already running!"));
        completeLoading(odyssey, dialog);
        // After completion, a new start shows the dialog again.
        engine(odyssey, "LoadingNewLayoutStarting");
        assertTrue(dialog.isShowing());
        completeLoading(odyssey, dialog);
    }
}
