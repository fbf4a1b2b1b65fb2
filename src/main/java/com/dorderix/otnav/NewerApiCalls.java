/*
 * Each static method passes its arguments unchanged to one Android constructor or method and
 * returns the result. NotificationChannel, AudioFocusRequest and the three-argument
 * startForeground exist only on newer API levels, so a caller checks Build.VERSION.SDK_INT before
 * calling them.
 */
package com.dorderix.otnav;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.window.OnBackInvokedDispatcher;

import com.dorderix.otnav.services.MainService;

public final class NewerApiCalls {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The flags argument goes to Context.registerReceiver(receiver, filter, flags); the result is
     * the sticky Intent that matches the filter, or null.
     */
    public static Intent registerReceiver(Odyssey odyssey, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return odyssey.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(Odyssey odyssey) {
        return odyssey.getOnBackInvokedDispatcher();
    }

    /**
     * The three-argument startForeground takes a foreground service type, which the older
     * two-argument form has no place for.
     */
    public static void startForeground(MainService mainService, int id, Notification notification, int foregroundServiceType) {
        mainService.startForeground(id, notification, foregroundServiceType);
    }
}
