/*
 * Holds app start behind a fixed chain of checks and a one-time folder migration, then hands off
 * to the Odyssey activity. Each onResume calls checkSetup, which checks, in order, runtime
 * permissions, storage access, overlay drawing and background location. It stops at the first one
 * that is missing and asks for it, and the answers come back through onRequestPermissionsResult
 * and onActivityResult before the next resume runs the chain again. Each permission's outcome is
 * stored in a private SharedPreferences file, so a later pass can tell a permission that may still
 * be asked from one the user has blocked. Once every check passes, the migration helper decides
 * between migration dialogs and startOdysseyMainActivity, and its listener callbacks lead to that
 * same start. One shared alertDialog field is dismissed before each new dialog, so only one dialog
 * shows at a time.
 */
package com.dorderix.otnav;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.dorderix.otnav.broadcast.NavBroadcastReceiver;
import com.dorderix.otnav.utils.migration.MigrationNaviFolderHelper;
import com.dorderix.otnav.utils.migration.MigrationNaviFolderListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the migration listener so the helper's callbacks (completion, missing folder access,
 * lack of space) turn into dialogs and navigation here.
 */
public class SetupActivity extends Activity implements MigrationNaviFolderListener {

    private static final String LOG_TAG = "OTNAV";

    /**
     * Key of a boolean kept in the same preferences file as the permission statuses;
     * startOdysseyMainActivity reads it and resets it to false after forwarding the launch intent.
     */
    private static final String INSTALL_UNKNOWN_PERM_ASKED  = "INSTALL_UKNOWN_PERM_ASKED";

    /**
     * Folder path reported by onNeedPermissionsDeleteNaviMapsManually, kept so checkSetup and
     * onActivityResult can show that dialog again; empty means no such request is pending, and a
     * successful folder grant empties it.
     */
    private String sNaviMapsPath;
    /**
     * True when onCreate received a saved state bundle; startOdysseyMainActivity then forwards the
     * launch intent only if the install-unknown flag is set.
     */
    private boolean isRecreatingActivityWithSavedState = false;

    /**
     * Stored as its int value under the permission name; readPermStatus maps the int back through
     * values(), so each value must equal the constant's position (0, 1, 2).
     */
    private enum PermissionStatus {
        DENIED(0),          // This status is written when the permission is asked and denied
        GRANTED(1),         // This status is written when the permission is asked and granted
        DENIED_AND_NEVER_ASKED_AGAIN(2); // This status is written when permission ask dialog box will not show again

        private final int status;
        PermissionStatus(int value)
        {
            status = value;
        }
        public int getValue()
        {
            return status;
        }
    }

    private static final String TAG = SetupActivity.class.getName();

    /**
     * One preferences file holds both the per-permission status ints and the install-unknown
     * boolean.
     */
    private static final String PREF_PERMISSIONS_STATUS = "PERMS_ST";
    /**
     * Request codes 98, 99 and 100 return through onRequestPermissionsResult; 101 is passed to
     * startActivityForResult, and onActivityResult has no branch for it, so the overlay grant is
     * picked up by the check in the next onResume.
     */
    private static final int REQ_OVERLAY_PERMISSION_CODE = 101;
    private static final int REQ_PERMISSIONS_CODE = 100;
    private static final int REQ_PERMISSIONS_REQUEST_FINE_LOCATION = 98;
    private static final int REQ_PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 99;

    /**
     * Asked for together in checkAppPermissions. The contents change at runtime: on API 26 and up,
     * onCreate and onResume replace READ_PHONE_STATE with READ_PHONE_NUMBERS in place, and because
     * the array is static the swap lasts for the whole process.
     */
    private static final String[] APP_REQUIRED_PERMS =
            {
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.POST_NOTIFICATIONS
            };

    /**
     * Readable names matched by index to APP_REQUIRED_PERMS, so both arrays must keep the same
     * order; showPermissionDeniedAndNeverAskAgainMsgBox compares against index 1 to find the
     * location entry.
     */
    private static final String[] APP_REQUIRED_PERMS_NAME =
            {
                    "Phone",
                            "Location",
                            "Notifications"
            };

    // static to keep the value on next instances objects
    private static boolean showPermsDeniedAndNeverAskedAgain = true;

    /**
     * Set when the user dismisses the background location dialog; after that
     * checkBackgroundLocationPermission returns false without asking again in this instance.
     */
    private boolean isBackgroundLocationSkipped = false;
    /**
     * True while the background location explanation dialog is on screen, so a repeated check does
     * not stack a second one.
     */
    private boolean isBackgroundLocationPopupShown = false;
    /**
     * True from the dismiss-triggered system request until its result arrives, so that the check
     * running on the intermediate resume does not show the explanation dialog again.
     */
    private boolean isPresentingBackgroundLocationPage = false;

    /**
     * Shared by every dialog in the class; each dialog method dismisses the showing alertDialog
     * before replacing it.
     */
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private MigrationNaviFolderHelper migrationNaviFolderHelper;
    /**
     * Request codes for startActivityForResult: the first is for the all-files settings screen,
     * the second for the document tree picker.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 2296;
    private static final int REQUEST_CODE_DELETE_NAVI_MAPS = 1000000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is not the root of its task it skips the layout and the helper, so
        // migrationNaviFolderHelper stays null. onResume still runs checkSetup, and once the
        // permissions pass it goes straight to startOdysseyMainActivity.
        if (!isTaskRoot()) {
            Log.d(LOG_TAG,
                    "Skipping onCreate of SetupActivity, as it is not the application task root. Odyssey class should be started already.");
            return;
        }

        isRecreatingActivityWithSavedState = savedInstanceState != null;

        // The layout is looked up by name at runtime; getIdentifier returns 0 when no such layout
        // exists.
        setContentView(
                getResources().getIdentifier("activity_setup", "layout", this.getPackageName())
        );

        TextView tvStatusMigrationScopedStorage = findViewById(R.id.textMigrationToScopedStorageStatus);
        // Null-checked because the looked-up layout may not contain this view; the helper receives
        // the view either way.
        if(tvStatusMigrationScopedStorage != null) {
            tvStatusMigrationScopedStorage.setText(getString(R.string.starting_migration));
        }

        ProgressBar pbMigrationScopedStorage = findViewById(R.id.progressBarForScopedStorageMigration);

        // The receiver is registered on the application context for two trip actions, once per
        // onCreate that gets past the task-root check.
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(NavBroadcastReceiver.Action.CANCEL_ACTIVE_TRIP.toString());
        receiverFilter.addAction(NavBroadcastReceiver.Action.MANUAL_ARRIVE_ACTIVE_TRIP.toString());

        NavBroadcastReceiver broadcastReceiver = new NavBroadcastReceiver();
        broadcastReceiver.registerWith (getApplicationContext(), receiverFilter);

        // On API 26 and up the first pass finds READ_PHONE_STATE at index 0 and writes
        // READ_PHONE_NUMBERS there; later passes get -1 and leave the array alone.
        int phoneStatePermIndex = Arrays.asList(APP_REQUIRED_PERMS).indexOf(android.Manifest.permission.READ_PHONE_STATE);
        if (phoneStatePermIndex == -1) {
            phoneStatePermIndex = Arrays.asList(APP_REQUIRED_PERMS).indexOf(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (phoneStatePermIndex != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                APP_REQUIRED_PERMS[phoneStatePermIndex] = android.Manifest.permission.READ_PHONE_NUMBERS;
            }
        }

        // The old folder is "Navi" at the root of shared external storage. The new one is "Navi"
        // inside the app-specific external files directory, or "/Navi" when getExternalFilesDir
        // returns null.
        String sOldPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Navi";
        File rootFile = this.getExternalFilesDir(null);
        String sNewPath = ((rootFile != null) ? rootFile.getAbsolutePath() : "") + File.separator ;
        sNewPath+="Navi";

        String sExternalStoragePath ="";

        // The external storage path stays empty unless both values are present.
        if (this.getFilesDir().getParentFile() != null
                && Environment.getExternalStorageDirectory() != null) {
            sExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // The helper receives the status text and progress bar so it can show progress, plus every
        // app-specific external files directory to choose targets from.
        migrationNaviFolderHelper = new MigrationNaviFolderHelper(
                this.getBaseContext(),
                tvStatusMigrationScopedStorage,
                pbMigrationScopedStorage,
                sExternalStoragePath,
                sOldPath,
                sNewPath,
                this.getPackageName(),
                this.getExternalFilesDirs(null)
        );

        // Registers this activity as the target of the helper's callbacks before any migration can
        // start.
        migrationNaviFolderHelper.setMigrationNaviFolderListener(this);
        // Empty means no folder-access request is pending; checkSetup tests it with isEmpty, so it
        // must not stay null on this path.
        sNaviMapsPath = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated here because the early return in onCreate skips the swap when the activity is
        // not task root; once the array is swapped this finds -1 and changes nothing.
        int phoneStatePermIndex = Arrays.asList(APP_REQUIRED_PERMS).indexOf(android.Manifest.permission.READ_PHONE_STATE);
        if (phoneStatePermIndex == -1) {
            phoneStatePermIndex = Arrays.asList(APP_REQUIRED_PERMS).indexOf(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (phoneStatePermIndex != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                APP_REQUIRED_PERMS[phoneStatePermIndex] = android.Manifest.permission.READ_PHONE_NUMBERS;
            }
        }

        // Runs on every resume, including the return from permission prompts, settings screens and
        // the folder picker, so each grant made elsewhere is checked again here.
        checkSetup();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the three runtime-permission codes are handled; other codes pass through with no
        // effect.
        if (requestCode == REQ_PERMISSIONS_CODE ||
                requestCode == REQ_PERMISSIONS_REQUEST_FINE_LOCATION ||
                requestCode == REQ_PERMISSIONS_REQUEST_BACKGROUND_LOCATION) {
            // A result for the background request ends the "presenting" state so that a later
            // check may show the explanation dialog again.
            if (requestCode == REQ_PERMISSIONS_REQUEST_BACKGROUND_LOCATION) {
                isPresentingBackgroundLocationPage = false;
            }

            boolean allGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                String permName = permissions[i];

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                   //Denied

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&(permName.equals(android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            permName.equals(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        // On API 31 and up a denied location permission is classified by what
                        // survived. From the combined request, a remaining coarse or fine grant
                        // marks it DENIED, and no grant at all marks it blocked. From the
                        // precise-upgrade request, a denied fine is marked blocked and a denied
                        // coarse only DENIED.
                        boolean isCoarseLocationAllowed = IsCoarseLocationAllowed();
                        boolean isFineLocationAllowed = IsFineLocationAllowed();

                        if (requestCode == REQ_PERMISSIONS_CODE) {
                            if (isCoarseLocationAllowed || isFineLocationAllowed) {
                                writePermStatus(this, permName, PermissionStatus.DENIED);
                            } else {
                                writePermStatus(this, permName, PermissionStatus.DENIED_AND_NEVER_ASKED_AGAIN);
                            }
                        } else {
                            if (permName.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                                writePermStatus(this, permName, PermissionStatus.DENIED_AND_NEVER_ASKED_AGAIN);
                            } else {
                                writePermStatus(this, permName, PermissionStatus.DENIED);
                            }
                        }

                    } else {
                        // Right after a denial, a false rationale flag means the system will not
                        // show the prompt again, so the permission is recorded as blocked rather
                        // than askable.
                        if (shouldShowRequestPermissionRationale(permName)) {
                            writePermStatus(this, permName, PermissionStatus.DENIED);
                        } else {
                            writePermStatus(this, permName, PermissionStatus.DENIED_AND_NEVER_ASKED_AGAIN);
                        }
                    }
                    allGranted = false;
                } else {
                    writePermStatus(this, permName, PermissionStatus.DENIED_AND_NEVER_ASKED_AGAIN);
                }
            }

            // After any denial the chain runs again at once, so the next missing item or the
            // blocked-permissions box follows; when all are granted, the resume that follows
            // continues the chain instead.
            if (!allGranted){
                checkSetup();
            }
        }
    }

    /**
     * Stops at the first failed check, and that check has already asked for what it needs. When
     * everything passes and the helper needs a migration, one of three things happens: an idle
     * helper needing no extra permission starts or resumes; a pending folder path brings back the
     * folder dialog; otherwise the start prompt appears. If the helper is busy, nothing happens.
     * With no migration needed, the app moves on to the Odyssey activity.
     */
    private void checkSetup() {
        Log.d(LOG_TAG, "Checking all permissions.");
        boolean bAllowed = checkAppPermissions();

        if (bAllowed) {
            bAllowed = checkStoragePermission();
        }

        if (bAllowed) {
            bAllowed = checkSysAlertWinPermission();
        }

        if (bAllowed) {
            bAllowed = checkBackgroundLocationPermission();
        }

        // The helper is null when onCreate returned early, which makes this branch false and leads
        // to the else-if below.
        if (bAllowed && migrationNaviFolderHelper != null && migrationNaviFolderHelper.needToMigrate()){
            if (!migrationNaviFolderHelper.getIsRunning() &&
                    !migrationNaviFolderHelper.requirePermissions()){

                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                // When the helper reports migrationStarted, the worker thread is launched at once
                // with no prompt; otherwise the user must confirm in messageToStartMigration
                // first.
                if (migrationNaviFolderHelper.migrationStarted()){
                    // Keeps the screen on while the migration thread runs.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    migrationNaviFolderHelper.runThreadToMigrateNaviFolder(this);
                }else{
                    messageToStartMigration();
                }

            }else if (migrationNaviFolderHelper.requirePermissions()){
                // A path stored by an earlier folder-access callback means the user still has to
                // pick that folder, so the dialog for it is shown again instead of the start
                // prompt.
                if (!sNaviMapsPath.isEmpty()){
                    onNeedPermissionsDeleteNaviMapsManually(sNaviMapsPath);
                    return ;
                }
                messageToStartMigration();
            }
        }else if (bAllowed) {
            startOdysseyMainActivity();
        }
    }

    /**
     * Sorts each missing permission into "request now" or "already blocked". Requests win: the
     * blocked box shows only when nothing is left to request. For example, if phone was DENIED and
     * notifications were blocked, only phone is requested and the method returns false; the box
     * for notifications comes on a later pass.
     */
    private boolean checkAppPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> alreadyDeniedReadableNames = new ArrayList<>();

        for (int i = 0; i< APP_REQUIRED_PERMS.length; i++) {
            String appPermission = APP_REQUIRED_PERMS[i];
            // POST_NOTIFICATIONS only exists as a runtime permission from API 33, so below that it
            // is neither checked nor stored.
            if (appPermission.equals(android.Manifest.permission.POST_NOTIFICATIONS) &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Log.d(LOG_TAG, "Permission " + appPermission + " does not need to be requested when lower than OS13");
            } else if (PermissionChecker.checkSelfPermission(this, appPermission) != PackageManager.PERMISSION_GRANTED) {

                PermissionStatus permissionStatus;

                // No stored status means the permission was never asked, so it is requested; a
                // stored DENIED is also requested again.
                if (permStatusExists(this, appPermission)) {
                    permissionStatus = readPermStatus(this, appPermission);
                    if(permissionStatus == PermissionStatus.DENIED_AND_NEVER_ASKED_AGAIN){
                        alreadyDeniedReadableNames.add(APP_REQUIRED_PERMS_NAME[i]);
                    }else{
                        listPermissionsNeeded.add(appPermission);
                    }
                }else{
                    listPermissionsNeeded.add(appPermission);
                }
            } else {
                //granted
                Log.d(LOG_TAG, "Permission " + appPermission + " is granted");
                // Writing GRANTED on every pass keeps the stored status current after the user
                // grants the permission in settings.
                writePermStatus(this, appPermission, PermissionStatus.GRANTED);
            }
        }

        // On API 31 and up, when coarse is already held and fine is missing, fine and coarse are
        // asked as a precise-location upgrade under their own code. The method returns here, so
        // any other missing permission waits for a later pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        listPermissionsNeeded.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)){

            if (IsCoarseLocationAllowed()){
                requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQ_PERMISSIONS_REQUEST_FINE_LOCATION
                );
                return false;
            }
        }

        // All remaining askable permissions go in one system request; the results arrive in
        // onRequestPermissionsResult.
        if (!listPermissionsNeeded.isEmpty()) {
            // Create a new permission and requesting those that were not granted yet
            requestPermissions(
                    listPermissionsNeeded.toArray(new String[0]),
                    REQ_PERMISSIONS_CODE
            );
            return false;
        }

        // Only reached when nothing is left to request, so the box never competes with a system
        // prompt.
        if (!alreadyDeniedReadableNames.isEmpty()) {
            // Show the message for all the rest
            showPermissionDeniedAndNeverAskAgainMsgBox(alreadyDeniedReadableNames.toArray(new String[0]));
            return false;
        }

        return true;
    }

    /**
     * Returns false when fine location is missing or the user skipped. Below API 29 it returns
     * true. On API 29 only, a stored blocked status also counts as granted so setup can go on.
     * From API 30 only a real grant passes, and a failing pass may open the explanation dialog.
     */
    private boolean checkBackgroundLocationPermission() {
        boolean granted = false;
        boolean isBackgroundLocationDenied = false;

        // if foreground location permission is granted continue background location permission validation.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!isBackgroundLocationSkipped) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    }

                    // This branch covers API 29 only, where the background status stored by
                    // onRequestPermissionsResult is consulted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        PermissionStatus permissionStatus;
                        if (permStatusExists(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            permissionStatus = readPermStatus(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                            if (permissionStatus == PermissionStatus.DENIED_AND_NEVER_ASKED_AGAIN) {
                                isBackgroundLocationDenied = true;
                            }
                        }
                        if (isBackgroundLocationDenied) {
                            granted = true;
                        }
                    }

                    // The dialog opens only when no grant exists, nothing is blocked, and neither
                    // the dialog nor the system prompt is already showing.
                    if (!granted && !isBackgroundLocationDenied && !isBackgroundLocationPopupShown && !isPresentingBackgroundLocationPage) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.PermsAlertDialogStyle));
                        builder.setIcon(R.drawable.placeholder);
                        builder.setTitle(getString(R.string.background_location_access_required));
                        builder.setMessage(getString(R.string.location_permissions_message));
                        builder.setPositiveButton(getString(R.string.change_to_allow_all_the_time),null);
                        // Dismiss skips background location for this instance and starts the
                        // Odyssey activity directly, which finishes this activity.
                        builder.setNegativeButton(getString(R.string.dismiss),(dialog, which) -> {
                            isBackgroundLocationSkipped = true;
                            isPresentingBackgroundLocationPage = false;
                            startOdysseyMainActivity();
                        });
                        // Runs after either button. The positive button has no listener of its
                        // own, so this is where that choice sends the system request for
                        // ACCESS_BACKGROUND_LOCATION; after Dismiss the skipped flag blocks the
                        // request.
                        builder.setOnDismissListener(dialog -> {
                            if (!isBackgroundLocationSkipped) {
                                requestPermissions(new String[] {android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_PERMISSIONS_REQUEST_BACKGROUND_LOCATION);
                                isPresentingBackgroundLocationPage = true;
                            }

                            isBackgroundLocationPopupShown = false;
                        });
                        // Not cancelable, so the user must pick a button and the dismiss listener
                        // always runs after a choice.
                        builder.setCancelable(false);
                        alertDialog = builder.create();
                        alertDialog.show();
                        // Set after show so that a check on the next resume sees the dialog as
                        // already open.
                        isBackgroundLocationPopupShown = true;
                    }
                } else {
                    granted = true;
                }
            }
        }
        return granted;
    }

    /**
     * From API 30 it needs all-files access; below that it needs both read and write external
     * storage. When that access is missing it asks for it and returns false, which ends this pass
     * of checkSetup.
     */
    private boolean checkStoragePermission() {
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            granted = Environment.isExternalStorageManager();
        } else {
            int appReadPermission = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE
            );
            int appWritePermission = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            );

            if (appReadPermission == PackageManager.PERMISSION_GRANTED &&
                    appWritePermission == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
        }

        if (!granted) {
            requestPermissionStorage();
        }

        return granted;
    }

    /**
     * From API 30 it opens the all-files access screen for this package, and if that launch throws
     * it falls back to the general all-files screen. Below API 30 it asks for write storage under
     * REQ_PERMISSIONS_CODE, so the answer is classified in onRequestPermissionsResult like the
     * other runtime permissions.
     */
    private void requestPermissionStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent=new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                // The result is only logged in onActivityResult; the actual recheck happens on the
                // next resume.
                startActivityForResult (intent, REQUEST_CODE_STORAGE_PERMISSION);
            } catch (Exception e) {
                Intent intent=new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult (intent, REQUEST_CODE_STORAGE_PERMISSION);
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSIONS_CODE);
        }
    }

    /**
     * The overlay permission is granted in system settings, not by runtime request, so it is read
     * with Settings.canDrawOverlays on each pass.
     */
    private boolean checkSysAlertWinPermission() {
        boolean bAllowed = Settings.canDrawOverlays(this);
        if (!bAllowed) {
            askSysAlertWinPermission();
        }
        return bAllowed;
    }

    /**
     * A non-cancelable dialog with a single button that opens the overlay settings screen for this
     * package; after returning, onResume checks again and shows the dialog again if access is
     * still missing.
     */
    private void askSysAlertWinPermission() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        builder = new AlertDialog.Builder(new ContextThemeWrapper(
                this,
                R.style.PermsAlertDialogStyle
        ))
                .setTitle(getString(R.string.msg_overlay_permission_title))
                .setMessage(getString(R.string.msg_overlay_permission_body))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.settings), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts(
                            "package",
                            getPackageName(),
                            null)
                    );
                    startActivityForResult(intent, REQ_OVERLAY_PERMISSION_CODE);
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The static flag lets the box show only once until the user presses one of its buttons, even
     * across recreated instances; any call in between returns at once.
     */
    private void showPermissionDeniedAndNeverAskAgainMsgBox(String[] alreadyDeniedReadableNames) {
        if (showPermsDeniedAndNeverAskedAgain){
            showPermsDeniedAndNeverAskedAgain = false;
        }else{
            return;
        }
        // The message grows one bullet line per entry. On API 31 and up the location entry becomes
        // up to two lines: with coarse granted and fine not, both "Allow while using the app" and
        // "Use Precise Location" are added.
        String permissionsMessage = "";
        for (String permissionName : alreadyDeniedReadableNames){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    permissionName.equals(APP_REQUIRED_PERMS_NAME[1])){
                boolean isCoarseLocationAllowed = IsCoarseLocationAllowed();
                boolean isFineLocationAllowed = IsFineLocationAllowed();
                if (!isCoarseLocationAllowed || !isFineLocationAllowed){
                    permissionsMessage = String.format("%s\n\t • %s", permissionsMessage, permissionName + " - Allow while using the app");
                }
                if (!isFineLocationAllowed){
                    permissionsMessage = String.format("%s\n\t • %s", permissionsMessage, permissionName + " - Use Precise Location");
                }
            }else{
                permissionsMessage = String.format("%s\n\t • %s", permissionsMessage, permissionName);
            }
        }

        String sMsg;

        // Singular or plural text depends on the number of names, not bullet lines, so a lone
        // location entry with two bullets still gets the singular wording.
        if (alreadyDeniedReadableNames.length > 1) {
            sMsg = String.format("Needs you to grant the following permissions:\n%s\n\n" + "Without these " +
                    "permissions the app can't work properly.", permissionsMessage);
        } else {
            sMsg = String.format("Needs you to grant the following permission:\n%s\n\n" + "Without this " +
                    "permission the app can't work properly.", permissionsMessage);
        }

        // Both buttons reset the static flag so the box can appear on a later check; Exit also
        // finishes the activity.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.PermsAlertDialogStyle))
                .setTitle(getString(R.string.dorderix_navigation)).setMessage(sMsg).setCancelable(false)
                .setPositiveButton("Go to Settings", (dialog, which) -> {
                    goToSettingsPage();
                    showPermsDeniedAndNeverAskedAgain = true;
                }).setNegativeButton("Exit", (dialog, which) -> {
                    showPermsDeniedAndNeverAskedAgain = true;
                    finish();
                }).show();
    }

    /**
     * Checked through PermissionChecker, which also honors app-op restrictions beyond the plain
     * grant state.
     */
    private boolean IsCoarseLocationAllowed(){
        return PermissionChecker.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean IsFineLocationAllowed(){
        return PermissionChecker.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the app's details screen in system settings, where blocked permissions can be granted
     * by hand; the return triggers onResume and a new check.
     */
    private void goToSettingsPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * apply writes asynchronously, and the in-memory value is visible to the next read at once, so
     * a check right after sees the new status.
     */
    private void writePermStatus(Context ctx, String ptype, PermissionStatus status) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_PERMISSIONS_STATUS, Context.MODE_PRIVATE).edit();
        editor.putInt(ptype, status.getValue());
        editor.apply();
    }

    /**
     * Lets callers tell "never asked" apart from a stored DENIED, since readPermStatus returns
     * DENIED for a missing key.
     */
    private boolean permStatusExists (Context ctx, String ptype) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_PERMISSIONS_STATUS, Context.MODE_PRIVATE);
        return sharedPreferences.contains(ptype);
    }

    /**
     * A missing key yields DENIED (0); a stored int outside 0 to 2 would throw an
     * ArrayIndexOutOfBoundsException from values().
     */
    private PermissionStatus readPermStatus(Context ctx, String ptype) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_PERMISSIONS_STATUS, Context.MODE_PRIVATE);
        int permStatus = sharedPreferences.getInt(ptype, PermissionStatus.DENIED.getValue());
        return PermissionStatus.values()[permStatus];
    }

    private void writeInstallUnknownPermAsked(Context ctx, boolean asked) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_PERMISSIONS_STATUS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(INSTALL_UNKNOWN_PERM_ASKED,asked);
        editor.apply();
    }

    /**
     * Defaults to false when the key was never written.
     */
    private boolean readInstallUnknownPermAsked (Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_PERMISSIONS_STATUS, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(INSTALL_UNKNOWN_PERM_ASKED,false);
    }

    /**
     * Launches the Odyssey activity in this package with ACTION_VIEW and no animation, then
     * finishes this one. On a fresh creation the launch intent's extras and data are always
     * forwarded. After a recreation they are forwarded only when the install-unknown flag is set,
     * and that flag is then cleared so it applies once.
     */
    private void startOdysseyMainActivity() {
        Intent intent = new Intent(SetupActivity.this, Odyssey.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.setPackage(getPackageName());
        boolean isInstallUnknownPermAsked= readInstallUnknownPermAsked(this);
        if(!isRecreatingActivityWithSavedState){
            intent.putExtras(this.getIntent());
            intent.setData(this.getIntent().getData());
        }else {
            if(isInstallUnknownPermAsked){
                intent.putExtras(this.getIntent());
                intent.setData(this.getIntent().getData());
                writeInstallUnknownPermAsked(this,false);
            }
        }
        // Together with FLAG_ACTIVITY_NO_ANIMATION, this zero transition removes the animation
        // when switching activities.
        overridePendingTransition(0, 0);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMigrationCompleted() {
        startOdysseyMainActivity();
    }

    @Override
    public void onNeedPermissionsDeleteNaviMapsManually(final String sNaviMapsPath) {
        runOnUiThread(()-> {
            if (alertDialog != null && alertDialog.isShowing()){
                alertDialog.dismiss();
            }

            // An empty argument keeps the stored path, although the message still formats the
            // argument; checkSetup and onActivityResult pass the stored path itself.
            if (!sNaviMapsPath.isEmpty()){
                this.sNaviMapsPath = sNaviMapsPath;
            }

            String message = String.format(
                    getString(R.string.msg_migration_need_user_action),
                    sNaviMapsPath
            );
            builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    this,
                    R.style.PermsAlertDialogStyle
            ))
                    .setTitle(getString(R.string.dorderix_navigation))
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(
                            getString(R.string.dismiss),
                            (dialog, which) -> { if (migrationNaviFolderHelper != null){
                                migrationNaviFolderHelper.setAsCompletedMigration();
                                startOdysseyMainActivity();
                            }})
                    .setPositiveButton(getString(R.string.continue_migration), (dialog, which) -> {
                        alertDialog.dismiss();
                        askPermission();
                    });

            alertDialog = builder.create();
            alertDialog.show();
        });
    }

    @Override
    public void onNotEnoughSpace(String path, double requiredSpace) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        String message = String.format(
                getString(R.string.need_release_space),
                requiredSpace,
                path
        );
        builder = new AlertDialog.Builder(new ContextThemeWrapper(
                this,
                R.style.PermsAlertDialogStyle
        ))
                .setTitle(getString(R.string.more_space_required))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        getString(R.string.continue_migration),
                        (dialog, which) -> {
                            // Continue runs the migration again even though the free-space check
                            // failed; the helper's own checks decide what happens next.
                            alertDialog.dismiss();
                            if (migrationNaviFolderHelper != null){
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                migrationNaviFolderHelper.runThreadToMigrateNaviFolder(this);}
                        }
                );

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onMoreSpaceIsRequired(String sPath, double requiredSpace) {
        runOnUiThread(()-> {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            String message = String.format(
                    getString(R.string.need_release_space),
                    requiredSpace,
                    sPath
            );
            builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    this,
                    R.style.PermsAlertDialogStyle
            ))
                    .setTitle(getString(R.string.more_space_required))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(
                            getString(R.string.continue_migration),
                            (dialog, which) -> {
                                if (migrationNaviFolderHelper != null){
                                    migrationNaviFolderHelper.setMoreSpaceIsRequired(false);
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    migrationNaviFolderHelper.runThreadToMigrateNaviFolder(this);
                                }
                            }
                    );

            alertDialog = builder.create();
            alertDialog.show();
        });
    }

    /**
     * On confirmation the migration starts only if both space checks pass. Otherwise
     * onNotEnoughSpace reports the first shortfall: the true check goes with the new Navi path and
     * the internal minimum, and the false check with the new maps path and the external minimum.
     */
    public void messageToStartMigration() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        builder = new AlertDialog.Builder(new ContextThemeWrapper(
                this,
                R.style.PermsAlertDialogStyle
        ))
                .setTitle(getString(R.string.dorderix_navigation))
                .setMessage(getString(R.string.msg_migration_need_to_start))
                .setCancelable(false)
                .setPositiveButton(
                        getString(R.string.continue_migration),
                        (dialog, which) -> {
                            if (migrationNaviFolderHelper != null){
                                if(migrationNaviFolderHelper.hasEnoughSpace(true) &&
                                        migrationNaviFolderHelper.hasEnoughSpace(false)){
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    migrationNaviFolderHelper.runThreadToMigrateNaviFolder(this);
                                }else{
                                    if(!migrationNaviFolderHelper.hasEnoughSpace(true)){
                                        onNotEnoughSpace(migrationNaviFolderHelper.getNewNaviPath(),
                                                migrationNaviFolderHelper.getMinSpaceRequiredInternal());
                                    }else if(!migrationNaviFolderHelper.hasEnoughSpace(false)){
                                        onNotEnoughSpace(migrationNaviFolderHelper.getNewNaviMapsPath(),
                                                migrationNaviFolderHelper.getMinSpaceRequiredExternal());
                                    }
                                }
                            }
                        }
                );

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The picker asks for read, write, persistable and prefix grants on the chosen tree, so access
     * can be kept past this process and covers the subfolders.
     */
    private void askPermission() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        startActivityForResult(intent, REQUEST_CODE_DELETE_NAVI_MAPS);
    }

    /**
     * Handles only an OK result for the folder picker and any result from the all-files screen. A
     * cancelled pick does nothing here; the next resume brings the folder dialog back through
     * checkSetup while a path is stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_DELETE_NAVI_MAPS) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The chosen tree is accepted only when the helper confirms it matches the
                    // paths it needs.
                    boolean isRightUri = migrationNaviFolderHelper != null
                            && migrationNaviFolderHelper.getIsRightPathsTreeURI(uri);
                    if (isRightUri) {
                        try {
                            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                            // Persisting the read and write grant can throw, for example when the
                            // grant is not persistable; the exception is logged and the stored
                            // path stays set, so the folder dialog returns.
                            getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            if (migrationNaviFolderHelper != null) {
                                migrationNaviFolderHelper.setNaviMapsUri(uri);
                            }
                            // Clearing the path makes checkSetup stop showing the folder dialog
                            // and go on with the migration.
                            this.sNaviMapsPath = "";
                        } catch (Exception exc) {
                            Log.e(TAG, "Caught an exception when activity for result: " + exc);
                        }
                    } else {
                        // A wrong folder shows the explanation again when a path is stored, or
                        // otherwise opens the picker directly.
                        if (!sNaviMapsPath.isEmpty()){
                            onNeedPermissionsDeleteNaviMapsManually(sNaviMapsPath);
                        }else {
                            askPermission();
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //Android is 11 (R) or above
                if(Environment.isExternalStorageManager()){
                    //Manage External Storage Permissions Granted
                    Log.d(TAG, "isExternalStorageManager is true");
                }
                else{
                    // Only logged; the next resume runs checkStoragePermission, which asks again
                    // if access is still missing.
                    Log.d(TAG, "isExternalStorageManager is false");
                }
            }
        }
    }
}
