/*
 * Follows one Odyssey activity through create, pause, stop, start and destroy with a Robolectric
 * ActivityController. At each step it checks the text that reached the engine and the Android
 * objects the activity registers. At creation it checks the engine's startup calls, the
 * foreground-service notification and its channel, three broadcast receivers and one network
 * callback. Later steps check that pause saves the configuration and drops the battery receiver,
 * that leaving and returning are reported, and that destroy removes the rest.
 */
package com.dorderix.otnav;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the navigation screen's start and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class OdysseyLifecycleTest {

    @Test
    public void startServiceReceiversPauseBackgroundAndDestroy() throws Exception {
        // Drops earlier engine text so that the next read holds only what starting Odyssey sent.
        EngineCalls.received();
        ActivityController<Odyssey> odyssey = StartApp.startOdyssey(null);
        Application app = odyssey.get().getApplication();
        Rect screen = odyssey.get().getWindowManager().getCurrentWindowMetrics().getBounds();
        String start = EngineCalls.received();
        assertTrue(start.contains("Adeona OnCreate\n"));
        assertTrue(start.contains("hostRoot=\"" + app.getExternalFilesDir(null) + "/Navi\" packageName=\"" + app.getPackageName() + "\""));
        // The folding state is sent as the enum's ordinal, and CLOSED is expected here.
        assertTrue(start.contains("Adeona SetFoldingState state=" + DeviceFoldingState.CLOSED.ordinal() + "\n"));
        assertTrue(start.contains("Adeona SetScreenSize width=" + screen.width() + " height=" + screen.height() + "\n"));
        assertTrue(start.contains("Adeona SetVersion version=\"1.0\"\n"));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(1);
        // The notification posted with id 1 must belong to a foreground service and be ongoing, so
        // the user can't swipe it away.
        assertTrue((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0 && shadowOf(notification).isOngoing());
        assertEquals(app.getString(R.string.content_title), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.content_text), shadowOf(notification).getContentText().toString());
        NotificationChannel channel = notifications.getNotificationChannel(notification.getChannelId());
        assertEquals(app.getString(R.string.app_running), channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        ShadowApplication shadowApp = shadowOf(app);
        Intent sdCard = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1"));
        Intent hos = new Intent("com.vistracks.intent.action.HOS_DRIVER_STATUS_UPDATE");
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        assertTrue(shadowApp.hasReceiverForIntent(sdCard) && shadowApp.hasReceiverForIntent(hos) && shadowApp.hasReceiverForIntent(battery));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Exactly one network callback must be registered at start.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());

        odyssey.pause();
        assertTrue(EngineCalls.received().contains("Adeona SaveAllConfigurationStores\n"));
        // Pause removes only the battery receiver; the SD-card and HOS receivers stay until
        // destroy.
        assertFalse(shadowApp.hasReceiverForIntent(battery));

        // Home, then back to the app: ProcessLifecycleOwner reports the stopped app 700 ms later
        odyssey.stop();
        // Two seconds of looper time is more than the 700 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(EngineCalls.received().contains("Adeona SetIsOTNavInBackground inBackground=true\n"));
        odyssey.start();
        String foreground = EngineCalls.received();
        assertTrue(foreground.contains("Adeona SetIsOTNavInBackground inBackground=false\n"));
        assertTrue(foreground.contains("Adeona ForceRecenterMapIfScrollingMainMap\n"));

        // Stop then destroy, in Android's order; destroy must unregister the other two receivers
        // and the network callback.
        odyssey.stop().destroy();
        assertTrue(EngineCalls.received().contains("Adeona OnDestroy\n"));
        assertFalse(shadowApp.hasReceiverForIntent(sdCard) || shadowApp.hasReceiverForIntent(hos));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
