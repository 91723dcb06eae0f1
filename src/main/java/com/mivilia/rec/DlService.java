/*
 * Shows the foreground notification for downloads. Each DL_UPDATE intent rebuilds the notification
 * from its extras and calls startForeground with the same id, so each update replaces the previous
 * one. The optional pause button is a PendingIntent back to this service with DL_PAUSE. That path
 * only forwards a "pause" event through MiviliaRec.sendDlEvent and leaves the notification as it
 * is.
 */
package com.mivilia.rec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

/** Notificación en primer plano de las descargas. DL_UPDATE la pinta con los
 * extras title, text, percent (-1 = indeterminado), pauseLabel y channel; el
 * botón de pausa vuelve aquí como DL_PAUSE y llega a la web por dlEvents. */
public class DlService extends Service {

    static final String ACTION_UPDATE = "com.mivilia.rec.DL_UPDATE";
    static final String ACTION_PAUSE = "com.mivilia.rec.DL_PAUSE";
    static final String CHANNEL = "mivilia-dl";
    /**
     * Differs from RecService's 7415, so a recording notification and a download notification can
     * be shown at the same time.
     */
    static final int NOTIFICATION_ID = 7416;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            MiviliaRec.sendDlEvent("pause");
            return START_NOT_STICKY;
        }
        if (intent == null || !ACTION_UPDATE.equals(intent.getAction())) return START_NOT_STICKY;
        String channel = intent.getStringExtra("channel");
        // Notification channels exist from API 26; the channel's shown name comes from the web.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL,
                        channel == null || channel.isEmpty() ? "Descargas" : channel,
                        NotificationManager.IMPORTANCE_LOW));
        // -1 is the default when percent is absent; for example 42 draws a bar at 42 of 100, while
        // -1 draws value 0 in indeterminate mode.
        int percent = intent.getIntExtra("percent", -1);
        // setOnlyAlertOnce keeps the frequent progress updates from alerting again after the first
        // one, and setOngoing keeps the user from swiping it away.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, Math.max(0, percent), percent < 0);
        String pause = intent.getStringExtra("pauseLabel");
        if (pause != null && !pause.isEmpty()) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates; an
            // empty or missing label means no button is added.
            PendingIntent pi = PendingIntent.getService(this, 0,
                    new Intent(this, DlService.class).setAction(ACTION_PAUSE),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(this, android.R.drawable.ic_media_pause), pause, pi).build());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIFICATION_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION_ID, b.build());
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // Removes the notification along with the foreground state, since it was posted as
        // ongoing.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
