/*
 * Keeps a foreground service alive while RecManager has work, polling it on the main thread. Each
 * start shows the notification and restarts a single tick loop. Each tick advances the manager,
 * then either refreshes the notification and reschedules itself, or removes the notification and
 * stops the service.
 */
package com.mivilia.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Servicio en primer plano que mueve el programador: llama a
 * RecManager.tick() cada pocos segundos para que las grabaciones
 * programadas empiecen a su hora, y se para solo cuando no queda trabajo. */
public class RecService extends Service {

    static final String CHANNEL = "mivilia-rec";
    static final int NOTIFICATION_ID = 7415;
    static final long TICK_MS = 2000;

    /**
     * Bound to the main looper, so tick and RecManager.tick() run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            RecManager m = RecRuntime.get(RecService.this).manager;
            m.tick();
            // Checked after tick(), so work that finishes during this tick stops the service
            // without waiting another 2 s.
            if (!m.hasWork()) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return;
            }
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(m));
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26; one is made per service, not per tick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL, "Grabaciones",
                        NotificationManager.IMPORTANCE_LOW));
    }

    private Notification notification(RecManager m) {
        String now = m.nowRecording();
        int active = m.activeCount();
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(active > 0 ? "Grabando" : "Grabación programada")
                .setContentText(active > 1 ? now + " (+" + (active - 1) + ")" : now)
                .setOngoing(true)
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = notification(RecRuntime.get(this).manager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION_ID, n);
        // Removing any pending tick first keeps repeated start commands from running two loops at
        // once.
        handler.removeCallbacks(tick);
        handler.post(tick);
        // START_STICKY lets the system restart the service; the intent is never read, so a null
        // restart intent is fine.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
