/*
 * Static helpers that turn URI and settings text into numbers or coordinates, convert byte counts,
 * and log. The float, int and geo-point parsers catch format errors, log them through CreateLog
 * and return a caller-given default or null. CreateLog takes the caller's method name from the
 * stack and passes it, with a DebugTypes level, to native code. writeOnFileLog instead appends
 * timestamped lines to a file, or to logcat when no folder is given.
 */
package com.dorderix.otnav;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {
    private static final String TAG = "Adeona";

    /**
     * Implemented in native code; calls fail with UnsatisfiedLinkError until its library is
     * loaded.
     */
    private static native void nativeCreateLog(String sFileName, String sMethodName, int nLogLevel, String sLog);

    private static void CreateLog(int iDType, String sMessage) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String callerMethod = "(No Method Found)";
        try {
            // Frame 3 is the method that called CreateLog
            callerMethod = trace[3].getMethodName();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // The reported file name is always Odyssey's class name plus ".java", whichever class
        // logged.
        nativeCreateLog(Odyssey.class.getName() + ".java", callerMethod, iDType, sMessage);
    }

    /**
     * Null, decimal and out-of-range text give false, e.g. "2147483648".
     */
    static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cuts at the first ?, &, +( or ; (each becomes #, so an existing # also cuts), e.g.
     * "geo:40.7,-74.0?q=x" becomes "geo:40.7,-74.0", keeping the scheme.
     */
    static String getGeoPointFromGoogleURI(String sURIString) {
        sURIString = sURIString.replace("?", "#").replace("&", "#").replace("+(", "#").replace(";", "#");
        int iLength = sURIString.length();
        int iFirstSymbol = sURIString.indexOf("#");
        if (iFirstSymbol != -1) {
            iLength = iFirstSymbol;
        }
        return sURIString.substring(0, iLength);
    }

    /**
     * Accepts comma- or plus-separated pairs and ignores extra fields: "40.7+-74.0,5" gives {40.7,
     * -74.0}, while a single field or non-numeric text gives null.
     */
    static double[] convertGeoPointInfoToArray(String sGeoPointInfo) {
        try {
            String[] a_sGeoPointInfoFields = sGeoPointInfo.replace("+", ",").split(",");
            if (a_sGeoPointInfoFields.length >= 2) {
                double[] a_dGeoPointInfo = new double[2];
                a_dGeoPointInfo[0] = Double.parseDouble(a_sGeoPointInfoFields[0]);
                a_dGeoPointInfo[1] = Double.parseDouble(a_sGeoPointInfoFields[1]);
                return a_dGeoPointInfo;
            }
            CreateLog(DebugTypes.WARN.getValue(), "Not enough arguments for lat and long to be specified.");
            return null;
        } catch (NumberFormatException e) {
            CreateLog(DebugTypes.DBG.getValue(), "GeoPointInfo does not contain a numeric latitude and longitude.");
            return null;
        }
    }

    /**
     * A NumberFormatException is logged at error level and the default is returned, e.g. ("abc",
     * 1.5f) gives 1.5f.
     */
    static float StringToFloat(String sStringWithFloat, float fDefaultNumber) {
        try {
            float fRetNumber = Float.parseFloat(sStringWithFloat);
            return fRetNumber;
        } catch (NumberFormatException e) {
            CreateLog(DebugTypes.ERR.getValue(), "Caught an exception when in StringToFloat trying to convert value: " + sStringWithFloat + " with message:" + e.getMessage());
            return fDefaultNumber;
        }
    }

    /**
     * Nothing is trimmed here, so "12 " falls back to the default.
     */
    static int StringToInt(String sStringWithInt, int iDefaultNumber) {
        try {
            int iRetNumber = Integer.parseInt(sStringWithInt);
            return iRetNumber;
        } catch (NumberFormatException e) {
            CreateLog(DebugTypes.ERR.getValue(), "Caught an exception when in StringToInt trying to convert value: " + sStringWithInt + " with message:" + e.getMessage());
            return iDefaultNumber;
        }
    }

    /**
     * True only for "true" in any letter case; every other input, null included, gives false.
     */
    static boolean StringToBoolean(String sStringWithBoolean, boolean bDefaultState) {
        try {
            boolean retBool = Boolean.parseBoolean(sStringWithBoolean);
            return retBool;
        } catch (NumberFormatException e) {
            CreateLog(DebugTypes.ERR.getValue(), "Caught an exception when in StringToBoolean trying to convert value: " + sStringWithBoolean + " with message:" + e.getMessage());
            return bDefaultState;
        }
    }

    public static void writeOnFileLog(String sFolderPath, String sFileName, String sMessage) {
        try {
            // An empty name or message writes nothing; exceptions, including from a null name or
            // message, are printed, never thrown.
            if (sFolderPath != null && !sFolderPath.isEmpty() && !sFileName.isEmpty() && !sMessage.isEmpty()) {
                File folder = new File(sFolderPath);
                if (!folder.exists()) {
                    // If the folder can't be created, createNewFile below throws and the catch
                    // drops the entry.
                    folder.mkdirs();
                }
                File logFile = new File(folder, sFileName);
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                if (logFile.exists()) {
                    // Each line is a dot-separated year-to-second timestamp, a space, then the
                    // message.
                    String sLine = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.getDefault()).format(new Date()) + " " + sMessage;
                    // Append mode keeps earlier lines, and the writer is closed even if writing
                    // fails.
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                        writer.append(sLine);
                        writer.newLine();
                    }
                }
            } else if ((sFolderPath == null || sFolderPath.isEmpty()) && !sFileName.isEmpty() && !sMessage.isEmpty()) {
                // No folder given: send the entry to logcat instead
                Log.d(TAG, sFileName + " - " + sMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static double bytesToGb(double bytes) {
        // Binary units: 1073741824 bytes gives 1.0.
        return ((bytes / 1024.0d) / 1024.0d) / 1024.0d;
    }

    public static double bytesToMb(double bytes) {
        return (bytes / 1024.0d) / 1024.0d;
    }
}
