/*
 * Builds the intents for three broadcast actions (stop status, arrival, cancellation), fills in
 * their fixed extras and, for the first two, one string extra per waypoint. Each intent then goes
 * to sendBroadcastContent with a wait time. Route properties pass no wait and are sent at once on
 * the caller's thread, with no log line. Arrival and cancellation pass a one-second wait, so they
 * run on a shared pool of two threads, sleep, then send and log. All sends use the Context given
 * to the constructor.
 */
package com.dorderix.otnav.broadcast;

import android.content.Context;
import android.content.Intent;

import com.dorderix.otnav.DebugTypes;
import com.dorderix.otnav.Odyssey;
import com.dorderix.otnav.utils.NameThreadPoolFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Responsible for sending broadcasts to third party applications when the routing status changes.
 *
 * Waypoints are passed as "key=value" strings; entries that are null, empty or have no separator are
 * skipped, and the rest are sent as key and value extras to the application that is listening to the broadcast.
 */
public class NavBroadcastSender {
    private static final String NAV_BROADCAST_TRIP_CANCELED = "com.dorderix.otnav.BroadcastTripCancelled";
    private static final String NAV_BROADCAST_STOP_STATUS = "com.dorderix.otnav.BroadcastStopStatus";
    private static final String NAV_BROADCAST_ARRIVED_AT_DESTINATION = "com.dorderix.otnav.BroadcastArrivedAtDestination";

    // Broadcast sender parameter keys
    private static final String BROADCAST_KEY_LATITUDE = "Latitude";
    private static final String BROADCAST_KEY_LONGITUDE = "Longitude";
    private static final String BROADCAST_KEY_TIMESTAMP = "Timestamp";
    private static final String BROADCAST_KEY_ROUTE_NAME = "RouteName";
    private static final String BROADCAST_KEY_DEST_ADDRESS = "DestAddress";
    private static final String BROADCAST_KEY_TOTAL_TIME = "TotalTimeSeconds";
    private static final String BROADCAST_KEY_TOTAL_DISTANCE = "TotalDistanceMeters";
    private static final String BROADCAST_KEY_STOP_STATUS = "StopStatus";
    private static final String BROADCAST_KEY_CANCELLATION_TYPE = "CancellationType";
    private static final String BROADCAST_KEY_ARRIVAL_REASON_TYPE = "ArrivalType";
    private static final String BROADCAST_KEY_WAYPOINT_COUNT = "WaypointsCount";

    private static final String WAYPOINT_SEPARATOR = "=";
    /**
     * Milliseconds the arrival and cancellation broadcasts sleep on a pool thread before sending.
     */
    private static final long WAIT_TO_SEND_BROADCAST_TIME = 1000;
    /**
     * A wait of zero makes sendBroadcastContent send on the calling thread.
     */
    private static final long NO_WAIT_TIME = 0;

    private final Context context;
    private final ThreadPoolExecutor broadcastSenderExecutor;

    /******************************************PUBLIC**************************************************/

    public NavBroadcastSender(Context context) {
        this.context = context;
        // Two fixed threads: at most two delayed sends sleep at once. Any further task waits in
        // the queue, and its one-second sleep starts only when it reaches a thread.
        this.broadcastSenderExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(2, new NameThreadPoolFactory("NavBsPool-%d"));
    }

    public void sendRouteProperties(int latitude, int longitude, String timestamp, String routeName, String destinationAddress,
                                    int totalDistanceMeters, int totalTimeSeconds, boolean stopStatus, String[] waypoints) {
        // Create the new intent with the new action and put the desired parameters inside it
        Intent intent = new Intent(NAV_BROADCAST_STOP_STATUS);
        intent.putExtra(BROADCAST_KEY_LATITUDE, latitude);
        intent.putExtra(BROADCAST_KEY_LONGITUDE, longitude);
        intent.putExtra(BROADCAST_KEY_TIMESTAMP, timestamp);
        intent.putExtra(BROADCAST_KEY_ROUTE_NAME, routeName);
        intent.putExtra(BROADCAST_KEY_DEST_ADDRESS, destinationAddress);
        intent.putExtra(BROADCAST_KEY_TOTAL_DISTANCE, totalDistanceMeters);
        intent.putExtra(BROADCAST_KEY_TOTAL_TIME, totalTimeSeconds);
        intent.putExtra(BROADCAST_KEY_STOP_STATUS, stopStatus);
        // The count is the array length, including entries skipped below, so {"a=1", "", "b"}
        // reports 3 but adds only the extra "a".
        intent.putExtra(BROADCAST_KEY_WAYPOINT_COUNT, waypoints.length);
        for (String wp : waypoints) {
            if (wp != null && !wp.isEmpty()) {
                int sepIndex = wp.indexOf(WAYPOINT_SEPARATOR);
                if (sepIndex != -1) {
                    // Splits at the first '=', so "stop=A=B" gives key "stop" and value "A=B", and
                    // "=x" gives an empty key. Waypoints are added after the fixed extras, so a
                    // key such as "RouteName" overwrites that extra, and a repeated key keeps its
                    // last value.
                    String wpKey = wp.substring(0, sepIndex);
                    String wpValue = wp.substring(sepIndex + 1);
                    intent.putExtra(wpKey, wpValue);
                }
            }
        }
        // Sent at once with no log line, unlike the other two broadcasts.
        sendBroadcastContent("Route Properties", intent, NO_WAIT_TIME, false);
    }

    public void sendArrivedAtDestination(int latitude, int longitude, String timestamp, String routeName, String reason, String[] waypoints) {
        // Create the new intent with the new action and put the desired parameters inside it
        Intent intent = new Intent(NAV_BROADCAST_ARRIVED_AT_DESTINATION);
        intent.putExtra(BROADCAST_KEY_LATITUDE, latitude);
        intent.putExtra(BROADCAST_KEY_LONGITUDE, longitude);
        intent.putExtra(BROADCAST_KEY_TIMESTAMP, timestamp);
        intent.putExtra(BROADCAST_KEY_ROUTE_NAME, routeName);
        intent.putExtra(BROADCAST_KEY_ARRIVAL_REASON_TYPE, reason);
        Odyssey.CreateLog(DebugTypes.INFO.getValue(), "Sending arrived at destination broadcast with info: " +
                "Latitude = " + latitude + " Longitude = : " + longitude + " Time: " + timestamp +
                " RouteName: " + routeName + " ArrivalReason: " + reason + " Waypoint Count: " +
                (waypoints == null ? "0" : waypoints.length));
        // A null array reports a count of 0 and adds no waypoint extras.
        intent.putExtra(BROADCAST_KEY_WAYPOINT_COUNT, waypoints != null ? waypoints.length : 0);
        if (waypoints != null) {
            for (String wp : waypoints) {
                if (wp != null && !wp.isEmpty()) {
                    int sepIndex = wp.indexOf(WAYPOINT_SEPARATOR);
                    if (sepIndex != -1) {
                        String wpKey = wp.substring(0, sepIndex);
                        String wpValue = wp.substring(sepIndex + 1);
                        Odyssey.CreateLog(DebugTypes.DBG.getValue(), "Waypoint item: " + wpKey + ", " + wpValue);
                        intent.putExtra(wpKey, wpValue);
                    }
                }
            }
        }
        sendBroadcastContent("Route Arrived", intent, WAIT_TO_SEND_BROADCAST_TIME, true);
    }

    public void sendRouteCanceled(int latitude, int longitude, String timestamp, String routeName, String cancellationType) {
        // Create the new intent with the new action and put the desired parameters inside it
        Intent intent = new Intent(NAV_BROADCAST_TRIP_CANCELED);
        intent.putExtra(BROADCAST_KEY_LATITUDE, latitude);
        intent.putExtra(BROADCAST_KEY_LONGITUDE, longitude);
        intent.putExtra(BROADCAST_KEY_TIMESTAMP, timestamp);
        intent.putExtra(BROADCAST_KEY_ROUTE_NAME, routeName);
        intent.putExtra(BROADCAST_KEY_CANCELLATION_TYPE, cancellationType);
        Odyssey.CreateLog(DebugTypes.INFO.getValue(),"Sending trip canceled broadcast with info: " +
                "Latitude = " + latitude + " Longitude = : " + longitude + " Timestamp: " + timestamp +
                " RouteName: " + routeName + " CancellationType: " + cancellationType);
        sendBroadcastContent("Route Canceled", intent, WAIT_TO_SEND_BROADCAST_TIME, true);
    }

    /*******************************************PRIVATE************************************************/

    /*
    Sends the intent, right away or on the thread pool after the given wait time.
     */
    private void sendBroadcastContent(final String intentId, final Intent intent, final long waitTime, final boolean printLog) {
        if (context != null && intent != null) {
            // Zero or a negative wait sends on the caller's thread; a positive wait moves the send
            // to the pool.
            if (waitTime <= 0) {
                context.sendBroadcast(intent);
                if (printLog) {
                    Odyssey.CreateLog(DebugTypes.INFO.getValue(), "Broadcast " + intentId + " sent.");
                }
            } else {
                // The task keeps references to the intent and the context. Any exception,
                // including an interrupt during the sleep, is logged with its call stack, and the
                // broadcast is then not sent.
                Runnable broadcastSend = () -> {
                    try {
                        Thread.sleep(waitTime);
                        context.sendBroadcast(intent);
                        if (printLog) {
                            Odyssey.CreateLog(DebugTypes.INFO.getValue(), "Broadcast " + intentId + " sent.");
                        }
                    } catch (Exception e) {
                        Odyssey.CreateCallStackLog("Exception caught while trying to send broadcast:", e);
                    }
                };
                if (broadcastSenderExecutor != null) {
                    broadcastSenderExecutor.execute(broadcastSend);
                } else {
                    Odyssey.CreateLog(DebugTypes.ERR.getValue(),"Could not send broadcast because the pool of threads is null.");
                }
            }
        } else {
            // With a null context nothing is sent and only an error is logged.
            Odyssey.CreateLog(DebugTypes.ERR.getValue(),"Could not send broadcast because package info or context is null.");
        }
    }
}
