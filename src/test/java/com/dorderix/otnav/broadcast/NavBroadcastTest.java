/*
 * Covers both directions of the trip broadcasts. Commands sent by another app pass through
 * NavBroadcastReceiver and NavBroadcastWorker to the engine, whose received text stubs.Engine
 * records. Route status calls on Odyssey go out as broadcasts whose extras are read back by sent.
 * NavBroadcastReceiver.isRegistered is static and shared by every test in the process, so each
 * test that registers clears it first. One test forces SDK_INT down to check the permission used
 * on older Android, and restores it in a finally block.
 */
package com.dorderix.otnav.broadcast;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.dorderix.otnav.Odyssey;
import com.dorderix.otnav.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import stubs.Engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavBroadcastTest {

    /** Job 5: trip commands from another app reach the engine through NavBroadcastWorker; no route name, nothing. */
    @Test
    public void tripCommandsByBroadcastReachTheEngine() throws Exception {
        NavBroadcastReceiver.isRegistered = false; // a new process: an earlier test's app left the static flag set
        StartApp.startOdyssey(null);
        Application app = RuntimeEnvironment.getApplication();
        // Clears what the engine received during startup, so lines gathers only the results of the
        // three commands below.
        Engine.takeReceived();
        app.sendBroadcast(new Intent(NavBroadcastReceiver.NAV_CANCEL_ACTIVE_TRIP)
                .putExtra(NavBroadcastWorker.NAV_EXTRA_ROUTE_NAME, "Trip 7"));
        app.sendBroadcast(new Intent(NavBroadcastReceiver.NAV_MANUAL_ARRIVE_ACTIVE_TRIP)
                .putExtra(NavBroadcastWorker.NAV_EXTRA_ROUTE_NAME, "Trip 8"));
        // Carries no route name, so the worker is expected to report that and send the engine
        // nothing.
        app.sendBroadcast(new Intent(NavBroadcastReceiver.NAV_CANCEL_ACTIVE_TRIP));
        String lines = "";
        // Split with -1 gives one piece more than the number of matches, so the loop runs until
        // three commands have ended in "finished." or "not provided", for at most 200 × 50 ms = 10
        // s.
        for (int i = 0; i < 200 && lines.split("finished\\.|not provided", -1).length < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            lines += Engine.takeReceived();
        }
        assertTrue(lines, lines.contains("Adeona CancelRouteByThirdPartyApp routeId=\"Trip 7\" manualArrivePrompt=false\n"));
        assertTrue(lines, lines.contains("Adeona ManualArriveRouteByThirdPartyApp routeId=\"Trip 8\"\n"));
        assertTrue(lines, lines.contains("route name was not provided"));
        // Two pieces means the cancel command appears exactly once: the nameless cancel added
        // none.
        assertEquals(lines, 2, lines.split("Adeona CancelRouteByThirdPartyApp").length);
    }

    /** Job 5 on Android 12 and below: the trip commands receiver takes only broadcasts of senders with the app's signature. */
    @Test
    public void tripCommandsReceiverIsNotExportedOnAndroid12() {
        Application app = RuntimeEnvironment.getApplication();
        String permission = app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
        shadowOf(app).grantPermissions(permission); // Android grants the app its own signature permission
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, which sends registerWith down its older-Android path; the finally block
        // restores the real value so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            // Cleared so that a registration made earlier in this process does not affect this
            // one.
            NavBroadcastReceiver.isRegistered = false;
            NavBroadcastReceiver receiver = new NavBroadcastReceiver();
            receiver.registerWith(app, new IntentFilter(NavBroadcastReceiver.NAV_CANCEL_ACTIVE_TRIP));
            // The receiver is matched by identity, so receivers registered by other code are
            // ignored.
            ShadowApplication.Wrapper registered = shadowOf(app).getRegisteredReceivers().stream()
                    .filter(wrapper -> wrapper.broadcastReceiver == receiver).findFirst().orElseThrow();
            assertEquals(permission, registered.broadcastPermission);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Job 6: route status calls of the engine go out as broadcasts, with the key=value waypoints as extras. */
    @Test
    public void routeStatusGoesOutAsBroadcasts() throws Exception {
        Odyssey odyssey = StartApp.startOdyssey(null).get();
        odyssey.sendBroadcastRouteProperties(4466459, -11110672, "10:00", "Trip 7", "1 Main St", 1200, 600, true,
                new String[]{"Stop1=Depot", "broken", null, "", "Note=a=b"});
        odyssey.sendBroadcastArrivedAtDestination(1, 2, "11:00", "Trip 7", "Manual", new String[]{"Stop1=Depot"});
        odyssey.sendBroadcastRouteCanceled(3, 4, "12:00", "Trip 8", "User");
        Bundle props = sent("BroadcastStopStatus"), arrived = sent("BroadcastArrivedAtDestination"),
                canceled = sent("BroadcastTripCancelled");
        assertEquals(4466459, props.getInt("Latitude"));
        assertEquals(-11110672, props.getInt("Longitude"));
        assertEquals("10:00", props.getString("Timestamp"));
        assertEquals("1 Main St", props.getString("DestAddress"));
        assertEquals(1200, props.getInt("TotalDistanceMeters"));
        assertEquals(600, props.getInt("TotalTimeSeconds"));
        assertTrue(props.getBoolean("StopStatus"));
        // The count is the length of the array (5), including the entries that produce no extra.
        assertEquals(5, props.getInt("WaypointsCount"));
        assertEquals("Depot", props.getString("Stop1"));
        // Only the first '=' separates key from value, so "Note=a=b" gives the value "a=b".
        assertEquals("a=b", props.getString("Note"));
        // Stop1 and Note are the only waypoint extras, so the other nine keys are route fields.
        assertEquals(11, props.size()); // no extra for the entries without key=value
        assertEquals("Manual", arrived.getString("ArrivalType"));
        assertEquals("Depot", arrived.getString("Stop1"));
        assertEquals(1, arrived.getInt("WaypointsCount"));
        assertEquals("Trip 8", canceled.getString("RouteName"));
        assertEquals("User", canceled.getString("CancellationType"));
        assertEquals(4, canceled.getInt("Longitude"));
    }

    /**
     * Returns the extras of the first recorded broadcast whose action is the app package plus the
     * given name. It polls up to 100 × 50 ms = 5 s because the broadcast may not be recorded yet
     * when the send call returns, and fails with an AssertionError if none appears.
     */
    private static Bundle sent(String action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (("com.dorderix.otnav." + action).equals(intent.getAction())) {
                    return intent.getExtras();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no broadcast " + action);
    }
}
