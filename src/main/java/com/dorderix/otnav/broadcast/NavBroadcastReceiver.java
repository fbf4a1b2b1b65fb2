/*
 * Receives the navigation action broadcasts and hands each one to WorkManager as one-time work for
 * NavBroadcastWorker, passing the action string and the route name extra as input data. The
 * receiver only enqueues and logs; the worker maps the action through Action.fromString and runs
 * it. Action ties each action string to a numeric code and back.
 */
package com.dorderix.otnav.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dorderix.otnav.DebugTypes;
import com.dorderix.otnav.Odyssey;

public class NavBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so all instances share it: after any instance registers, registerWith on any
     * instance does nothing.
     */
    public static boolean isRegistered = false;

    public static final String NAV_CANCEL_ACTIVE_TRIP = "com.dorderix.otnav.NAV_CANCEL_ACTIVE_TRIP";
    public static final String NAV_MANUAL_ARRIVE_ACTIVE_TRIP = "com.dorderix.otnav.NAV_MANUAL_ARRIVE_ACTIVE_TRIP";

    public void registerWith(Context context, IntentFilter filter) {
        if (context != null && filter != null && !isRegistered) {
            // Android 13 and later take the not-exported flag directly on Context; older releases
            // go through ContextCompat with the same flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 and above
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else { // Android 12 and below: guarded by the app's own signature permission
                ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            isRegistered = true;
        }
    }

    @Override public void onReceive(Context context, Intent intent) {

        if (context != null && intent != null) {
            String actionId = intent.getAction();
            // The extra key is the constant the worker reads back from its input data.
            String routeName = intent.getStringExtra(NavBroadcastWorker.NAV_EXTRA_ROUTE_NAME);

            // Create a Data object to pass data to the Worker
            Data inputData = new Data.Builder().
                    putString(NavBroadcastWorker.NAV_EXTRA_ACTION_ID, actionId).
                    putString(NavBroadcastWorker.NAV_EXTRA_ROUTE_NAME, routeName).build();

            // Create a OneTimeWorkRequest to start the Worker
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NavBroadcastWorker.class).
                    setInputData(inputData).build();

            // Enqueue the WorkRequest
            WorkManager.getInstance(context).enqueue(workRequest);

            // Odyssey logging is used only once both static flags are true; otherwise the message
            // goes to the Android log under the tag "Odyssey".
            if (Odyssey.isLibraryLoaded && Odyssey.isOdysseyActivityStarted) {
                Odyssey.CreateLog(DebugTypes.INFO.getValue(), "We have received a broadcast.");
            }else {
                Log.i("Odyssey", "We have received a broadcast.");
            }
        } else {
            if (Odyssey.isLibraryLoaded && Odyssey.isOdysseyActivityStarted) {
                Odyssey.CreateLog(DebugTypes.WARN.getValue(), "We have received a broadcast action but context/intent is null");
            }else {
                Log.w("Odyssey", "We have received a broadcast action but context/intent is null");
            }
        }
    }

    public enum Action {
        /**
         * These codes are matched only by fromInt; fromString and toString work with the action
         * strings.
         */
        CANCEL_ACTIVE_TRIP(1_000_101),
        MANUAL_ARRIVE_ACTIVE_TRIP(1_000_102),
        NO_ACTION(0);

        private final int code;

        Action(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Returns null when no constant has the code, whereas fromString falls back to NO_ACTION.
         */
        public static Action fromInt(int code) {
            for (Action a : Action.values()) {
                if (a.getCode() == code) {
                    return a;
                }
            }
            return null;
        }

        /**
         * Compares without regard to case, so "COM.DORDERIX.OTNAV.NAV_CANCEL_ACTIVE_TRIP" gives
         * CANCEL_ACTIVE_TRIP; a null, empty or unknown string gives NO_ACTION.
         */
        public static Action fromString(String actionIdString) {

            Action action = Action.NO_ACTION;

            if (actionIdString != null && !actionIdString.isEmpty()) {
                if (actionIdString.equalsIgnoreCase(NavBroadcastReceiver.NAV_CANCEL_ACTIVE_TRIP)) {
                    action = Action.CANCEL_ACTIVE_TRIP;
                } else if (actionIdString.equalsIgnoreCase(NavBroadcastReceiver.NAV_MANUAL_ARRIVE_ACTIVE_TRIP)) {
                    action = Action.MANUAL_ARRIVE_ACTIVE_TRIP;
                }
            }
            return action;
        }

        @NonNull
        @Override
        public String toString() {
            // NO_ACTION gives an empty string, so log lines that print it show nothing for the
            // action.
            if (code == CANCEL_ACTIVE_TRIP.getCode()) {
                return NAV_CANCEL_ACTIVE_TRIP;
            } else if (code == MANUAL_ARRIVE_ACTIVE_TRIP.getCode()) {
                return NAV_MANUAL_ARRIVE_ACTIVE_TRIP;
            }  else return "";
        }
    }
}
