package com.dorderix.otnav.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorderix.otnav.NewerApiCalls;
import com.dorderix.otnav.Odyssey;
import com.dorderix.otnav.R;

/**
 * Keeps the navigation app running in the foreground with an ongoing notification.
 */
public class MainService extends Service {
    private static final String TAG = "OTNav." + MainService.class.getSimpleName();
    private static final String CHANNEL_ID = "OTNavMainServiceChannel";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Main service started, going to the foreground");
        createNotificationChannel();

        Intent odysseyIntent = new Intent(this, Odyssey.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, odysseyIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.content_title))
                .setContentText(getString(R.string.content_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NewerApiCalls.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NewerApiCalls.newNotificationChannel(CHANNEL_ID, getString(R.string.app_running), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
