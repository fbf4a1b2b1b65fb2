/*
 * Sends the HOS driver-status broadcast with four remaining-time extras and checks the
 * OnNewHOSDataReceived line the engine records. Odyssey must be started first so that its receiver
 * is registered. Each call to clock() clears earlier engine lines, sends the broadcast, idles the
 * main looper and returns the first matching line.
 */
package com.dorderix.otnav;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HosClockTest {

    /** Job 7: Vistracks' HOS broadcast gives the engine the smallest duration as h:mm; empty extras are skipped; none, " : ". */
    @Test
    public void vistracksDurationsSetTheClock() throws Exception {
        // Starting the activity registers the HOS receiver; the controller itself is not needed
        // after that.
        StartApp.startOdyssey(null);
        // 60 h, 13 h, 2 h 5 m and 7 h 59 m: the smallest is 2 h 5 m, written as 2:05.
        assertEquals("Adeona OnNewHOSDataReceived hosData=\"2:05\"", clock("P2DT12H", "PT13H", "PT2H5M", "PT7H59M"));
        // The null and empty extras are skipped, which leaves 45 min, written as 0:45.
        assertEquals("Adeona OnNewHOSDataReceived hosData=\"0:45\"", clock(null, "", "PT45M", null));
        assertEquals("Adeona OnNewHOSDataReceived hosData=\" : \"", clock(null, null, null, null));
    }

    private static String clock(String cycle, String shift, String drive, String untilBreak) throws Exception {
        Intent update = new Intent("com.vistracks.intent.action.HOS_DRIVER_STATUS_UPDATE")
                .putExtra(Odyssey.VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_CYCLE.getName(), cycle)
                .putExtra(Odyssey.VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_SHIFT.getName(), shift)
                .putExtra(Odyssey.VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE.getName(), drive)
                .putExtra(Odyssey.VistracksActionNames.HOS_EXTRA_DS_AVAILABLE_DRIVE_UNTIL_BREAK.getName(), untilBreak);
        EngineCalls.received();
        // The application sends the broadcast, the way another app's broadcast reaches Odyssey.
        RuntimeEnvironment.getApplication().sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first OnNewHOSDataReceived line, or null if the broadcast produced none.
        for (String line : EngineCalls.received().split("\n")) {
            if (line.startsWith("Adeona OnNewHOSDataReceived")) {
                return line;
            }
        }
        return null;
    }
}
