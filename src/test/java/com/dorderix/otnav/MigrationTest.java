/*
 * Checks the move of a legacy Navi folder from shared external storage into the app's own external
 * files folder, which starts from SetupActivity. Each test builds the old folder with
 * oldNaviFolder and starts SetupActivity. It then polls in real time while idling the main looper,
 * because the copy runs on another thread, and reads progress from a status string in shared
 * preferences. The main test then checks the moved files, the map paths rewritten in the INI file
 * and the database, and the host root Odyssey reports. The other tests cover an entry that can't
 * be deleted and too little free space.
 */
package com.dorderix.otnav;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.dorderix.otnav.utils.migration.db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the old Navi folder moves to scoped storage. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Test
    public void oldNaviFolderMovesToTheAppsFilesFolder() throws Exception {
        Application app = StartApp.startProcess();
        File old = oldNaviFolder();
        File navi = new File(app.getExternalFilesDir(null), "Navi");
        // The expected new map path is the old NaviMaps/Routenet10 path moved under the new Navi
        // folder.
        String maps = navi + "/NaviMaps/Routenet10";
        ActivityController<SetupActivity> setup = SetupActivityTest.setup(null);
        // May return null while Odyssey is not yet started, so the loop below keeps looking for
        // it.
        Intent odyssey = StartApp.allowUntilStarted(setup, 20);
        // Up to 200 rounds of 50 ms, about 10 s; the loop stops once Odyssey has started and the
        // status reads COMPLETED.
        for (int i = 0; i < 200 && (odyssey == null || !"COMPLETED".equals(status(app))); i++) {
            Thread.sleep(50); // the migration runs on a thread
            shadowOf(Looper.getMainLooper()).idle();
            // The first started intent is kept, because getNextStartedActivity removes it from the
            // queue and a second call would not return it.
            odyssey = odyssey != null ? odyssey : shadowOf(setup.get()).getNextStartedActivity();
        }
        assertNotNull("Odyssey not started", odyssey);
        assertEquals("COMPLETED", status(app));
        assertFalse(old.exists());
        assertTrue(new File(maps, "map.rn").isFile());
        // The INI keeps its layout, but DownloadPath now points at the new maps folder.
        assertEquals("[Maps]\nDownloadPath=" + maps + "\nStatus=2\n", read(new File(navi, "Data/MapDownloadStatus.ini")));
        // The database is opened at its new place, and its stored map path must be rewritten too.
        DBManager db = new DBManager(app, navi + "/Bin/OtNav.db");
        db.open();
        assertEquals(maps, db.fetchMapDataStorageLocPath());
        db.close();
        EngineCalls.received();
        StartApp.runOdyssey(odyssey);
        // Running Odyssey must give the engine the new Navi folder as hostRoot.
        assertTrue(EngineCalls.received().contains("hostRoot=\"" + navi + "\""));
    }

    /** An entry of the old Navi folder that can't be deleted (a protected file) stays; the migration still completes. */
    @Test
    public void protectedFileInOldNaviFolderStillCompletes() throws Exception {
        Application app = StartApp.startProcess();
        File locked = new File(oldNaviFolder(), "Data/locked.txt");
        Files.write(locked.toPath(), "kept".getBytes());
        // The immutable flag makes deleting the file fail, so the migration meets an entry it
        // cannot remove; waitFor lets the flag be set before setup starts.
        new ProcessBuilder("chattr", "+i", locked.getPath()).inheritIO().start().waitFor(); // immutable, even for root
        try {
            ActivityController<SetupActivity> setup = SetupActivityTest.setup(null);
            Intent odyssey = StartApp.allowUntilStarted(setup, 20);
            for (int i = 0; i < 200 && (odyssey == null || !"COMPLETED".equals(status(app))); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                odyssey = odyssey != null ? odyssey : shadowOf(setup.get()).getNextStartedActivity();
            }
            assertEquals("COMPLETED", status(app));
            assertNotNull("Odyssey not started", odyssey);
            // The copy still happens: the new folder holds the file's content even though the old
            // file stays.
            assertEquals("kept", read(new File(app.getExternalFilesDir(null), "Navi/Data/locked.txt")));
        } finally {
            // The finally block clears the flag so the file can be removed afterwards, even when
            // an assertion fails.
            new ProcessBuilder("chattr", "-i", locked.getPath()).inheritIO().start().waitFor();
        }
    }

    /** Less free space than the folder needs: the dialog; going on anyway stops at the file that does not fit. */
    @Test
    public void notEnoughSpaceShowsTheDialog() throws Exception {
        Application app = SetupActivityTest.allowAllButBackgroundLocation();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        File old = oldNaviFolder();
        File big = new File(old, "Data/big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(big.getFreeSpace() + (1L << 34)); // sparse: longer than the free space, takes none
        }
        ActivityController<SetupActivity> setup = SetupActivityTest.setup(null);
        // Accepts the first dialog setup shows; the next one must be the space warning.
        SetupActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog notEnough = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.more_space_required), shadowOf(notEnough).getTitle());
        String navi = new File(app.getExternalFilesDir(null), "Navi").getPath();
        // Sums the lengths of all regular files under the old folder, the sparse file included;
        // this total is what the message must quote in MB.
        long needed = Files.walk(old.toPath()).mapToLong(path -> path.toFile().isFile() ? path.toFile().length() : 0).sum();
        assertEquals(app.getString(R.string.need_release_space, Utilities.bytesToMb(needed), navi),
                shadowOf(notEnough).getMessage().toString()); // the whole space that the folder needs

        // Going on anyway starts the copy on its thread; the loop waits up to about 5 s for a new
        // dialog to replace this one.
        SetupActivityTest.click(notEnough, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == notEnough; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(notEnough, ShadowAlertDialog.getLatestAlertDialog());
        // The new dialog has the same title and appears when the copy reaches the file that does
        // not fit.
        assertEquals(app.getString(R.string.more_space_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The old file stays, the status stays STARTED and Odyssey is not started.
        assertTrue(big.isFile());
        assertEquals("STARTED", status(app));
        assertNull(shadowOf(setup.get()).getNextStartedActivity());
    }

    /** The old Navi folder as the engine left it: a map, the database and the map download status. */
    private static File oldNaviFolder() throws Exception {
        // The old folder is built under the shared external storage root, where the migration
        // looks for it.
        File navi = new File(Environment.getExternalStorageDirectory(), "Navi");
        File maps = new File(navi, "NaviMaps/Routenet10");
        // mkdirs returns false for a folder that already exists, so this also fails when the
        // folders are already there.
        assertTrue(maps.mkdirs() && new File(navi, "Bin").mkdirs() && new File(navi, "Data").mkdirs());
        Files.write(new File(maps, "map.rn").toPath(), "map".getBytes());
        Files.write(new File(navi, "Data/MapDownloadStatus.ini").toPath(), ("[Maps]\nDownloadPath=" + maps + "\nStatus=2\n").getBytes());
        // The table is created with DBManager's own SQL, so the old database has the schema the
        // app reads.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(navi, "Bin/OtNav.db"), null)) {
            db.execSQL(DBManager.SQL_CREATE_TABLE);
            ContentValues row = new ContentValues();
            row.put(DBManager.COLUMN_KEY, DBManager.KEY_MAP_DATA_STORAGE_LOC_TYPE);
            row.put(DBManager.COLUMN_VALUE, "EIE_INTERNAL");
            db.insert(DBManager.TABLE_NAME, null, row);
            // The same ContentValues is reused: put overwrites both columns, so the second insert
            // writes a separate row.
            row.put(DBManager.COLUMN_KEY, DBManager.KEY_MAP_DATA_STORAGE_LOC_PATH);
            row.put(DBManager.COLUMN_VALUE, maps.getPath());
            db.insert(DBManager.TABLE_NAME, null, row);
        }
        return navi;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static String status(Application app) {
        // Returns an empty string while no status has been written; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("PREF_NAVI_MAPS_MIGRATION_STATUS", 0).getString("PREF_NAVI_MAPS_MIGRATION_STATUS", "");
    }
}
