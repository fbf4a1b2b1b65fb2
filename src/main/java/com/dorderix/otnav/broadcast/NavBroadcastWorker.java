/*
 * Runs the work that NavBroadcastReceiver enqueues. It busy-waits until the native library is
 * loaded and the activity has started, then maps the action string to an Action. For the two known
 * actions with a non-empty route name, it calls the matching Odyssey method and retries once a
 * second until that call returns true or the work is stopped.
 */
package com.dorderix.otnav.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorderix.otnav.DebugTypes;
import com.dorderix.otnav.Odyssey;

public class NavBroadcastWorker extends Worker {

    public static final String NAV_EXTRA_ROUTE_NAME = "NAV_EXTRA_ROUTE_NAME";
    public static final String NAV_EXTRA_ACTION_ID = "NAV_EXTRA_ACTION_ID";

    public NavBroadcastWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull @Override public ListenableWorker.Result doWork() {
        // Wait until the native library is loaded and the activity has started
        while(!Odyssey.isLibraryLoaded || !Odyssey.isOdysseyActivityStarted){};
        Odyssey.CreateLog(DebugTypes.INFO.getValue(),"libAdeona.so is loaded continue with broadcasting process...");
        String routeName = getInputData().getString(NAV_EXTRA_ROUTE_NAME);
        String actionIdString = getInputData().getString(NAV_EXTRA_ACTION_ID);
        // A null or unknown action string becomes NO_ACTION, which leads to the warning branch
        // below.
        NavBroadcastReceiver.Action actionId = NavBroadcastReceiver.Action.fromString(actionIdString);
        Odyssey.CreateLog(DebugTypes.INFO.getValue(),"We have received a broadcast action: " + actionId + " with route name: " + routeName);
        if (actionId != NavBroadcastReceiver.Action.NO_ACTION) {
            if (routeName != null && !routeName.isEmpty()) {
                Odyssey.CreateLog(DebugTypes.INFO.getValue(),"Executing action of type:"  + actionId);
                boolean sent = false;
                // Runs at least once. isStopped is checked only after a failed attempt and its
                // one-second sleep.
                do {
                    switch (actionId) {
                        case CANCEL_ACTIVE_TRIP -> sent = Odyssey.CancelRouteByThirdPartyApp(routeName, false);
                        case MANUAL_ARRIVE_ACTIVE_TRIP -> sent = Odyssey.ManualArriveRouteByThirdPartyApp(routeName);
                    }
                    if (!sent) {
                        try {
                            Odyssey.CreateLog(DebugTypes.INFO.getValue(),"Action of type: " + actionId + " was not sent. Need to sleep for a second before retrying...");
                            // An interrupt here is caught and logged, and the loop goes on to the
                            // isStopped check.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            Odyssey.CreateLog(DebugTypes.WARN.getValue(),"There was an error when trying to handle sleeping after a failed broadcast attempt: " + e);
                        }
                    }
                } while (!sent && !isStopped());
                Odyssey.CreateLog(DebugTypes.INFO.getValue(),"Action of type: " + actionId + " finished.");
            } else {
                Odyssey.CreateLog(DebugTypes.WARN.getValue(),"We have received an action but route name was not provided. We do nothing.");
            }
        } else {
            Odyssey.CreateLog(DebugTypes.WARN.getValue(),"We have received an unidentified action. We do nothing.");
        }

        // Every branch reports success: unknown action, missing route name, or stopped before
        // sent. WorkManager therefore never retries this request.
        return ListenableWorker.Result.success();
    }
}
