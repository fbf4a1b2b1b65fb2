package com.dorderix.otnav;

import android.app.NativeActivity;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.media.AudioManager;
import android.os.Environment;
import androidx.lifecycle.LifecycleObserver;
import java.io.File;
import java.util.ArrayList;

public class Odyssey extends NativeActivity implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener,
        com.google.android.gms.location.LocationListener, LifecycleObserver, AudioManager.OnAudioFocusChangeListener {

    /**
     * Collects the directories on secondary and external storage where the app can write,
     * checking each one by creating a temporary file in it.
     */
    public ArrayList<String> GetAllExternalDirectories(boolean includeDebug)
    {
        ArrayList<String> listDirectories = new ArrayList<>();

        File myfile = this.getExternalFilesDir(null);

        if (myfile != null)
        {
            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "getExternalFilesDir = " + myfile.getAbsolutePath());
        }
        else
        {
            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.WARN.getValue(), "Could not retrieve external files directory, getExternalFilesDir returned null");
        }

        String relativePathToFinalSubDirectory = GetRelativePathToAppDirectory(includeDebug);

        String extStorageCard = System.getenv("SECONDARY_STORAGE");

        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "SECONDARY_STORAGE = " + extStorageCard);
        String possibleSDCard;
        String possibleSDCardAfterTestingItAndFinalizingIt = "";

        boolean extStorageCardNullOrEmpty = false;
        if (extStorageCard == null || extStorageCard.isEmpty())
        {
            extStorageCardNullOrEmpty = true;
        }
        else
        {
            possibleSDCardAfterTestingItAndFinalizingIt = extStorageCard;
        }

        if (!relativePathToFinalSubDirectory.isEmpty() && !extStorageCardNullOrEmpty)
        {
            File fTempFileRemovableStorage = null;
            try
            {
                possibleSDCard = extStorageCard + relativePathToFinalSubDirectory + "/tempFilesSecondaryStorage.txt";
                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to write to a file now on SECONDARY_STORAGE...: " + possibleSDCard);
                fTempFileRemovableStorage = new File(possibleSDCard);

                Boolean foldersCreated = false;
                File tempFolderForParent = new File(extStorageCard + relativePathToFinalSubDirectory);

                if (!tempFolderForParent.exists())
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories for this path: " + tempFolderForParent.getAbsolutePath());
                    if (tempFolderForParent.mkdirs()) {
                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created directories for this path: " + tempFolderForParent.getAbsolutePath());
                    }
                    foldersCreated = tempFolderForParent.exists();
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories returned success result: " + foldersCreated);
                }
                else
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Directories for this path: " + tempFolderForParent.getAbsolutePath() + " already exists, no need to create it.");
                }

                // Delete old temp file if it exists
                if (fTempFileRemovableStorage.delete()) {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "the file fTempFileRemovableStorage was deleted");
                }

                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "After deleting old file (if it existed), Attempting to write to a file now on SECONDARY_STORAGE...");

                boolean created = fTempFileRemovableStorage.createNewFile();

                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created file: " + created + " , in path: " + fTempFileRemovableStorage.getAbsolutePath());

                if (created)
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created file in path: " + fTempFileRemovableStorage.getAbsolutePath() + ", saving directory as possible storage location");
                    possibleSDCardAfterTestingItAndFinalizingIt = possibleSDCardAfterTestingItAndFinalizingIt + relativePathToFinalSubDirectory;
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "Adding path to list of directories we can write to: " + possibleSDCardAfterTestingItAndFinalizingIt);
                    listDirectories.add(possibleSDCardAfterTestingItAndFinalizingIt);
                }
                else
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Failed to create file in path: " + fTempFileRemovableStorage.getAbsolutePath() + ", looking for alternative path using the root directories");
                    possibleSDCardAfterTestingItAndFinalizingIt = null;
                }
            }
            catch (Exception e)
            {
                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Error, unable to write to SECONDARY_STORAGE due to error: " + e);
                possibleSDCardAfterTestingItAndFinalizingIt = null;
            }
        }

        // If SECONDARY_STORAGE gave no usable path, look for directories under /storage/
        if (possibleSDCardAfterTestingItAndFinalizingIt == null || possibleSDCardAfterTestingItAndFinalizingIt.isEmpty())
        {
            File dirSDCard = new File("/storage/");

            // Loop over all /storage/ paths and check for writeability on each dir
            // it checks for a write of a single temp file (prevents folders not readable or not writeable ones from being chosen)
            String extStorageCardSAlso = System.getenv("EXTERNAL_SDCARD_STORAGE");

            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "SECONDARY_STORAGE was null, now logging the path for unused EXTERNAL_SDCARD_STORAGE = " + extStorageCardSAlso + ", then looping over /storage/ paths");

            if (!relativePathToFinalSubDirectory.isEmpty()) {
                File[] listFiles = dirSDCard.listFiles();

                if (listFiles != null)
                {
                    for (File possibleDirectory : listFiles)
                    {
                        // Skip the primary external storage path, check the remaining folders
                        if (!possibleDirectory.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) && possibleDirectory.isDirectory())
                        {
                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "/storage/ dir found: " + possibleDirectory.getAbsolutePath() + ", now checking if the path added to above relative path is readable");
                            possibleSDCard = possibleDirectory.getAbsolutePath() + relativePathToFinalSubDirectory;
                            File fpossibleSDCardDir = new File(possibleSDCard);
                            if (fpossibleSDCardDir.isDirectory() && fpossibleSDCardDir.canWrite()) {

                                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "/storage/ dir shows as writeable: " + fpossibleSDCardDir.getAbsolutePath() + ", attempting to write a single file to it to ensure it is writeable");

                                try {
                                    File fTempFileRemovableStorage = new File(fpossibleSDCardDir.getAbsolutePath() + "/tempFile.txt");

                                    Boolean foldersCreated = false;

                                    if (!fpossibleSDCardDir.exists())
                                    {
                                        if (fpossibleSDCardDir.mkdirs()) {
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories for this path: " + fpossibleSDCardDir.getAbsolutePath());
                                        }
                                        foldersCreated = fpossibleSDCardDir.exists();
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories returned success result: " + foldersCreated);
                                    }
                                    else
                                    {
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Directories for this path: " + fpossibleSDCardDir.getAbsolutePath() + " already exists, no need to create it.");
                                    }

                                    // Delete old temp file if it exists
                                    if (fTempFileRemovableStorage.delete()) {
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to delete directories for this path: " + fTempFileRemovableStorage.getAbsolutePath());
                                    }

                                    boolean created = fTempFileRemovableStorage.createNewFile();

                                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created file: " + created + ", in path: " + fTempFileRemovableStorage.getAbsolutePath());

                                    // Delete temp file if it exists
                                    if (fTempFileRemovableStorage.delete()) {
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "the file fTempFileRemovableStorage was deleted");
                                    }

                                    if (created) {
                                        possibleSDCardAfterTestingItAndFinalizingIt = possibleDirectory.getAbsolutePath() + relativePathToFinalSubDirectory;
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "Looped over /storage/, Adding path to list of directories we can write to: " + possibleSDCardAfterTestingItAndFinalizingIt);

                                        listDirectories.add(possibleSDCardAfterTestingItAndFinalizingIt);
                                    }
                                } catch (Exception e) {
                                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), " Error: " + e);
                                }
                            }
                            else
                            {
                                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "/storage/ dir is NOT writeable: " + fpossibleSDCardDir.getAbsolutePath() + ", or was a directory! Not using as a path to store data");
                            }
                        }
                    }
                }
                else
                {
                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "Searching for all /storage/ dirs returned zero results");

                    final File[] files = this.getExternalFilesDirs(null);

                    if (files != null && files.length > 1 && files[1] != null)
                    {
                        String pathToCheck = files[1].getAbsolutePath();

                        String getExternalFilesDirNonRelativePart = pathToCheck.replace(relativePathToFinalSubDirectory, "");

                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "getExternalFilesDir[1] stripped of relative path was = " + getExternalFilesDirNonRelativePart);

                        // Only check the second files dir if it is not the primary external storage
                        if (!getExternalFilesDirNonRelativePart.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))
                        {
                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Possible dir found: " + pathToCheck + ", now checking if the path added to above relative path is readable");
                            try
                            {
                                File fGetExternalFilesDir = new File(pathToCheck);
                                if (fGetExternalFilesDir.isDirectory() && fGetExternalFilesDir.canWrite()) {

                                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Dir shows as writeable: " + fGetExternalFilesDir.getAbsolutePath() + ", attempting to write a single file to it to ensure it is writeable");

                                    try {
                                        File fTempFileRemovableStorage = new File(fGetExternalFilesDir.getAbsolutePath() + "/tempFile.txt");

                                        Boolean foldersCreated = false;

                                        if (!fGetExternalFilesDir.exists())
                                        {
                                            if (fGetExternalFilesDir.mkdirs()) {
                                                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories for this path: " + fGetExternalFilesDir.getAbsolutePath());
                                            }
                                            foldersCreated = fGetExternalFilesDir.exists();
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Attempting to create directories returned success result: " + foldersCreated);
                                        }
                                        else
                                        {
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Directories for this path: " + fGetExternalFilesDir.getAbsolutePath() + " already exists, no need to create it.");
                                        }

                                        // Delete old temp file if it exists
                                        if (fTempFileRemovableStorage.delete())
                                        {
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "the file fTempFileRemovableStorage was deleted");
                                        }

                                        boolean created = fTempFileRemovableStorage.createNewFile();

                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Created file: " + created + ", in path: " + fTempFileRemovableStorage.getAbsolutePath());

                                        // Delete temp file if it exists
                                        if (fTempFileRemovableStorage.delete()) {
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Deleted file");
                                        }

                                        if (created) {
                                            possibleSDCardAfterTestingItAndFinalizingIt = pathToCheck;
                                            LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.INFO.getValue(), "Checked getExternalFilesDir[1], Adding path to list of directories we can write to: " + possibleSDCardAfterTestingItAndFinalizingIt);

                                            listDirectories.add(possibleSDCardAfterTestingItAndFinalizingIt);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), " Error: " + e);
                                    }
                                }
                                else
                                {
                                    LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "getExternalFilesDir[1] dir is NOT writeable: " + fGetExternalFilesDir.getAbsolutePath() + ", or was a directory! Not using as a path to store data");
                                }
                            }
                            catch (Exception e)
                            {
                                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Exception creating file Error: " + e);
                            }
                        }
                    }
                }
            }
            else
            {
                LogLineToPhysicalOrAndroidLogs_Helper(includeDebug, DebugTypes.DBG.getValue(), "Relative Path was empty or null, not attempting to look for more directories.");
            }
        }

        return listDirectories;
    }

}
