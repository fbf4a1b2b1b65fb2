/*
 * Drives Odyssey the way the system and the native engine do: it sends broadcasts, sets shadowed
 * Build, telephony, memory and connectivity values, and calls engine-facing methods by reflection.
 * Each result is the method's return value, or the "Adeona …" lines the engine recorded, read
 * through EngineCalls.received(). That read also clears the lines, so each helper reads once
 * before acting and once after. Global state (config store, default zone and locale) is reset in
 * finally blocks, so a failed assertion does not leak into later tests.
 */
package com.dorderix.otnav;

import android.app.ActivityManager;
import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;

import static android.net.NetworkCapabilities.*;
import static android.os.BatteryManager.*;
import static com.dorderix.otnav.EngineCalls.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 (battery), 15 (device and network information), 19 (SD card mount/eject). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /** Sends the broadcast as the system does; the lines that the engine got for the calls matching that pattern. */
    private static String broadcast(Odyssey odyssey, Intent intent, String calls) throws Exception {
        // Discards lines left by earlier calls, so the result holds only what this broadcast
        // produced.
        EngineCalls.received();
        odyssey.sendBroadcast(intent);
        // Receivers run on the main looper. Idling it delivers the broadcast before the lines are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // In multiline mode, any line that is not "Adeona " followed by one of the named calls as
        // a whole word is removed. For example, "SetBatteryStatus" keeps only the battery lines.
        return EngineCalls.received().replaceAll("(?m)^(?!Adeona (" + calls + ")\\b).*\n", "");
    }

    private static String battery(Odyssey odyssey, int level, int scale, int plugged, int status) throws Exception {
        return broadcast(odyssey, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level).putExtra(EXTRA_SCALE, scale)
                .putExtra(EXTRA_PLUGGED, plugged).putExtra(EXTRA_STATUS, status), "SetBatteryStatus");
    }

    @Test
    public void batteryChangeWhileResumedReachesEngine() throws Exception {
        ActivityController<Odyssey> controller = StartApp.startOdyssey(null);
        Odyssey odyssey = controller.get();
        // 45 of 100 gives level 45. AC power gives unplugged=false, and the charging status gives
        // charging=true.
        assertEquals("Adeona SetBatteryStatus level=45 unplugged=false charging=true\n",
                battery(odyssey, 45, 100, BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING));
        // other scale: truncated; no scale: 0; on battery; paused: not listening
        assertEquals("Adeona SetBatteryStatus level=66 unplugged=true charging=false\n", battery(odyssey, 2, 3, 0, BATTERY_STATUS_DISCHARGING));
        // In the assert above, 2 of 3 is 66.67, cut to 66. Here scale 0 gives level 0, plugged
        // value 2 still counts as plugged, and a full battery is not charging.
        assertEquals("Adeona SetBatteryStatus level=0 unplugged=false charging=false\n", battery(odyssey, 50, 0, 2, BATTERY_STATUS_FULL));
        // Pausing unregisters the battery receiver, so the same broadcast produces no line.
        controller.pause();
        assertEquals("", battery(odyssey, 45, 100, 0, BATTERY_STATUS_DISCHARGING));
    }

    @Test
    public void deviceValuesComeFromTheDevice() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-T380");
        ShadowBuild.setId("PPR1.180610.011");
        ShadowBuild.setSerial("R52N00ABC");
        ShadowBuild.setVersionRelease("15");
        // This property holds only zeros, and the serial call does not return it; the
        // ril.serialnumber value is expected instead.
        ShadowSystemProperties.override("sys.serialnumber", "000000");
        ShadowSystemProperties.override("ril.serialnumber", "R58M12345");
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        TelephonyManager telephony = (TelephonyManager) odyssey.getSystemService(Context.TELEPHONY_SERVICE);
        // The expected number drops the plus sign, the spaces and the leading 1, leaving ten
        // digits.
        shadowOf(telephony).setLine1Number("+1 555 123 4567");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB free, so the used figure is 4096 − 1024 = 3072 MB.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) odyssey.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals("R58M12345", call(odyssey, "getSerialNumberOfDevice"));
        assertEquals("5551234567", call(odyssey, "getPhoneNumberOfDevice"));
        // The upper-cased manufacturer comes before the model. The next call returns both as set.
        assertEquals("SAMSUNG SM-T380", call(odyssey, "GetDeviceModel"));
        assertEquals("samsung SM-T380", call(odyssey, "getDeviceModelManufacturer"));
        assertEquals("15", call(odyssey, "GetDeviceOSString"));
        assertEquals("Model: SM-T380   ID: PPR1.180610.011   Serial: R52N00ABC", call(odyssey, "GetDeviceID"));
        assertEquals("Mem used: 3072.000 MB (3221225472 bytes)\tMem avail: 1024.000 MB (1073741824 bytes)"
                + "\tMax Heap: 4096.000 MB (4294967296 bytes)", call(odyssey, "GetMemInfo"));
        assertEquals("35", call(odyssey, "getAndroidDeviceSysVersion"));
        assertEquals(odyssey.getResources().getConfiguration().orientation, call(odyssey, "getAndroidDeviceOrientation"));
        // no serial property: Build's serial; a model that names its maker; no number
        ShadowSystemProperties.override("ril.serialnumber", "error");
        ShadowSystemProperties.override("ro.serialno", "000");
        assertEquals("R52N00ABC", call(odyssey, "getSerialNumberOfDevice"));
        // The model already starts with the maker's name, so the name is not added a second time.
        ShadowBuild.setModel("Samsung SM-T380");
        assertEquals("SAMSUNG SM-T380", call(odyssey, "GetDeviceModel"));
        // A line number of "unknown" gives an empty string.
        shadowOf(telephony).setLine1Number("unknown");
        assertEquals("", call(odyssey, "getPhoneNumberOfDevice"));
    }

    @Test
    public void networkTypeRules() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        // SSIDs starting with "TRUCK" now count as a data link rather than as Wi-Fi.
        EngineCalls.setConfig("Settings", "AMGC", "AMGC_SSID_Prefix", "TRUCK");
        try { // none 0, Wi-Fi 1, data 2, Ethernet 3; on AMGC Wi-Fi (SSID prefix) data
            assertEquals(1, type(odyssey, TRANSPORT_WIFI, "HomeWifi"));
            assertEquals(2, type(odyssey, TRANSPORT_WIFI, "TRUCK_77"));
            // The active transport is Ethernet, but the reported Wi-Fi SSID has the prefix, so the
            // result is still 2: the SSID rule wins.
            assertEquals(2, type(odyssey, TRANSPORT_ETHERNET, "TRUCK_77"));
            // With the Wi-Fi lost and an Ethernet transport, the result is 3.
            assertEquals(3, type(odyssey, TRANSPORT_ETHERNET, null));
            assertEquals(2, type(odyssey, TRANSPORT_CELLULAR, null));
            // With no active network info, the type is 0 whatever the transport.
            shadowOf((ConnectivityManager) odyssey.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertEquals(0, call(odyssey, "GetActiveNetworkInfoType"));
        } finally {
            // Resets the prefix to "OT_BB" even when an assertion fails, so other tests do not see
            // "TRUCK".
            EngineCalls.setConfig("Settings", "AMGC", "AMGC_SSID_Prefix", "OT_BB");
        }
    }

    /** The active network has that transport; the network callback reports that Wi-Fi (null: lost). The engine's answer. */
    private static Object type(Odyssey odyssey, int transport, String ssid) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) odyssey.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // The active network is given capabilities with only this one transport.
        shadowOf(manager).setNetworkCapabilities(network, shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(transport));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid == null ? "" : ssid);
        // COMPLETED marks the Wi-Fi association as finished; the SSID is set on the line above.
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        // Every callback Odyssey registered gets either onLost, or new capabilities carrying the
        // WifiInfo as transport info.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (ssid == null) callback.onLost(network);
            else callback.onCapabilitiesChanged(network, shadowOf(ShadowNetworkCapabilities.newInstance()).setTransportInfo(wifi));
        }
        return call(odyssey, "GetActiveNetworkInfoType");
    }

    @Test
    public void utcTimeFormatsAndCalAmp() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        // The default zone and locale are JVM-wide, so they are saved here and restored in
        // finally.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
            String utc = "2024-01-15T12:30:00Z";
            // 12:30 UTC is 05:30 in a zone seven hours behind UTC. Formats 0, 1 and 2 give the
            // long form, ISO without zone, and the long form with the zone name.
            assertEquals("January 15, 2024 05:30:00", call(odyssey, "ConvertUTCToLocalTimeJava", utc, 0));
            assertEquals("2024-01-15T05:30:00", call(odyssey, "ConvertUTCToLocalTimeJava", utc, 1));
            assertEquals("January 15, 2024 05:30:00 MST", call(odyssey, "ConvertUTCToLocalTimeJava", utc, 2));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-07:00"));
            // A fixed-offset zone gives the zone name as "GMT", with no offset.
            assertEquals("January 15, 2024 05:30:00 GMT", call(odyssey, "ConvertUTCToLocalTimeJava", utc, 2));
            Locale.setDefault(Locale.FRANCE);
            // The month name follows the default locale and is capitalised: "Janvier".
            assertEquals("Janvier 15, 2024 05:30:00", call(odyssey, "ConvertUTCToLocalTimeJava", utc, 0));
            // A date that is not ISO UTC gives an empty string.
            assertEquals("", call(odyssey, "ConvertUTCToLocalTimeJava", "15/01/2024", 0));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
        EngineCalls.received(); // Android 10 and later: not supported, no gateway
        // The call returns "" and logs that the feature is not supported, instead of connecting.
        assertEquals("", call(odyssey, "ConnectToCalAmpNetwork", "OT_BB_1", 1, 100));
        assertTrue(EngineCalls.received().contains("Feature is not supported"));
    }

    @Test
    public void sdCardMountAndEjectReachEngine() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        // the card's app folder, which Android lists second in getExternalFilesDirs (Robolectric lists one only)
        File card = ShadowEnvironment.addExternalDir("sdcard1");
        // The folder must exist, so that it is a real directory for the path that gets reported.
        File folder = new File(card, "Android/data/com.dorderix.otnav/files");
        assertTrue(folder.mkdirs());
        // Odyssey's base context is swapped by reflection for a wrapper whose getExternalFilesDirs
        // returns the card's folder second.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        Context context = (Context) base.get(odyssey);
        base.set(odyssey, new ContextWrapper(context) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[] {context.getExternalFilesDir(type), folder};
            }
        });
        // Both engine calls follow each broadcast. The path list ends with "]", followed by the
        // env-variable call.
        String calls = "UpdateExternalPaths|UpdateExternalPathEnvVariable", end = "]\nAdeona UpdateExternalPathEnvVariable\n";
        Uri data = Uri.fromFile(card);
        // On mount, the list holds the card folder with "/NaviMaps/Routenet10/" appended.
        assertEquals("Adeona UpdateExternalPaths paths=[\"" + folder + "/NaviMaps/Routenet10/\"" + end,
                broadcast(odyssey, new Intent(Intent.ACTION_MEDIA_MOUNTED, data), calls));
        // Eject and removal both send an empty path list.
        assertEquals("Adeona UpdateExternalPaths paths=[" + end, broadcast(odyssey, new Intent(Intent.ACTION_MEDIA_EJECT, data), calls));
        assertEquals("Adeona UpdateExternalPaths paths=[" + end, broadcast(odyssey, new Intent(Intent.ACTION_MEDIA_REMOVED, data), calls));
        // A bad removal reaches neither engine call.
        assertEquals("", broadcast(odyssey, new Intent(Intent.ACTION_MEDIA_BAD_REMOVAL, data), calls));
    }
}
