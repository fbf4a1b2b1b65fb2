/*
 * Moves an older navigation data folder and its map data folder from shared storage into the app's
 * scoped storage folders. It then points the map download status file and the new database at the
 * moved maps. needToMigrate must run first: it restores paths and the storage type from per-key
 * shared preferences after an interrupted run, or else from the old database, searches internal
 * storage and the SD card for a map folder holding files, and measures sizes against free space.
 * runThreadToMigrateNaviFolder then creates the new folder tree, and on a timer thread migrateDir
 * moves files one at a time, stops as soon as a destination lacks space, removes the emptied old
 * folders and reports through the listener. A status preference goes from NOT_STARTED through
 * STARTED to COMPLETED, so a later start knows whether to resume or only to validate, and files a
 * plain rename or stream cannot reach go through Storage Access Framework tree URIs kept in the
 * default preferences.
 */
package com.dorderix.otnav.utils.migration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.dorderix.otnav.R;
import com.dorderix.otnav.Utilities;
import com.dorderix.otnav.utils.migration.db.DBManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

//This class is able to move the Navi folder to the new scoped storage location.
//Will also move the "NaviMaps" folder, depending to which folder it is pointed.
//And will update the Database for maps "MapDataStorageLocPath" path
public class MigrationNaviFolderHelper {
    //Context used for preferences, database and storage access
    private final Context context;

    /**
     * Set true when migrateDir starts and reset to false only when it finishes with enough space,
     * so it stays true after a run that stopped for lack of space.
     */
    private boolean isRunning;

    /**
     * Optional label that shows the file being moved; it is null with the context-only
     * constructor, and every use checks for null.
     */
    private final TextView txtFile;

    /**
     * Optional progress bar shown while a run lasts and hidden when migrateDir ends; null-checked
     * on each use.
     */
    private final ProgressBar pbMigration;

    /**
     * Root of the emulated internal storage; searchNaviMapsInEmulatedStorage looks for NaviMaps
     * and Navi/NaviMaps directly under it, and its free space bounds the internal copy.
     */
    private final String sInternalStorageDir;

    /**
     * Destination Navi folder; createBaseFolder makes its Bin, Layouts and Data/Logs children, and
     * its NaviMaps child is the internal maps destination. It is refilled from preferences when
     * empty on a resumed run.
     */
    private String sNewNaviPath;
    /**
     * Source Navi folder in shared storage; its Bin folder holds the old database that is read
     * before copying. It is refilled from preferences when empty on a resumed run.
     */
    private String sOldNaviPath;
    //Map data storage location type (internal or external)
    private String sMapDataStorageLocType;
    //Map data path read from the database or the preferences
    private String sNaviMapsPathFromDBOrPreferences;
    //Destination path for the NaviMaps folder
    private String sNewNaviMapsPath;
    //Set when the old NaviMaps folder contains files
    private boolean bNaviMapsExists;
    //Set when the old Navi folder contains files
    private boolean bNaviExists;

    /**
     * Files counted under the internal sources by getBytesSizeDirectory, then decremented as each
     * source file is removed after a copy or a skip; it never goes below zero.
     */
    private int numberFilesInInternalFolder;
    /**
     * Same counter for the SD card map source; migrateDir tries the tree URI delete only while it
     * is above zero, that is while some counted source files were not removed during the copy.
     */
    private int numberFilesInExternalFolder;

    /**
     * Size of the internal source in the unit returned by Utilities.bytesToMb; zero means nothing
     * was measured, which populateDataFolderToMigrate treats as enough space.
     */
    private double minSpaceRequiredInternal;
    /**
     * Size of the external map source in the same unit; populateDataFolderToMigrate resets it to
     * zero before measuring.
     */
    private double minSpaceRequiredExternal;

    /**
     * App-specific external files folders given by the caller; getPathSdCard walks up from the
     * first one outside emulated storage to find the SD card root.
     */
    private final File[] externalFilesDirs;

    /**
     * Results of comparing needed against free space, set by populateDataFolderToMigrate and read
     * through hasEnoughSpace and the shortage reports.
     */
    private boolean hasEnoughSpaceInternal;
    private boolean hasEnoughSpaceExternal;
    /**
     * Set by moveFile when a destination cannot hold the next file, or from outside by
     * setMoreSpaceIsRequired; every copy loop checks it and stops, and migrateDir then skips
     * deletes, path updates and completion.
     */
    private boolean moreSpaceIsRequired;

    /**
     * Set when maps were found on the SD card outside scoped storage, so the user must grant a
     * tree URI for them; cleared by setNaviMapsUri.
     */
    private boolean bRequirePermissions;

    /**
     * Set once the SD card maps were copied without running out of space;
     * deleteNaviMapsExternalIfNeeds acts only when it is set.
     */
    private boolean isExternalMoved;

    /**
     * Tree URI granted by the user for the SD card NaviMaps folder, used to delete that whole
     * folder after its files were copied out.
     */
    private Uri dirNaviMapsUri;

    /**
     * Package name matched inside paths to tell the app's scoped folders,
     * Android/data/<package>/files, from shared ones.
     */
    private final String sPackageName;

    private static final String NAVI = "Navi";
    private static final String NAVI_MAPS = "NaviMaps";
    private static final String MAP_DATA_STORAGE_LOC_TYPE = "MapDataStorageLocType";
    private static final String MAP_DATA_STORAGE_LOC_PATH = "MapDataStorageLocPath";
    private static final String ANDROID = "Android";
    private static final String LOGS = "Logs";
    private static final String BIN = "Bin";
    private static final String LAYOUTS = "Layouts";
    private static final String DATA = "Data";
    private static final String ROUTENET10 = "Routenet10";
    /**
     * Storage type values compared with the type read from the old database or preferences; the
     * internal copy and migrateDir's deletes require INTERNAL, the SD card copy and the tree URI
     * delete require EXTERNAL.
     */
    private static final String INTERNAL = "EIE_INTERNAL";
    private static final String EXTERNAL = "EIE_EXTERNAL";
    private static final String SCOPED_STORAGE_MIGRATION = "ScopedStorageMigration";
    private static final String OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS = "OTNavScopedStorageMigrationProgress.log";
    private static final String MAP_DOWNLOAD_STATUS = "MapDownloadStatus.ini";
    private static final String DATABASE_NAME = "OtNav.db";
    /**
     * Each PREF_ key is stored in its own SharedPreferences file named after the key, see
     * writeNaviMigrationPreference.
     */
    private static final String PREF_NAVI_PATH = "PREF_NAVI_PATH";
    private static final String PREF_NEW_NAVI_PATH = "PREF_NEW_NAVI_PATH";
    private static final String PREF_NEW_NAVI_MAPS_PATH = "PREF_NEW_NAVI_MAPS_PATH";
    private static final String PREF_NAVI_MAPS_PATH = "PREF_NAVI_MAPS_PATH";
    private static final String KEY_DOWNLOAD_PATH = "DownloadPath";

    //Get base files dir
    private static final String FILES = "files";

    private static final String PREF_NAVI_STORE_TYPE = "PREF_NAVI_STORE_TYPE";
    private static final String PREF_NAVI_MAPS_MIGRATION_STATUS = "PREF_NAVI_MAPS_MIGRATION_STATUS";

    /**
     * Status values stored under PREF_NAVI_MAPS_MIGRATION_STATUS; a missing value reads as
     * NOT_STARTED, migrateDir writes STARTED at its start and COMPLETED only after a run without a
     * space shortage.
     */
    private static final String STATUS_MAPS_MIGRATION_STARTED = "STARTED";
    private static final String STATUS_MAPS_MIGRATION_COMPLETED = "COMPLETED";
    private static final String STATUS_MAPS_MIGRATION_NOT_STARTED = "NOT_STARTED";

    /**
     * Volume id that tree URIs use for the primary storage volume, matched against
     * StorageVolume.isPrimary.
     */
    private static final String PRIMARY_VOLUME_NAME = "primary";

    //Path to write application progress
    private String sLogFilesDir;

    /**
     * Stores the paths and saves the old and new Navi paths to preferences so a resumed run can
     * restore them; an empty argument leaves a value stored by an earlier run untouched.
     * sOldNaviPath and sNewNaviPath must not be null, since isEmpty is called on both. All flags
     * and counters start false or zero, so needToMigrate has to run before any migration.
     */
    public MigrationNaviFolderHelper(Context context,
                                     TextView txtFile,
                                     ProgressBar pbMigration,
                                     String sInternalStorageDir,
                                     String sOldNaviPath,
                                     String sNewNaviPath,
                                     String sPackageName,
                                     File[] externalFilesDirs) {

        this.context = context;
        this.txtFile = txtFile;
        this.pbMigration = pbMigration;
        this.sInternalStorageDir = sInternalStorageDir;
        this.sNewNaviPath = sNewNaviPath;
        this.sOldNaviPath = sOldNaviPath;
        this.sPackageName = sPackageName;

        if (!sOldNaviPath.isEmpty()) {
            writeNaviMigrationPreference(PREF_NAVI_PATH, this.sOldNaviPath);
        }
        if (!this.sNewNaviPath.isEmpty()) {
            writeNaviMigrationPreference(PREF_NEW_NAVI_PATH, this.sNewNaviPath);
        }
        this.externalFilesDirs = externalFilesDirs;
        sMapDataStorageLocType = "";
        sNaviMapsPathFromDBOrPreferences = "";
        sNewNaviMapsPath = "";
        isRunning = false;
        bRequirePermissions = false;
        hasEnoughSpaceInternal = false;
        hasEnoughSpaceExternal = false;
        moreSpaceIsRequired = false;
        isExternalMoved = false;
        bNaviMapsExists = false;
        bNaviExists = false;
        numberFilesInInternalFolder = 0;
        numberFilesInExternalFolder = 0;
        minSpaceRequiredInternal = 0;
        minSpaceRequiredExternal = 0;
    }

    /**
     * Builds a helper with empty paths, no views and no external folders, for calls that need only
     * the context, such as setAsCompletedMigration or the preference and file-count helpers.
     */
    public MigrationNaviFolderHelper(Context context) {

        this.context = context;
        txtFile = null;
        pbMigration = null;
        sInternalStorageDir = "";
        sNewNaviPath = "";
        sOldNaviPath = "";
        sPackageName = "";
        externalFilesDirs = new File[]{};
        sMapDataStorageLocType = "";
        sNaviMapsPathFromDBOrPreferences = "";
        sNewNaviMapsPath = "";
        isRunning = false;
        bRequirePermissions = false;
        hasEnoughSpaceInternal = false;
        hasEnoughSpaceExternal = false;
        moreSpaceIsRequired = false;
        isExternalMoved = false;
        bNaviMapsExists = false;
        bNaviExists = false;
        numberFilesInInternalFolder = 0;
        numberFilesInExternalFolder = 0;
        minSpaceRequiredInternal = 0;
        minSpaceRequiredExternal = 0;
    }

    /**
     * True from the start of migrateDir until it completes; a run that stopped for lack of space
     * leaves it true.
     */
    public boolean getIsRunning() {
        return isRunning;
    }

    //Create the base folder (/files/Navi) we will use to store data on the new android scoped storage
    private void createBaseFolder() {
        File cVehicleFilesDir = new File(sNewNaviPath);

        // The log folder is derived once, as <new Navi>/Data/Logs/ScopedStorageMigration, and the
        // first value set is kept for all later log calls.
        String sNewFolderLogging = sNewNaviPath + File.separator + DATA + File.separator + LOGS;
        if (sLogFilesDir == null || sLogFilesDir.isEmpty()) {
            sLogFilesDir = sNewFolderLogging + File.separator + SCOPED_STORAGE_MIGRATION;
        }
        //Create the base folder if it is missing
        if (!cVehicleFilesDir.exists()) {
            // mkdir makes only the last path element, so the folders below are made parent first
            // in this order; a failed mkdir is only recorded and the next steps still run.
            if (cVehicleFilesDir.mkdir()) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was created: " + cVehicleFilesDir.getName());
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was not created: " + cVehicleFilesDir.getName());
            }
        } else {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file already exists " + cVehicleFilesDir.getName());
        }

        // The children are attempted only when the base folder now exists.
        if (cVehicleFilesDir.exists()) {
            //Bin
            File cNewFolderVehicleFilesBinDir = new File(sNewNaviPath + File.separator + BIN); //folder directory on vehicle
            if (!cNewFolderVehicleFilesBinDir.exists()) {
                if (cNewFolderVehicleFilesBinDir.mkdir()) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was created: " + cNewFolderVehicleFilesBinDir.getName());
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was not created: " + cNewFolderVehicleFilesBinDir.getName());
                }
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file already exists " + cNewFolderVehicleFilesBinDir.getName());
            }

            //Layouts
            File cNewFolderVehicleFilesLayoutsDir = new File(sNewNaviPath + File.separator + LAYOUTS); //folder directory on vehicle
            if (!cNewFolderVehicleFilesLayoutsDir.exists()) {
                if (cNewFolderVehicleFilesLayoutsDir.mkdir()) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was created: " + cNewFolderVehicleFilesLayoutsDir.getName());
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was not created: " + cNewFolderVehicleFilesLayoutsDir.getName());
                }
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file already exists " + cNewFolderVehicleFilesLayoutsDir.getName());
            }

            //Logs
            File cNewFolderLoggingDir = new File(sNewFolderLogging);
            if (!cNewFolderLoggingDir.exists()) {
                if (cNewFolderLoggingDir.mkdir()) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was created: " + cNewFolderLoggingDir.getName());
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was not created: " + cNewFolderLoggingDir.getName());
                }
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file already exists " + cNewFolderLoggingDir.getName());
            }

            //ScopedStorageMigration
            File cMigrationLogFilesDir = new File(sLogFilesDir); //folder directory on vehicle
            if (!cMigrationLogFilesDir.exists()) {
                if (cMigrationLogFilesDir.mkdir()) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was created: " + cMigrationLogFilesDir.getName());
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was not created: " + cMigrationLogFilesDir.getName());
                }
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file already exists " + cMigrationLogFilesDir.getName());
            }
        } else {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file does not exist " + cVehicleFilesDir.getName());
        }
    }

    /**
     * The listener receives space shortages, the SD card access request and completion; calls made
     * from migrateDir and moveFile run on the timer thread, not the UI thread.
     */
    public void setMigrationNaviFolderListener(MigrationNaviFolderListener migrationNaviFolderListener) {
        this.migrationNaviFolderListener = migrationNaviFolderListener;
    }

    private MigrationNaviFolderListener migrationNaviFolderListener;

    /**
     * Runs on the timer thread. The status is set to STARTED first, so if the process dies
     * mid-copy the next needToMigrate restores its paths from preferences. The copy order is Navi,
     * internal maps, then SD card maps. It reads bNaviExists, bNaviMapsExists,
     * sMapDataStorageLocType and the paths set by needToMigrate; without that call on this
     * instance both flags stay false and nothing is copied.
     */
    private void migrateDir(Activity callerActivity) {

        //Set migration status
        writeNaviMigrationPreference(PREF_NAVI_MAPS_MIGRATION_STATUS, STATUS_MAPS_MIGRATION_STARTED);
        isRunning = true;

        migratingNaviFolderIfNeeded(callerActivity);
        migrateNaviMapsFolderIfNeeded(callerActivity);
        //Try to migrate maps stored in SD Card if we didn't run out of space when copying Navi to internal storage
        if (!isExternalMoved && !moreSpaceIsRequired) {
            migrateNaviMapsFolderInSdCardIfNeeded(callerActivity);
        }

        //Delete the old Navi source folder
        if (sMapDataStorageLocType.compareTo(INTERNAL) == 0 && !sOldNaviPath.isEmpty() && !moreSpaceIsRequired) {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Deleting the empty folder  " + sOldNaviPath);
            File old_path = new File(sOldNaviPath);
            // deleteEmptyFolder removes the empty folders and files below a folder but not the
            // folder itself when it had entries, so the loop repeats until the folder is gone.
            // Example: Navi holding only an empty Bin takes two passes, the first removing Bin and
            // the second Navi itself. A pass in which any delete fails breaks out.
            do {
                if (old_path.exists() && !deleteEmptyFolder(old_path)) {
                    break;
                }
            }
            while (old_path.exists());
        }

        if (sMapDataStorageLocType.compareTo(INTERNAL) == 0 && !sNaviMapsPathFromDBOrPreferences.isEmpty() && !moreSpaceIsRequired) {
            // A map path already under Android/data/<package>/files lies in scoped storage and is
            // kept; only a shared-storage map path is emptied and deleted the same way.
            if (!sNaviMapsPathFromDBOrPreferences.contains(ANDROID + File.separator + DATA.toLowerCase(Locale.ROOT) + File.separator + sPackageName + File.separator + FILES)) {
                File old_path = new File(sNaviMapsPathFromDBOrPreferences);
                do {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Deleting the empty internal map data folder  " + sNaviMapsPathFromDBOrPreferences);
                    if (old_path.exists() && !deleteEmptyFolder(old_path)) {
                        break;
                    }
                }
                while (old_path.exists());
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "No need to delete empty internal map data folder, the path given is already in scoped storage: " + sNaviMapsPathFromDBOrPreferences);
            }
        }

        // Views may only be changed on the UI thread, so hiding them is posted to the caller
        // activity.
        callerActivity.runOnUiThread(() -> {
            //Hide progress bar after finishing
            if (txtFile != null) {
                txtFile.setVisibility(View.INVISIBLE);
            }
            if (pbMigration != null) {
                pbMigration.setVisibility(View.INVISIBLE);
            }
        });

        // On success the new paths are written, the old maps preference is cleared, the SD card
        // source is deleted through its tree URI and completion is reported; COMPLETED is written
        // last, so a stop before this point leaves STARTED and the next run resumes.
        if (!moreSpaceIsRequired) {
            //Update database and map download data to the new path
            updateNewDownloadPath();

            //We don't need this anymore, we already migrated the maps data if needed
            writeNaviMigrationPreference(PREF_NAVI_MAPS_PATH, "");
            if (dirNaviMapsUri != null && sMapDataStorageLocType != null && sMapDataStorageLocType.contains(EXTERNAL) && numberFilesInExternalFolder > 0) {
                deleteNaviMapsExternalIfNeeds();
            }
            if (migrationNaviFolderListener != null) {
                migrationNaviFolderListener.onMigrationCompleted();
            }
            isRunning = false;
            //Set migration status
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Changing the status to COMPLETED");
            writeNaviMigrationPreference(PREF_NAVI_MAPS_MIGRATION_STATUS, STATUS_MAPS_MIGRATION_COMPLETED);
        } else {
            //If more space is required parent folder is Navi.
            if (migrationNaviFolderListener != null) {
                if (!hasEnoughSpaceExternal) {
                    migrationNaviFolderListener.onMoreSpaceIsRequired(sNewNaviMapsPath, minSpaceRequiredExternal);
                } else {
                    if (bNaviExists) {
                        migrationNaviFolderListener.onMoreSpaceIsRequired(sNewNaviPath, minSpaceRequiredInternal);
                    } else {
                        migrationNaviFolderListener.onMoreSpaceIsRequired(sNewNaviMapsPath, minSpaceRequiredInternal);
                    }
                }
            }
        }
    }

    /**
     * Deletes the whole SD card map folder through the user's tree URI after its files were
     * copied. A stored path ending in Routenet10 is first replaced by its parent, and the tree
     * URI's path must contain that folder's name. Example: /storage/CARD/NaviMaps/Routenet10
     * becomes /storage/CARD/NaviMaps, and a tree path containing NaviMaps passes. Exceptions from
     * the provider are only logged.
     */
    private void deleteNaviMapsExternalIfNeeds() {
        if (dirNaviMapsUri != null && isExternalMoved && sNaviMapsPathFromDBOrPreferences != null && !sNaviMapsPathFromDBOrPreferences.isEmpty()) {
            File mapsDir = new File(sNaviMapsPathFromDBOrPreferences);
            if (mapsDir.getName().compareTo(ROUTENET10) == 0) {
                mapsDir = mapsDir.getParentFile();
            }

            String treePath = "";
            if (dirNaviMapsUri.getPath() != null) {
                treePath = dirNaviMapsUri.getPath();
            }

            if (mapsDir != null && mapsDir.exists() && dirNaviMapsUri != null && treePath.contains(mapsDir.getName()) && context != null) {
                try {
                    DocumentFile docFile = DocumentFile.fromTreeUri(context, dirNaviMapsUri);
                    if (docFile != null && docFile.exists()) {
                        if (docFile.delete()) {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file was deleted = " + sNaviMapsPathFromDBOrPreferences);
                        } else {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The files was not deleted = " + sNaviMapsPathFromDBOrPreferences);
                        }
                    }
                } catch (Exception exception) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
                }
            } else {
                if (mapsDir != null) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory does not exists " + mapsDir.getName());
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory does not exists because is null");
                }
            }
        } else {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "deleteNaviMapsExternalIfNeeds the parameters are not valid");
        }
    }

    /**
     * This method will run the background thread to migrate data
     * callerActivity is needed to update the UI through runOnUiThread
     */
    public void runThreadToMigrateNaviFolder(Activity callerActivity) {
        //Show progress bar
        if (pbMigration != null) {
            // Views are changed directly here, so this must be called on the UI thread.
            pbMigration.setVisibility(View.VISIBLE);
        }
        if (txtFile != null) {
            txtFile.setVisibility(View.VISIBLE);
        }
        // The base folders, including the log folder, are created on the calling thread before the
        // copy is scheduled.
        createBaseFolder();
        // The copy runs once on a new Timer thread after 1000 ms, so this call returns at once;
        // the timer is cancelled after the run so its thread ends.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                migrateDir(callerActivity);
                timer.cancel();
            }
        };
        timer.schedule(task, 1000);
    }

    /**
     * This method will allow the code to migrate the "Navi" folder from the old location to the new location
     */
    private void migratingNaviFolderIfNeeded(Activity callerActivity) {
        // Moves every file of the old Navi tree into the new path; runs only when needToMigrate
        // found files in the old Navi. An exception stops this folder but not the later steps of
        // migrateDir.
        if (bNaviExists) {
            File naviDir = new File(sOldNaviPath);

            //New Navi path
            File newNaviDir = new File(sNewNaviPath);

            try {
                copyDirectoryOneLocationToAnotherLocation(naviDir, newNaviDir, true, callerActivity);
            } catch (Exception e) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, e.getMessage());
            }

            // The old root is deleted only when both folders exist, the new one has a non-zero
            // File.length and the two lengths match; File.delete removes only an empty folder, so
            // a tree with leftovers stays for the empty-folder pass in migrateDir.
            if (newNaviDir.exists() && newNaviDir.length() > 0 && newNaviDir.exists() && naviDir.length() == newNaviDir.length() && naviDir.exists()) {
                if (naviDir.delete()) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file was deleted = " + sOldNaviPath);
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The files was not deleted = " + sOldNaviPath);
                }
            }
        } else {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory Navi does not exists");
        }
    }

    /**
     * Runs for the EXTERNAL type with both source and destination set. When the stored path ends
     * in Routenet10 and the destination is NaviMaps, the source moves up one level so folder names
     * line up, and the copy runs only if both folders then share a name. Example:
     * /storage/CARD/NaviMaps/Routenet10 to .../files/NaviMaps copies /storage/CARD/NaviMaps. Files
     * move with the external flag, so the external counter is decremented.
     */
    private void migrateNaviMapsFolderInSdCardIfNeeded(Activity callerActivity) {
        if (bNaviMapsExists && sMapDataStorageLocType.contains(EXTERNAL)
                && sNaviMapsPathFromDBOrPreferences != null && !sNaviMapsPathFromDBOrPreferences.isEmpty()
                && sNewNaviMapsPath != null && !sNewNaviMapsPath.isEmpty()) {
            File naviMapsDir = new File(sNaviMapsPathFromDBOrPreferences);
            //New NaviMaps path
            File newNaviMapsDir = new File(sNewNaviMapsPath);
            if (naviMapsDir.getName().compareTo(ROUTENET10) == 0 && newNaviMapsDir.getName().compareTo(NAVI_MAPS) == 0) {
                naviMapsDir = naviMapsDir.getParentFile();
            }
            if (naviMapsDir != null && naviMapsDir.getName().compareTo(newNaviMapsDir.getName()) == 0) {
                try {
                    copyDirectoryOneLocationToAnotherLocation(naviMapsDir, newNaviMapsDir, false, callerActivity);
                    //The directory counts as moved from external storage to scoped storage unless space ran out
                    if (!moreSpaceIsRequired) {
                        isExternalMoved = true;
                    }
                } catch (Exception e) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, e.getMessage());
                }

                if (!moreSpaceIsRequired && newNaviMapsDir.exists() && newNaviMapsDir.length() > 0 && naviMapsDir.length() == newNaviMapsDir.length() && naviMapsDir.exists()) {
                    if (naviMapsDir.delete()) {
                        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file was deleted = " + sOldNaviPath);
                    } else {
                        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The files was not deleted = " + sOldNaviPath);
                    }
                }
            }
        } else {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "When migrating sd card navimaps " +
                    "folder, we already had maps on scoped storage. No need to copy files from " + sNaviMapsPathFromDBOrPreferences + " to " + sNewNaviMapsPath);
        }
    }

    /**
     * This method will allow the code to migrate the "NaviMaps" folder from Internal Storage or location specified to the new location
     */
    private void migrateNaviMapsFolderIfNeeded(Activity callerActivity) {
        // Runs for the INTERNAL type. The copy is skipped when the source no longer holds files,
        // or when the source already lies inside this package's scoped files folder. The same
        // Routenet10 parent step and same-name check as in the SD card step apply before copying.
        if (bNaviMapsExists && sMapDataStorageLocType.contains(INTERNAL) && sNaviMapsPathFromDBOrPreferences != null && !sNaviMapsPathFromDBOrPreferences.isEmpty()
                && sNewNaviMapsPath != null && !sNewNaviMapsPath.isEmpty()) {
            //Validate that when we are trying to copy one by one files, we haven't already copied them in a recent copy update
            boolean bFilesExistsInOriginalFolder = (getNumberFilesInDirectory(new File(sNaviMapsPathFromDBOrPreferences)) > 0) ? true : false;
            boolean bFilesInScopedStoragePath = sNaviMapsPathFromDBOrPreferences.contains(ANDROID + File.separator + DATA.toLowerCase(Locale.ROOT) + File.separator + sPackageName + File.separator + FILES) ? true : false;
            if (bFilesExistsInOriginalFolder && !bFilesInScopedStoragePath) {
                File naviMapsDir = new File(sNaviMapsPathFromDBOrPreferences);
                //New NaviMaps path
                File newNaviMapsDir = new File(sNewNaviMapsPath);
                if (naviMapsDir.getName().compareTo(ROUTENET10) == 0 && newNaviMapsDir.getName().compareTo(NAVI_MAPS) == 0) {
                    naviMapsDir = naviMapsDir.getParentFile();
                }

                if (naviMapsDir != null && naviMapsDir.getName().compareTo(newNaviMapsDir.getName()) == 0) {
                    try {
                        copyDirectoryOneLocationToAnotherLocation(naviMapsDir, newNaviMapsDir, true, callerActivity);
                    } catch (Exception e) {
                        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, e.getMessage());
                    }

                    // The old folder is deleted only when lengths match and no shortage happened;
                    // File.delete succeeds only on an empty folder.
                    if (newNaviMapsDir.exists() && newNaviMapsDir.length() > 0 && naviMapsDir.length() == newNaviMapsDir.length() && naviMapsDir.exists()) {
                        if (!moreSpaceIsRequired) {
                            if (naviMapsDir.delete()) {
                                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file was deleted = " + sOldNaviPath);
                            } else {
                                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The files was not deleted = " + sOldNaviPath);
                            }
                        }
                    }
                }
            } else {
                if (!bFilesExistsInOriginalFolder) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "When migrating navimaps folder, the map data folder " + sNaviMapsPathFromDBOrPreferences + " no longer exists, no need to copy files anymore");
                }
                if (bFilesInScopedStoragePath) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "When migrating navimaps folder, we already had maps on scoped storage. No need to copy files from " + sNaviMapsPathFromDBOrPreferences + " to " + sNewNaviMapsPath);
                }
            }
        } else {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "migrateNaviMapsFolderIfNeeded the parameters are not valid");
        }
    }

    /**
     * Depth-first search below cDir for a map folder outside this package that holds files,
     * returning its absolute path or "" when none is found. Hidden folders and any folder named
     * Android are skipped. A child whose name starts with Routenet10 makes cDir itself the answer
     * when cDir is named NaviMaps and the child holds files; a child named NaviMaps with files is
     * the answer, while one without files is not searched; any other folder is searched
     * recursively. Example: /sdcard/NaviMaps holding Routenet10/x.dat gives /sdcard/NaviMaps.
     */
    private String getPathNaviMapsFolder(File cDir) {

        String sPath = "";

        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Searching in storage: " + cDir.toString());
        try {
            File[] cSubDirContents = cDir.listFiles();

            if (cDir.isDirectory() && cSubDirContents != null) {
                // The loop condition stops at the first match, so the first qualifying folder in
                // listFiles order wins; plain files are ignored, and on an exception the path
                // found so far is returned.
                for (int i = 0; i < cSubDirContents.length && sPath.isEmpty(); i++) {
                    File cFile = cSubDirContents[i];

                    if (cFile != null) {
                        if (cFile.isDirectory() && !cFile.isHidden() && cFile.getName().compareTo(ANDROID) != 0) {
                            if (cFile.getName().startsWith(ROUTENET10)) {
                                if (cDir.getName().compareTo(NAVI_MAPS) == 0 &&
                                        !cDir.getAbsolutePath().contains(sPackageName) &&
                                        (getNumberFilesInDirectory(cFile) > 0)) {
                                    sPath = cDir.getAbsolutePath();
                                }
                            } else {
                                if (cFile.getName().compareTo(NAVI_MAPS) == 0 &&
                                        !cFile.getAbsolutePath().contains(sPackageName) &&
                                        (getNumberFilesInDirectory(cFile) > 0)) {
                                    sPath = cFile.getAbsolutePath();
                                } else if (cFile.getName().compareTo(NAVI_MAPS) != 0 &&
                                        !cFile.getAbsolutePath().contains(sPackageName)) {
                                    sPath = getPathNaviMapsFolder(cFile);
                                }
                            }
                        }
                    }
                }
            }
            return sPath;
        } catch (Exception exception) {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
        }
        return sPath;
    }

    /**
     * This method will do a copy of a directory
     * isFromInternal: true represents from Internal Storage, false represent from External Storage
     */

    public void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation
            , boolean isFromInternal, Activity callerActivity) {
        try {
            if (!moreSpaceIsRequired) {
                if (sourceLocation.isDirectory()) {
                    if (!targetLocation.exists()) {
                        //Make the directory
                        if (targetLocation.mkdir()) {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was created " + targetLocation.getPath());
                        } else {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was not created " + targetLocation.getPath());
                        }
                    }

                    // The names and the File entries are listed separately and indexed together,
                    // which relies on both returning the same entries in the same order; j always
                    // equals i.
                    String[] children = sourceLocation.list();
                    File[] sub_folder = sourceLocation.listFiles();
                    if (sub_folder != null && sub_folder.length > 0) {

                        for (int i = 0, j = 0; i < sub_folder.length && !moreSpaceIsRequired; i++, j++) {
                            File cSourceFolder = sub_folder[i];

                            if (cSourceFolder != null && cSourceFolder.isDirectory()) {
                                if (children != null && children[j] != null) {
                                    String sNewPath = targetLocation.getPath() + File.separator + children[j];
                                    File cNewFolderDir = new File(sNewPath);
                                    // The first time a subfolder is copied into a folder named
                                    // NaviMaps while no old maps path is stored, the new maps path
                                    // with Routenet10 appended is saved under PREF_NAVI_MAPS_PATH.
                                    if (!sNewNaviMapsPath.isEmpty() && targetLocation.getName().compareTo(NAVI_MAPS) == 0
                                            && readNaviMigrationPreference(PREF_NAVI_MAPS_PATH, "").isEmpty()) {
                                        //We only want to write the route til the options which is always Routenet10
                                        writeNaviMigrationPreference(PREF_NAVI_MAPS_PATH, sNewNaviMapsPath + File.separator + ROUTENET10);
                                    }
                                    //copy the sub folder's contents over
                                    copyDirectoryOneLocationToAnotherLocation(cSourceFolder, cNewFolderDir, isFromInternal, callerActivity);
                                }
                            } else if (cSourceFolder != null) {
                                String sFilePath = cSourceFolder.getPath();
                                String sFileDestinator = targetLocation.getPath() + File.separator + cSourceFolder.getName();
                                moveFile(sFilePath, sFileDestinator, isFromInternal, callerActivity);
                            }
                        }
                    } else {
                        // An empty source folder is not copied; it is deleted, and only a failed
                        // delete is logged.
                        if (sourceLocation.exists() && !sourceLocation.delete()) {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The directory was not deleted " + targetLocation.getPath());
                        }
                    }
                } else {
                    String sFilePath = sourceLocation.getPath();
                    String sFileDestinator = targetLocation.getPath();
                    moveFile(sFilePath, sFileDestinator, isFromInternal, callerActivity);
                }
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "More space is required to move "
                        + sourceLocation.getAbsolutePath() + " to " + targetLocation.getAbsolutePath());
            }
        } catch (Exception e) {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, e.getMessage());
        }
    }

    //This method will move file from one directory to another on the same device.
    private void moveFile(String sourceFilePath, String targetFilePath, boolean bIsFromInternalStorage, Activity callerActivity) {

        // Source and destination equal when compared ignoring case are skipped. The destination
        // folder must exist, since its free bytes are read before any copy.
        if (sourceFilePath.compareToIgnoreCase(targetFilePath) != 0) {
            File sourceFile = new File(sourceFilePath);
            File destinationFile = new File(targetFilePath);

            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Moving file " + sourceFilePath);
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "to " + targetFilePath);

            // Free space of the destination folder is compared with the source length. Example: a
            // 300 MB file with 200 MB free sets moreSpaceIsRequired and reports the shortage
            // instead of moving; the flag is also cleared here when the next file fits.
            moreSpaceIsRequired = (destinationFile.getParentFile().getFreeSpace() < sourceFile.length());
            if (!moreSpaceIsRequired) {
                if (sourceFile.isFile()) {
                    // The label text is set on the UI thread; the move continues without waiting
                    // for it.
                    callerActivity.runOnUiThread(() -> {
                        File sourcePathLocation = sourceFile.getParentFile();
                        File destinationPathLocation = destinationFile.getParentFile();
                        if (txtFile != null && sourcePathLocation != null && destinationPathLocation != null) {
                            txtFile.setText(String.format("Sample Fleet Guide \u2013 Android scoped storage migration in progress\nMoving file %s\nfrom %s\nto %s", sourceFile.getName()
                                    , sourcePathLocation.getAbsolutePath(), destinationPathLocation.getAbsolutePath()));
                        }
                    });

                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Trying to create file " + targetFilePath + " from " + sourceFilePath);
                    //Just create the file if doesn't exist
                    if (!destinationFile.exists()) {
                        moveFile(sourceFile, destinationFile, bIsFromInternalStorage);
                        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "File created " + targetFilePath + " from " + sourceFilePath);
                        if (destinationFile.exists()) { //Once it exists, check the free space at the destination against the file size, in order to cancel the process
                            moreSpaceIsRequired = (destinationFile.getFreeSpace() < destinationFile.length());
                        }
                    } else {
                        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Destination file already exists, deleting source file in " + sourceFilePath + " that already exists in " + targetFilePath);
                        // A destination that already exists counts as copied by an earlier run:
                        // the source is deleted instead and the matching counter decremented; the
                        // existing destination is neither compared nor overwritten.
                        if (deleteFile(sourceFile)) {
                            if (bIsFromInternalStorage && numberFilesInInternalFolder > 0) {
                                numberFilesInInternalFolder--;
                            }
                            if (!bIsFromInternalStorage && numberFilesInExternalFolder > 0) {
                                numberFilesInExternalFolder--;
                            }
                        } else {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Unable to delete already existing file in " + sourceFilePath + " that already exists in " + targetFilePath);
                        }
                    }
                }
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "More space is required");
                // Same report rules as the shortage branch of migrateDir; this call comes first,
                // at the moment the shortage is found.
                if (migrationNaviFolderListener != null) {
                    if (!hasEnoughSpaceExternal) {
                        migrationNaviFolderListener.onMoreSpaceIsRequired(sNewNaviMapsPath, minSpaceRequiredExternal);
                    } else {
                        if (bNaviExists) {
                            migrationNaviFolderListener.onMoreSpaceIsRequired(sNewNaviPath, minSpaceRequiredInternal);
                        } else {
                            migrationNaviFolderListener.onMoreSpaceIsRequired(sNewNaviMapsPath, minSpaceRequiredInternal);
                        }
                    }
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "migrationNaviFolderListener is null");
                }
            }
        } else {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Source File Path "
                    + sourceFilePath + " matches our destination " + targetFilePath + ", not copying file, skipping this.");
        }
    }

    //This method will allow us to determine if we allow migration
    public boolean needToMigrate() {
        // Anything but COMPLETED means the data still has to be located. The result is true when
        // the old Navi or a map folder holding files was found, after populateDataFolderToMigrate
        // measured sizes, so hasEnoughSpace is valid only after this call.
        String sStatus = readNaviMigrationPreference(PREF_NAVI_MAPS_MIGRATION_STATUS, STATUS_MAPS_MIGRATION_NOT_STARTED);
        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Status " + sStatus);

        if (sStatus.compareTo(STATUS_MAPS_MIGRATION_COMPLETED) != 0) {
            //Old Navi path
            File oldPathNavi = new File(sOldNaviPath);
            // STARTED means an earlier run stopped partway; values already set on this instance
            // are kept and empty ones are refilled from preferences, with INTERNAL as the default
            // type.
            if (sStatus.compareTo(STATUS_MAPS_MIGRATION_STARTED) == 0) {
                //If there is a migration in process and the user has not migrated completely, we try to get the data from our shared preferences
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Getting data from shared preference");
                if (sMapDataStorageLocType.isEmpty()) {
                    //Get the stored location that the user selected
                    sMapDataStorageLocType = readNaviMigrationPreference(PREF_NAVI_STORE_TYPE, INTERNAL);
                }

                if (sNaviMapsPathFromDBOrPreferences.isEmpty()) {
                    //Get favorite map location we could have chosen INTERNAL or EXTERNAL folder
                    sNaviMapsPathFromDBOrPreferences = readNaviMigrationPreference(PREF_NAVI_MAPS_PATH, "");
                }
                if (sOldNaviPath.isEmpty()) {
                    sOldNaviPath = readNaviMigrationPreference(PREF_NAVI_PATH, "");
                }
                if (sNewNaviPath.isEmpty()) {
                    sNewNaviPath = readNaviMigrationPreference(PREF_NEW_NAVI_PATH, "");
                }
                if (sNewNaviMapsPath.isEmpty()) {
                    sNewNaviMapsPath = readNaviMigrationPreference(PREF_NEW_NAVI_MAPS_PATH, "");
                }
            } else {
                //Try to get data from Database
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Getting data from database");
                if (sMapDataStorageLocType.isEmpty()) {
                    //Get the stored location that the user selected
                    sMapDataStorageLocType = getMapDataStorageLocTypeFromDB();
                }
                if (!sMapDataStorageLocType.isEmpty()) {
                    writeNaviMigrationPreference(PREF_NAVI_STORE_TYPE, sMapDataStorageLocType);
                }

                if (sNaviMapsPathFromDBOrPreferences.isEmpty()) {
                    //Get favorite map location we could have chosen INTERNAL or EXTERNAL folder
                    sNaviMapsPathFromDBOrPreferences = getNaviMapsPathFromDB();
                }
                if (!sNaviMapsPathFromDBOrPreferences.isEmpty()) {
                    writeNaviMigrationPreference(PREF_NAVI_MAPS_PATH, sNaviMapsPathFromDBOrPreferences);
                }
            }
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "sMapDataStorageLocType = " + sMapDataStorageLocType);
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "sNaviMapsPathFromDBOrPreferences = " + sNaviMapsPathFromDBOrPreferences);

            //Old Navi folder
            if (oldPathNavi.exists() && oldPathNavi.isDirectory()) {
                //If <b>Navi</b> exists then do migrate
                bNaviExists = (getNumberFilesInDirectory(oldPathNavi) > 0) ? true : false;
            }

            //PART I::::::::: CHECK IF NAVI EXISTS AND GET MAPS PATH FROM DB OR PREFERENCES, IF OTNAV HAS EXTERNAL STORAGE MAPS CONFIGURED
            if (bNaviExists && sNaviMapsPathFromDBOrPreferences.isEmpty() && sMapDataStorageLocType.isEmpty()) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Existing Navi in root");
                //Old Navi maps path
                sNaviMapsPathFromDBOrPreferences = oldPathNavi + File.separator + NAVI_MAPS;
                sMapDataStorageLocType = INTERNAL;
            } else {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Not existing Navi in root");
            }

            //PART I::::::::: CHECK IF NAVI MAPS FOLDER EXISTS IN INTERNAL STORAGE, AND IF IT DOES COPY IT TO THE NEW LOCATION
            //Check internal storage or sdcard to determine if we have files in Navimaps folder (routenet10)
            if (!sNaviMapsPathFromDBOrPreferences.isEmpty() && !sMapDataStorageLocType.isEmpty() && sMapDataStorageLocType.compareTo(INTERNAL) == 0) {
                bNaviMapsExists = (getNumberFilesInDirectory(new File(sNaviMapsPathFromDBOrPreferences)) > 0) ? true : false;
                if (bNaviMapsExists) {
                    sNewNaviMapsPath = sNewNaviPath + File.separator + NAVI_MAPS;
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Existing NaviMaps in Internal Storage");
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Not existing NaviMaps in Internal Storage");
                }
            }

            //PART II::::::: CHECK IF THE NAVIMAPS FOLDER IS IN Browse INTERNAL Storage, IF IT IS THEN SET PATH
            if (!bNaviMapsExists) {
                searchNaviMapsInEmulatedStorage();
            }

            //PART III::::::: CHECK IF THE NAVIMAPS FOLDER IS IN External Storage, IF IT IS THEN SET PATH
            if (!bNaviMapsExists) {
                searchNaviMapsInSdCard();
            }
        } else if (sStatus.compareTo(STATUS_MAPS_MIGRATION_COMPLETED) == 0) {
            //PART IV::::::: MIGRATION COMPLETE BUT VALIDATE HERE THAT THE PATH EXISTS, ELSE SEARCH AGAIN
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Getting data from database to validate migration");
            //Get the stored location that the user selected
            if (sMapDataStorageLocType.isEmpty()) {
                sMapDataStorageLocType = getMapDataStorageLocTypeFromDB();
            }
            //Get favorite map location we could have chosen INTERNAL or EXTERNAL folder
            if (sNaviMapsPathFromDBOrPreferences.isEmpty()) {
                sNaviMapsPathFromDBOrPreferences = getNaviMapsPathFromDB();
            }
            if (!sNaviMapsPathFromDBOrPreferences.isEmpty()) {
                File oldPath = new File(sNaviMapsPathFromDBOrPreferences);
                if (oldPath.exists()) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Getting data from database");
                }
                if (!oldPath.exists() || getNumberFilesInDirectory(oldPath) == 0) {
                    //PART II::::::: CHECK IF THE NAVIMAPS FOLDER IS IN Browse INTERNAL Storage, IF IT IS THEN SET PATH
                    if (!bNaviMapsExists) {
                        searchNaviMapsInEmulatedStorage();
                    }

                    //PART III::::::: CHECK IF THE NAVIMAPS FOLDER IS IN External Storage, IF IT IS THEN SET PATH
                    if (!bNaviMapsExists) {
                        searchNaviMapsInSdCard();
                    }
                }
            } else {
                //PART II::::::: CHECK IF THE NAVIMAPS FOLDER IS IN Browse INTERNAL Storage, IF IT IS THEN SET PATH
                if (!bNaviMapsExists) {
                    searchNaviMapsInEmulatedStorage();
                }

                //PART III::::::: CHECK IF THE NAVIMAPS FOLDER IS IN External Storage, IF IT IS THEN SET PATH
                if (!bNaviMapsExists) {
                    searchNaviMapsInSdCard();
                }
            }
        }

        // The maps paths are saved with Routenet10 appended unless already present. Example:
        // /sdcard/NaviMaps is saved as /sdcard/NaviMaps/Routenet10, and the destination <new
        // Navi>/NaviMaps as <new Navi>/NaviMaps/Routenet10, which updateNewDownloadPath later
        // writes into the database and the ini file.
        if (bNaviMapsExists && !sMapDataStorageLocType.isEmpty() && !sNaviMapsPathFromDBOrPreferences.isEmpty()) {
            writeNaviMigrationPreference(PREF_NAVI_STORE_TYPE, sMapDataStorageLocType);

            if (sNaviMapsPathFromDBOrPreferences.contains(ROUTENET10)) {
                writeNaviMigrationPreference(PREF_NAVI_MAPS_PATH, sNaviMapsPathFromDBOrPreferences);
            } else {
                writeNaviMigrationPreference(PREF_NAVI_MAPS_PATH, sNaviMapsPathFromDBOrPreferences + File.separator + ROUTENET10);
            }

            if (!sNewNaviMapsPath.isEmpty()) {
                writeNaviMigrationPreference(PREF_NEW_NAVI_MAPS_PATH, sNewNaviMapsPath + File.separator + ROUTENET10);
            }

            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "sNewNaviMapsPath = " + sNewNaviMapsPath);
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "sMapDataStorageLocType = " + sMapDataStorageLocType);
        } else {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "NaviMaps was not found");
        }

        //Get the sizes and number of files of the folders to migrate
        populateDataFolderToMigrate();
        //Check that we have folder to migrate
        return bNaviExists || bNaviMapsExists;
    }

    /**
     * Tries <internal>/NaviMaps, then <internal>/Navi/NaviMaps, through getPathNaviMapsFolder,
     * whose result replaces sNaviMapsPathFromDBOrPreferences even when it is "". A found folder
     * with files sets bNaviMapsExists; the type becomes INTERNAL and the destination <new
     * Navi>/NaviMaps only when no type or INTERNAL was stored. Nothing is searched when the
     * internal root is empty.
     */
    private void searchNaviMapsInEmulatedStorage() {
        if (!sInternalStorageDir.isEmpty()) {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Searching in emulated storage " + sInternalStorageDir + " for navi/navimaps and navimaps folder on the root of the storage");
            sNaviMapsPathFromDBOrPreferences = getPathNaviMapsFolder(new File(sInternalStorageDir + File.separator + NAVI_MAPS));
            if (sNaviMapsPathFromDBOrPreferences == null || sNaviMapsPathFromDBOrPreferences.isEmpty()) {
                sNaviMapsPathFromDBOrPreferences = getPathNaviMapsFolder(new File(sInternalStorageDir + File.separator + NAVI + File.separator + NAVI_MAPS));
            }
            if (sNaviMapsPathFromDBOrPreferences != null && !sNaviMapsPathFromDBOrPreferences.isEmpty()) {
                File oldPath = new File(sNaviMapsPathFromDBOrPreferences);
                if (oldPath.exists() && oldPath.isDirectory()) {
                    bNaviMapsExists = (getNumberFilesInDirectory(oldPath) > 0) ? true : false;
                    if (bNaviMapsExists) {
                        if (sMapDataStorageLocType.isEmpty() || sMapDataStorageLocType.compareTo(INTERNAL) == 0) {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Existing NaviMaps in Root Internal Storage");
                            writeNaviMigrationPreference(PREF_NAVI_MAPS_PATH, sNaviMapsPathFromDBOrPreferences);
                            sNewNaviMapsPath = sNewNaviPath + File.separator + NAVI_MAPS;
                            sMapDataStorageLocType = INTERNAL;
                        }
                    }
                }
            }
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Done searching in emulated storage for NaviMaps folder");
        }
    }

    /**
     * Looks only in <SD root>/NaviMaps. When it holds files the destination is the app's scoped
     * folder on the same card, <SD root>/Android/data/<package>/files/NaviMaps. A source different
     * from it sets the EXTERNAL type and bRequirePermissions and passes the source path to the
     * listener; a source equal to it is already in place, so the found flag, type and destination
     * are cleared. Nothing is searched when getPathSdCard returns "".
     */
    private void searchNaviMapsInSdCard() {
        String sSdCardDir = getPathSdCard();
        if (!sSdCardDir.isEmpty()) {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Searching in external storage root " + sSdCardDir + " for NaviMaps folder only");
            File oldPath = new File(sSdCardDir + File.separator + NAVI_MAPS);
            if (oldPath.exists() && oldPath.isDirectory()) {
                sNaviMapsPathFromDBOrPreferences = getPathNaviMapsFolder(oldPath);
                if (sNaviMapsPathFromDBOrPreferences != null && !sNaviMapsPathFromDBOrPreferences.isEmpty()) {
                    oldPath = new File(sNaviMapsPathFromDBOrPreferences);
                    if (oldPath.exists() && oldPath.isDirectory()) {
                        bNaviMapsExists = (getNumberFilesInDirectory(oldPath) > 0) ? true : false;
                        if (bNaviMapsExists) {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Existing NaviMaps in root of External Storage: " + sNaviMapsPathFromDBOrPreferences);
                            sNewNaviMapsPath = sSdCardDir + File.separator + ANDROID + File.separator + DATA.toLowerCase(Locale.ROOT) + File.separator + sPackageName + File.separator + FILES + File.separator + NAVI_MAPS;
                            if (sNewNaviMapsPath.compareTo(sNaviMapsPathFromDBOrPreferences) != 0) {
                                writeNaviMigrationPreference(PREF_NAVI_MAPS_PATH, sNaviMapsPathFromDBOrPreferences);
                                bRequirePermissions = true;
                                sMapDataStorageLocType = EXTERNAL;
                                //Propose to delete this file
                                if (migrationNaviFolderListener != null) {
                                    migrationNaviFolderListener.onNeedPermissionsDeleteNaviMapsManually(sNaviMapsPathFromDBOrPreferences);
                                }
                            } else {
                                bNaviMapsExists = false;
                                sMapDataStorageLocType = "";
                                sNewNaviMapsPath = "";
                            }
                        }
                    }
                }
            }
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Done searching in external storage for NaviMaps folder");
        }
    }

    /**
     * Reads the storage type from the old database at <old Navi>/Bin/OtNav.db through DBManager;
     * returns "" when the file is missing or any step throws.
     */
    private String getMapDataStorageLocTypeFromDB() {
        String sMapDataStorageLocTypeFromDB = "";

        String sDatabasePath = sOldNaviPath + File.separator + BIN + File.separator + DATABASE_NAME;
        File databaseFile = new File(sDatabasePath);
        if (databaseFile.exists()) {
            DBManager dbManager = new DBManager(context, sDatabasePath);
            try {
                dbManager.open();
                sMapDataStorageLocTypeFromDB = dbManager.fetchMapDataStorageLocType();
                dbManager.close();
            } catch (Exception exception) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
            }
        }
        return sMapDataStorageLocTypeFromDB;
    }

    /**
     * Same lookup for the stored map data path, with the same "" result on a missing file or an
     * exception.
     */
    private String getNaviMapsPathFromDB() {
        String sNaviMapsPathFromDB = "";

        String sDatabasePath = sOldNaviPath + File.separator + BIN + File.separator + DATABASE_NAME;

        File databaseFile = new File(sDatabasePath);
        if (databaseFile.exists()) {
            DBManager dbManager = new DBManager(context, sDatabasePath);
            try {
                dbManager.open();
                sNaviMapsPathFromDB = dbManager.fetchMapDataStorageLocPath();
                dbManager.close();
            } catch (Exception exception) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
            }
        }
        return sNaviMapsPathFromDB;
    }

    /**
     * Gets the external SD card root.
     *
     * @return - the external SD card root, or an empty string when the given external dirs hold none.
     */
    private String getPathSdCard() {
        // With external folders given, the first one whose path lacks "emulated" is taken and its
        // fourth parent returned. Example: /storage/CARD/Android/data/pkg/files gives
        // /storage/CARD. Entries with too few parents are skipped. Without any folders, a fixed
        // list of names under /mnt/ is tried in order, and the primary external storage directory
        // is the fallback.
        String sdCardPath = "";

        if (externalFilesDirs != null && externalFilesDirs.length > 0) {
            for (File folder : externalFilesDirs) {
                if (!folder.getAbsolutePath().contains("emulated")) {
                    //Check the parents exist before walking up to the storage root
                    if (folder.getParentFile() != null && folder.getParentFile().getParentFile() != null && folder.getParentFile().getParentFile().getParentFile() != null) {
                        File externalPath = folder.getParentFile().getParentFile().getParentFile().getParentFile();
                        if (externalPath != null) {
                            sdCardPath = externalPath.getAbsolutePath();
                            break;
                        }
                    }
                }
            }
        } else {
            List<String> posarr = Arrays.asList("ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard");

            for (String folder : posarr) {
                File posFile = new File("/mnt/", folder);
                if (posFile.isDirectory() && posFile.exists()) {
                    sdCardPath = posFile.getAbsolutePath();
                    break;
                }
            }

            sdCardPath = sdCardPath.isEmpty() ? Environment.getExternalStorageDirectory().getAbsolutePath() : sdCardPath;
        }
        return sdCardPath;
    }

    public boolean hasEnoughSpace(boolean bIsFromInternalStorage) {
        boolean bHasEnoughSpace;
        // Returns the flags set by the last populateDataFolderToMigrate; true selects the internal
        // check, false the SD card check.
        if (bIsFromInternalStorage) {
            bHasEnoughSpace = hasEnoughSpaceInternal;
        } else {
            bHasEnoughSpace = hasEnoughSpaceExternal;
        }
        return bHasEnoughSpace;
    }

    public void setMoreSpaceIsRequired(boolean moreSpaceIsRequired) {
        // Setting true stops any running copy at its next check; setting false lets a later
        // migrateDir copy again.
        this.moreSpaceIsRequired = moreSpaceIsRequired;
    }

    /**
     * Measures what must move and where it can go. Internal free space is that of the internal
     * storage root; the internal need is the size of the old Navi, or of the old map folder when
     * Navi measures zero. Each flag is true when nothing needs to move, otherwise the need must be
     * below the free space. Example: a Navi of 1200 with 5000 free gives hasEnoughSpaceInternal
     * true, and a need of 0 gives true whatever is free.
     */
    public void populateDataFolderToMigrate() {
        //Internal storage root
        File internalStorageDirectoryPath = new File(sInternalStorageDir);
        //Old Navi path
        File oldPathNavi = sOldNaviPath.isEmpty() ? null : new File(sOldNaviPath);
        //Old Navi Maps path
        File oldPathNaviMaps = sNaviMapsPathFromDBOrPreferences.isEmpty() ? null : new File(sNaviMapsPathFromDBOrPreferences);
        //NaviMaps path on external storage
        File tmpNaviMapsPath = null;
        // getBytesSizeDirectory also counts files, so each call of this method adds to
        // numberFilesInInternalFolder and numberFilesInExternalFolder; the counters are not reset
        // here.
        double dbSpaceInternalStorage = Utilities.bytesToMb(internalStorageDirectoryPath.getFreeSpace());
        double dbSpaceExternalStorage = 0;

        if (!sNaviMapsPathFromDBOrPreferences.isEmpty() && sMapDataStorageLocType != null && sMapDataStorageLocType.contains(EXTERNAL)) {
            // Routenet10 is removed from the stored path so free space is read at its parent
            // folder; when that reports zero, the app's own external NaviMaps folder is measured
            // instead.
            String sActualPathNaviMaps = sNaviMapsPathFromDBOrPreferences.contains(ROUTENET10) ? sNaviMapsPathFromDBOrPreferences.replace(ROUTENET10, "") : sNaviMapsPathFromDBOrPreferences;
            tmpNaviMapsPath = new File(sActualPathNaviMaps);
            dbSpaceExternalStorage = Utilities.bytesToMb(tmpNaviMapsPath.getFreeSpace());
            if (dbSpaceExternalStorage == 0) {
                File externalStorageDir = context.getExternalFilesDir(null);
                tmpNaviMapsPath = new File(externalStorageDir, NAVI_MAPS);
                dbSpaceExternalStorage = Utilities.bytesToMb(tmpNaviMapsPath.getFreeSpace());
            }
        }

        if (oldPathNavi != null && oldPathNavi.exists() && oldPathNavi.isDirectory()) {
            minSpaceRequiredInternal = Utilities.bytesToMb(getBytesSizeDirectory(oldPathNavi, true));
        }

        if (minSpaceRequiredInternal == 0 && oldPathNaviMaps != null && oldPathNaviMaps.exists() && oldPathNaviMaps.isDirectory()) {
            minSpaceRequiredInternal = Utilities.bytesToMb(getBytesSizeDirectory(oldPathNaviMaps, true));
        }

        minSpaceRequiredExternal = 0;
        if (tmpNaviMapsPath != null) {
            // The external need is the size of the folder at tmpNaviMapsPath, which may be the
            // fallback folder rather than the stored one.
            minSpaceRequiredExternal = Utilities.bytesToMb(getBytesSizeDirectory(tmpNaviMapsPath, false));
        }
        hasEnoughSpaceInternal = (minSpaceRequiredInternal > 0 ? minSpaceRequiredInternal < dbSpaceInternalStorage : true);
        hasEnoughSpaceExternal = (tmpNaviMapsPath != null && minSpaceRequiredExternal > 0 ? minSpaceRequiredExternal < dbSpaceExternalStorage : true);
    }

    /**
     * Treats a run as started when the progress log in the migration log folder has at least one
     * line; a missing or unreadable file counts as not started. The log folder is derived the same
     * way as in createBaseFolder when none is set yet.
     */
    public boolean migrationStarted() {
        //Check if the migration process actually started, the number of lines different than 0; therefore reading the status of the Maps migration is not yet enough
        if (sLogFilesDir == null || sLogFilesDir.isEmpty()) {
            String sNewFolderLogging = sNewNaviPath + File.separator + DATA + File.separator + LOGS;
            //Folder directory where logs will be stored
            sLogFilesDir = sNewFolderLogging + File.separator + SCOPED_STORAGE_MIGRATION;
        }

        File file = new File(sLogFilesDir + File.separator + OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS);
        boolean exists = file.exists();
        int lineCount = 0;
        if (exists) {
            try {
                FileInputStream is = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                try (LineNumberReader lnr = new LineNumberReader(reader)) {
                    // skip reads the whole stream so that getLineNumber holds the count of lines
                    // read; the first assignment is overwritten.
                    lineCount = (int) lnr.skip(Long.MAX_VALUE);
                    lineCount = lnr.getLineNumber();
                }
                reader.close();
                is.close();
            } catch (Exception exception) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
            }
        }

        return lineCount > 0;
    }

    //Attempts to write navi app preferences for migration to Android scoped storage
    private void writeNaviMigrationPreference(String field, String value) {
        // Each value lives in its own private SharedPreferences file named after its key; apply
        // updates the in-memory copy at once and writes to disk in the background.
        SharedPreferences preferences = context.getSharedPreferences(field, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(field, value);
        editor.apply();
    }

    private String readNaviMigrationPreference(String field, String defaultValue) {
        // Reads from that per-key file and returns the default when the key is absent.
        SharedPreferences sharedPreferences = context.getSharedPreferences(field, Context.MODE_PRIVATE);
        return sharedPreferences.getString(field, defaultValue);
    }

    /**
     * Points the new Navi at the moved maps: the DownloadPath line of <new
     * Navi>/Data/MapDownloadStatus.ini gets the PREF_NEW_NAVI_MAPS_PATH value, and the new
     * database gets that path and the PREF_NAVI_STORE_TYPE value. The ini file is rewritten only
     * when it exists and is writable, the database only when both preferences are non-empty.
     */
    public void updateNewDownloadPath() {
        String sPath = sNewNaviPath + File.separator + DATA + File.separator + MAP_DOWNLOAD_STATUS;
        String sNewPath = readNaviMigrationPreference(PREF_NEW_NAVI_MAPS_PATH, "");
        String sStoreType = readNaviMigrationPreference(PREF_NAVI_STORE_TYPE, "");
        File iniFile = new File(sPath);

        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Replacing data after migration");
        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "sPath = " + sPath);
        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "sNewPath = " + sNewPath);
        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "sStoreType = " + sStoreType);
        if (iniFile.exists() && iniFile.isFile() && iniFile.canWrite()) {
            try {
                replaceTextInFile(sPath, KEY_DOWNLOAD_PATH, sNewPath);
            } catch (Exception exception) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
            }
        }

        if (sNewPath != null && !sNewPath.isEmpty() && sStoreType != null && !sStoreType.isEmpty()) {
            updateRowInDatabase(sNewPath, sStoreType);
        }
    }

    //Updates the map data storage path and type in the new database
    private void updateRowInDatabase(String sNewPath, String sStoreType) {
        int iResult;
        // Writes into the database copied to <new Navi>/Bin, not the old one, and does nothing
        // when it is not there; an update result above zero is taken as success.
        String sDatabasePath = sNewNaviPath + File.separator + BIN + File.separator + DATABASE_NAME;
        File databaseFile = new File(sDatabasePath);
        if (databaseFile.exists()) {
            DBManager dbManager = new DBManager(context, sDatabasePath);
            try {
                dbManager.open();
                iResult = dbManager.update(MAP_DATA_STORAGE_LOC_PATH, sNewPath);
                if (iResult > 0) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The new path in the database was updated: " + sNewPath);
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The new path in the database was not updated: " + sNewPath);
                }
                iResult = dbManager.update(MAP_DATA_STORAGE_LOC_TYPE, sStoreType);
                if (iResult > 0) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The new store type in the database was updated: " + sStoreType);
                } else {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The new store type in the database was not updated: " + sStoreType);
                }
                dbManager.close();
            } catch (Exception exception) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
            }
        }
    }

    //This method will search and replace file
    private void replaceTextInFile(String sPath, String sSeekingWord, String sReplacement) {
        // Rewrites the file with each line starting with DownloadPath replaced by key=value;
        // example: DownloadPath=/old becomes DownloadPath=<new Navi>/NaviMaps/Routenet10. All
        // lines are read into memory, the file is deleted and created again, then written back
        // with a line separator after each line. An empty key or replacement leaves the file
        // untouched.
        if (!sSeekingWord.isEmpty() && !sReplacement.isEmpty()) {
            try {
                List<String> lines = new ArrayList<>();
                String sNewText = sSeekingWord + "=" + sReplacement;
                String sLine;
                File inputFile = new File(sPath);

                //1.- Read all the data and store it in memory
                try {
                    try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
                        int nLine = 0;
                        while ((sLine = reader.readLine()) != null) {
                            if (sLine.startsWith(KEY_DOWNLOAD_PATH)) {
                                sLine = sNewText;
                            }
                            lines.add(nLine, sLine);
                            nLine++;
                        }
                    }
                } catch (Exception exception) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
                }

                //2.- Write info from the previous saved data in memory
                try {
                    if (inputFile.exists()) {
                        //First delete if the file exists
                        if (inputFile.delete()) {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file was deleted: " + inputFile.getName());
                        } else {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file was not deleted: " + inputFile.getName());
                        }
                    }
                    //And now create again
                    if (!inputFile.exists()) {
                        if (inputFile.createNewFile()) {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file was created: " + inputFile.getName());
                        } else {
                            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "The file was not created: " + inputFile.getName());
                        }
                    }

                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(inputFile))) {
                        int nLine = 0;
                        while (nLine < lines.size()) {
                            sLine = lines.get(nLine);
                            writer.append(sLine);
                            writer.newLine();
                            nLine++;
                        }
                    }
                } catch (Exception exception) {
                    Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
                }
            } catch (Exception exception) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
            }
        }
    }

    /**
     * Sums the lengths of all files below dir, recursing into subfolders; a plain file gives its
     * own length and null gives 0. Each file counted also raises the internal or external counter
     * chosen by the flag. The result is a byte count passed to Utilities.bytesToMb.
     */
    public double getBytesSizeDirectory(File dir, boolean isFromInternalStorage) {
        double size = 0;

        if (dir != null)
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();

                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            size += getBytesSizeDirectory(file, isFromInternalStorage);
                        } else if (file.isFile()) {
                            if (isFromInternalStorage) {
                                numberFilesInInternalFolder += 1;
                            } else {
                                numberFilesInExternalFolder += 1;
                            }
                            size += file.length();
                        }
                    }
                }
            } else if (dir.isFile()) {
                if (isFromInternalStorage) {
                    numberFilesInInternalFolder += 1;
                } else {
                    numberFilesInExternalFolder += 1;
                }
                size += dir.length();
            }
        return size;
    }

    /**
     * Counts plain files in all subfolders, with folders adding nothing themselves. A single file
     * gives 1; null, a missing path or an unlistable folder gives 0. Example: NaviMaps holding
     * Routenet10 with two files gives 2.
     */
    public int getNumberFilesInDirectory(File dir) {

        int iNumberFiles = 0;

        if (dir != null)
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();

                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            iNumberFiles += getNumberFilesInDirectory(file);
                        } else if (file.isFile()) {
                            iNumberFiles += 1;
                        }
                    }
                }
            } else if (dir.isFile()) {
                return 1;
            }
        return iNumberFiles;
    }

    /**
     * Same count over a Storage Access Framework tree, used to compare a granted tree URI with the
     * plain folder it should match.
     */
    public int getNumberFilesInDirectory(DocumentFile dir) {

        int iNumberFiles = 0;

        if (dir != null)
            if (dir.isDirectory()) {
                DocumentFile[] files = dir.listFiles();

                if (files != null) {
                    for (DocumentFile file : files) {
                        if (file.isDirectory()) {
                            iNumberFiles += getNumberFilesInDirectory(file);
                        } else if (file.isFile()) {
                            iNumberFiles += 1;
                        }
                    }
                }
            } else if (dir.isFile()) {
                return 1;
            }
        return iNumberFiles;
    }

    /**
     * Removes empty folders below file, depth first, and returns true only when every delete at
     * this level succeeded. A folder with entries loses only its contents in one call and is not
     * deleted itself; a folder without entries is deleted directly. Plain files met on the way are
     * also deleted. Null or a non-folder gives false, so callers repeat it until the folder is
     * gone, as migrateDir does.
     */
    public boolean deleteEmptyFolder(File file) {
        boolean isDeleted = false;
        if (file != null && file.isDirectory()) {
            File[] subFiles = file.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                isDeleted = true;
                for (File subFile : subFiles) {
                    File[] children = subFile.listFiles();
                    boolean isDeletedSubFile;
                    if (subFile.isDirectory() && children != null && children.length > 0) {
                        isDeletedSubFile = deleteEmptyFolder(subFile);
                    } else if (subFile.isDirectory()) {
                        isDeletedSubFile = subFile.delete();
                    } else {
                        //This should never happen
                        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, "Deleting an empty dir gave us a file: " + subFile.getName() + ", deleting now");
                        isDeletedSubFile = subFile.delete();
                    }
                    isDeleted = isDeleted && isDeletedSubFile;
                }
            } else {
                isDeleted = file.delete();
            }
        }

        return isDeleted;
    }

    public String getNewNaviPath() {
        return sNewNaviPath;
    }

    public String getNewNaviMapsPath() {
        return sNewNaviMapsPath;
    }

    public double getMinSpaceRequiredInternal() {
        return minSpaceRequiredInternal;
    }

    public double getMinSpaceRequiredExternal() {
        return minSpaceRequiredExternal;
    }

    /**
     * Stores the user's tree URI for the SD card map folder, used by
     * deleteNaviMapsExternalIfNeeds; clearing bRequirePermissions marks the grant as done.
     */
    public void setNaviMapsUri(Uri docUri) {
        bRequirePermissions = false;
        dirNaviMapsUri = docUri;
    }

    public boolean requirePermissions() {
        return bRequirePermissions;
    }

    /**
     * Writes COMPLETED without copying anything, so the next needToMigrate only validates the
     * stored map path.
     */
    public void setAsCompletedMigration() {
        writeNaviMigrationPreference(PREF_NAVI_MAPS_MIGRATION_STATUS, STATUS_MAPS_MIGRATION_COMPLETED);
    }

    //External Storage Access Framework handler
    public boolean copyFile(File sourceFile, File targetFile) {
        // Returns true after a FileChannel transfer when isWritable reports the target writable,
        // otherwise the result of the Storage Access Framework copy. Any exception, such as a
        // missing source, gives false. isWritable runs while the resources open and may create and
        // delete an empty target file.
        try (FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
             FileOutputStream outChannel = isWritable(targetFile) ? new FileOutputStream(targetFile) : null;
             FileChannel outFileChannel = (outChannel != null) ? outChannel.getChannel()
                     : null) {
            //Use a FileChannel when the target is directly writable, otherwise the Storage Access Framework
            if (outFileChannel != null) {
                inChannel.transferTo(0, inChannel.size(), outFileChannel);
            } else {
                return copyFileUsingStorageAccessFramework(sourceFile, targetFile);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Resolves the target as a DocumentFile, creating missing parent folders inside a granted
     * tree, and writes through the content resolver; when no tree matches it falls back to a plain
     * FileOutputStream. Bytes are copied in 4096-byte chunks until read returns -1, and any
     * exception gives false.
     */
    private boolean copyFileUsingStorageAccessFramework(File sourceFile, File targetFile) {
        DocumentFile targetDocumentFile = getDocumentFile(targetFile, false, true);
        try {
            try (FileInputStream bis = new FileInputStream(sourceFile)) {
                OutputStream out =
                        (targetDocumentFile != null)
                                ? this.context
                                .getContentResolver()
                                .openOutputStream(targetDocumentFile.getUri())
                                : new FileOutputStream(targetFile);

                try {
                    if (out != null) {
                        // Transfer bytes from in to out
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = bis.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Tries a plain delete, then a Storage Access Framework delete when a granted tree covers the
     * path; the lookup is made with createDirectories set, so missing parent folders in the tree
     * are created during it. False when neither works.
     */
    public boolean deleteFile(File targetFile) {
        if (targetFile.delete()) {
            return true;
        }
        DocumentFile targetDocumentFile = getDocumentFile(targetFile, false, true);
        return (targetDocumentFile != null) && targetDocumentFile.delete();
    }

    /**
     * Tries in order: File.renameTo; a Storage Access Framework rename, only when source and
     * target share a folder since it changes just the name; then copy and delete. A target shorter
     * than the source after the first copy is copied once more. Counters drop only when a copy was
     * followed by a successful source delete; a rename leaves them unchanged. True means the file
     * reached the target, even if the source could not be deleted.
     */
    public boolean moveFile(File sourceFile, File targetFile, boolean bIsFromInternalStorage) {
        boolean renamed = sourceFile.renameTo(targetFile);
        String sourceFolder = sourceFile.getParent();

        //If a plain rename within the same folder fails, try renaming through the Storage Access Framework
        if (!renamed && (sourceFolder != null && sourceFolder.equals(targetFile.getParent()))) {
            DocumentFile sourceDocumentFile = getDocumentFile(sourceFile, false, false);
            if (sourceDocumentFile != null) {
                renamed = sourceDocumentFile.renameTo(targetFile.getName());
            }
        }
        if (!renamed) {
            renamed = copyFile(sourceFile, targetFile);
            //Copy again if the target came out shorter than the source
            if (renamed && targetFile.length() < sourceFile.length()) {
                renamed = copyFile(sourceFile, targetFile);
            }
            if (renamed && deleteFile(sourceFile)) {
                if (bIsFromInternalStorage && numberFilesInInternalFolder > 0) {
                    numberFilesInInternalFolder--;
                }

                if (!bIsFromInternalStorage && numberFilesInExternalFolder > 0) {
                    numberFilesInExternalFolder--;
                }
            }
        }
        return renamed;
    }

    //This will determine if we can write on the given file
    public boolean isWritable(File targetFile) {
        // Opens the target for append, which creates it if missing, closes it and reports
        // File.canWrite; a file created by this test is deleted again. A FileNotFoundException,
        // such as for a folder without write permission, gives false.
        boolean existedBefore = targetFile.exists();
        try {
            FileOutputStream out = new FileOutputStream(targetFile, true);
            try {
                out.close();
            } catch (IOException exception) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
            }
        } catch (FileNotFoundException exception) {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, exception.getMessage());
            return false;
        }
        boolean result = targetFile.canWrite();
        // Ensure that the file created in testing is deleted
        if (!existedBefore) {
            //noinspection ResultOfMethodCallIgnored
            targetFile.delete();
        }
        return result;
    }

    /**
     * Maps a plain file path to a DocumentFile inside one of the granted tree URIs. From O_MR1 up
     * to before Q the tree's volume id is matched to the file's StorageVolume; at O and below and
     * from Q on, the tree's full path must prefix the canonical path. With no match the first tree
     * is used, with the SD card root holding the file as base. Null when no tree is stored, the
     * path cannot be made canonical or no base applies.
     */
    private DocumentFile getDocumentFile(File file, boolean isDirectory, boolean createDirectories) {
        Uri[] sdCardUris = getTreeUris();
        String baseFolder = null;

        if (sdCardUris.length == 0) {
            return null;
        }

        String originalDirectory = null;
        try {
            originalDirectory = file.getCanonicalPath();
        } catch (IOException e) {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, e.getMessage());
            return null;
        }
        Uri treeUri = null;
        //Above Android O, determine the base folder for the file from its storage volume
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            StorageManager storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = storageManager.getStorageVolume(file);
            String volumeUuid = (volume != null) ? volume.getUuid() : "";
            for (int i = 0; baseFolder == null && i < sdCardUris.length; i += 1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String fullPathFromTreeUri = getFullPathFromTreeUri(sdCardUris[i]);
                    if (originalDirectory.startsWith(fullPathFromTreeUri)) {
                        baseFolder = fullPathFromTreeUri;
                        treeUri = sdCardUris[i];
                    }
                } else {
                    String volumeIdFromTreeUri = getVolumeIdFromTreeUri(sdCardUris[i]);
                    if (volume != null && ((volume.isPrimary() && PRIMARY_VOLUME_NAME.equals(volumeIdFromTreeUri)) || (volumeUuid != null && volumeUuid.equals(volumeIdFromTreeUri)))) {
                        treeUri = sdCardUris[i];
                        //Read the volume path from the parceled StorageVolume
                        Parcel parcel = Parcel.obtain();
                        volume.writeToParcel(parcel, 0);
                        parcel.setDataPosition(0);
                        parcel.readString();
                        parcel.readInt();
                        String volumePath = parcel.readString();
                        parcel.recycle();
                        baseFolder = getFullPathFromTreeUri(sdCardUris[i], volumePath);
                    }
                }
            }
        } else {
            for (int i = 0; baseFolder == null && i < sdCardUris.length; i += 1) {
                String fullPathFromTreeUri = getFullPathFromTreeUri(sdCardUris[i]);
                if (fullPathFromTreeUri != null) {
                    if (originalDirectory.startsWith(fullPathFromTreeUri)) {
                        baseFolder = fullPathFromTreeUri;
                        treeUri = sdCardUris[i];
                    }
                }
            }
        }

        if (baseFolder == null) {
            // The fallback takes the first stored tree, which is the photos entry whenever that
            // one is present.
            treeUri = sdCardUris[0];
            baseFolder = getExtSdCardFolder(file);
        }

        if (baseFolder == null) {
            return null;
        }

        DocumentFile tmpRoot = DocumentFile.fromTreeUri(this.context, treeUri);

        if (tmpRoot == null) {
            return null;
        }

        if (originalDirectory.equals(baseFolder)) {
            return tmpRoot;
        }
        //After we have been given the authority from the user to access the folder
        //that is where we can write, then root is the original and list separated in segments
        String relativePath = originalDirectory.substring(baseFolder.length() + 1);

        String[] parts = relativePath.split("/");

        DocumentFile nextDocument = tmpRoot;

        // Each missing segment is created: a middle one as a folder only when createDirectories is
        // set, otherwise null is returned; the last one as a folder, or for a file with the mime
        // type "image". A failed create leaves null for the later segments, so the result is null.
        for (int i = 0; i < parts.length; i++) {
            DocumentFile currentDocument = null;

            if (nextDocument != null) {
                currentDocument = nextDocument.findFile(parts[i]);
            }

            // If the file does not exist, create it, if it is a directory or the last one created before the file itself
            if (currentDocument == null && nextDocument != null) {
                if (i < parts.length - 1) {
                    if (createDirectories) {
                        currentDocument = nextDocument.createDirectory(parts[i]);
                    }
                    else {
                        return null;
                    }
                } else if (isDirectory) {
                    currentDocument = nextDocument.createDirectory(parts[i]);
                } else {
                    currentDocument = nextDocument.createFile("image", parts[i]);
                }
            }
            nextDocument = currentDocument;
        }

        return nextDocument;
    }

    /**
     * Joins a volume root with the folder part of a tree URI, trimming one trailing separator from
     * each. Example: root /storage/CARD/ and document id CARD:NaviMaps give
     * /storage/CARD/NaviMaps; an id primary: gives just the root. A null tree gives null and a
     * null root gives the separator alone.
     */
    private static String getFullPathFromTreeUri(Uri treeUri, String sdCardPath) {
        if (treeUri == null) {
            return null;
        }
        if (sdCardPath == null) {
            return File.separator;
        }

        if (sdCardPath.endsWith(File.separator)) {
            sdCardPath = sdCardPath.substring(0, sdCardPath.lastIndexOf(File.separator));
        }

        String volumePath = getDocumentPathFromTreeUri(treeUri);
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.lastIndexOf(File.separator));
        }
        if (volumePath.length() > 0) {
            if (volumePath.startsWith(File.separator)) {
                return sdCardPath + volumePath;
            } else {
                return sdCardPath + File.separator + volumePath;
            }
        } else {
            return sdCardPath;
        }
    }

    /**
     * Looks up the tree's volume root by its id, then builds the full path; a volume that is not
     * found yields the separator alone.
     */
    public String getFullPathFromTreeUri(Uri treeUri) {
        String volumePath = getVolumePath(getVolumeIdFromTreeUri(treeUri));
        return getFullPathFromTreeUri(treeUri, volumePath);
    }

    /**
     * Returns the root path of the storage volume whose id matches: primary for the primary
     * volume, otherwise its UUID. On R and later this uses StorageVolume.getDirectory, earlier
     * reflection on StorageManager.getVolumeList and StorageVolume.getPath. Null when nothing
     * matches or the reflection throws.
     */
    private String getVolumePath(String volumeId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager mStorageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> vs = mStorageManager.getStorageVolumes();
            for (StorageVolume volume : vs) {
                File rf = volume.getDirectory();
                if ((volume.isPrimary() && PRIMARY_VOLUME_NAME.equals(volumeId))
                        || (volume.getUuid() != null && volume.getUuid().equals(volumeId))) {
                    return (rf == null) ? null : rf.getAbsolutePath();
                }
            }
        } else {
            try {
                StorageManager mStorageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                final Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                final Method getUuid = storageVolumeClazz.getMethod("getUuid");
                final Method getPath = storageVolumeClazz.getMethod("getPath");
                final Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
                final Object result = getVolumeList.invoke(mStorageManager);
                final int length = (result == null) ? 0 : Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    String uuid = (String) getUuid.invoke(storageVolumeElement);
                    Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);
                    // primary volume?
                    if (primary != null && primary && PRIMARY_VOLUME_NAME.equals(volumeId)) {
                        return (String) getPath.invoke(storageVolumeElement);
                    }
                    // other volumes?
                    if (uuid != null && uuid.equals(volumeId)) {
                        return (String) getPath.invoke(storageVolumeElement);
                    }
                }
                // not found.
                return null;
            } catch (Exception ex) {
                Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, ex.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Collects the tree URIs stored in the default preferences under two resource-named keys,
     * photos first, then input, skipping missing ones; an empty array turns off every Storage
     * Access Framework fallback.
     */
    public Uri[] getTreeUris() {
        List<Uri> sdCardUriList = new ArrayList<>();

        //Photos
        Uri photosUri = getSharedPreferenceUri(R.string.key_internal_uri_extsdcard_photos);
        if (photosUri != null) {
            sdCardUriList.add(photosUri);
        }
        //Input
        Uri inputUri = getSharedPreferenceUri(R.string.key_internal_uri_extsdcard_input);
        if (inputUri != null) {
            sdCardUriList.add(inputUri);
        }

        return sdCardUriList.toArray(new Uri[0]);
    }

    /**
     * Parses the URI stored under the key string of the given resource id; null when nothing is
     * stored.
     */
    public Uri getSharedPreferenceUri(int keyId) {
        String s = context.getString(keyId);
        SharedPreferences sharedPreferences = getSharedPreferences();

        String prefString = sharedPreferences.getString(s, null);
        return (prefString == null) ? null : Uri.parse(prefString);
    }

    /**
     * The volume id is the part of the tree document id before the first colon, such as primary
     * for primary:Download. split drops trailing empty strings, so an id made only of colons gives
     * an empty array and null.
     */
    private String getVolumeIdFromTreeUri(Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        String[] split = docId.split(":");

        if (split.length > 0) {
            return split[0];
        } else {
            return null;
        }
    }

    /**
     * Returns the first SD card root that prefixes the file's canonical path, or null when none
     * does or the path cannot be made canonical.
     */
    public String getExtSdCardFolder(File file) {
        String[] extSdPaths = getExtSdCardPaths();
        try {
            for (String s : extSdPaths) {
                if (file.getCanonicalPath().startsWith(s)) {
                    return s;
                }
            }
        } catch (IOException e) {
            Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, e.getMessage());
            return null;
        }
        return null;
    }

    /**
     * Lists the storage roots of the app's external files folders other than the primary one, cut
     * just before /Android/data and made canonical when possible. Example:
     * /storage/CARD/Android/data/pkg/files/external gives /storage/CARD. Folders without
     * /Android/data in their path are left out.
     */
    public String[] getExtSdCardPaths() {
        List<String> paths = new ArrayList<>();
        for (File file : this.context.getExternalFilesDirs("external")) {
            if (file != null && !file.equals(this.context.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");

                if (index >= 0) {
                    String path = file.getAbsolutePath().substring(0, index);

                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // Keep non-canonical path.
                        Utilities.writeOnFileLog(sLogFilesDir, OTNAV_SCOPED_STORAGE_MIGRATION_PROGRESS, e.getMessage());
                    }
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Returns the part after the first colon of the tree document id, such as NaviMaps for
     * CARD:NaviMaps, or the separator when there is none.
     */
    private static String getDocumentPathFromTreeUri(Uri treeUri) {
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        final String[] split = docId.split(":");
        return ((split.length >= 2) && (split[1] != null)) ? split[1] : File.separator;
    }

    /**
     * The default preferences hold the tree URIs; the migration state uses the per-key preference
     * files instead.
     */
    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Returns if the paths for NaviMaps are correct
     *
     * @param treeUri the tree URI selected for the NaviMaps folder
     * @return boolean
     */
    public boolean getIsRightPathsTreeURI(Uri treeUri) {
        // Accepts a URI whose decoded text contains a colon and whose raw text ends with NaviMaps.
        // For the EXTERNAL type with a stored path, it must also match that folder: the same file
        // count, above zero, through File and DocumentFile, and the last URI segment with colons
        // turned into separators must end the stored path. Example: CARD:NaviMaps becomes
        // CARD/NaviMaps, which ends /storage/CARD/NaviMaps. A null URI gives false.
        boolean bValidNaviMapsPath = false;

        if (treeUri != null) {
            String path = treeUri.toString();
            String decoded = Uri.decode(path);

            //We do this for all the maps path that contain : and the string ends with NaviMaps
            bValidNaviMapsPath = decoded.contains(":") && path.endsWith(NAVI_MAPS);
            //Extra validations
            if (bValidNaviMapsPath) {
                DocumentFile navimapsFolder = DocumentFile.fromTreeUri(context, treeUri);
                if (navimapsFolder != null &&
                        !sNaviMapsPathFromDBOrPreferences.isEmpty() &&
                        !sMapDataStorageLocType.isEmpty() &&
                        sMapDataStorageLocType.compareTo(EXTERNAL) == 0) {
                    int maxFiles = getNumberFilesInDirectory(new File(sNaviMapsPathFromDBOrPreferences));
                    int allowedFiles = getNumberFilesInDirectory(navimapsFolder);
                    String sPathSel = navimapsFolder.getUri().getLastPathSegment();
                    if (sPathSel != null) {
                        sPathSel = sPathSel.replace(":", File.separator);
                        boolean bIsCorrectFolder = maxFiles > 0 && (maxFiles == allowedFiles) &&
                                sNaviMapsPathFromDBOrPreferences.endsWith(sPathSel);
                        bValidNaviMapsPath = bIsCorrectFolder;
                    }
                }
            }
        }

        return bValidNaviMapsPath;
    }
}
