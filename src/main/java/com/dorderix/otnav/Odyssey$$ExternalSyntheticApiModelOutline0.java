package com.dorderix.otnav;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.window.OnBackInvokedDispatcher;

import com.dorderix.otnav.services.MainService;

public final class Odyssey$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static Intent m(Odyssey odyssey, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return odyssey.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    public static OnBackInvokedDispatcher m(Odyssey odyssey) {
        return odyssey.getOnBackInvokedDispatcher();
    }

    public static void m(MainService mainService, int i, Notification notification, int i2) {
        mainService.startForeground(i, notification, i2);
    }
}
