/*
 * IntentService that writes the AudioCacheMap registered in AudioCacheService under the FILENAME
 * extra back to that file. It runs in the foreground with a low-importance notification while it
 * works. Each start request shows the notification before IntentService queues the intent.
 * onHandleIntent then saves on the worker thread and broadcasts BROADCAST plus SAVED, CANCELLED or
 * ERROR with the file name. onDestroy cancels the shared task, so a save that has not yet written
 * is skipped.
 */
package com.ixlerel.dev14664.app737692;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map that AudioCacheService registered under a file name to that file, in
 * the foreground, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.ixlerel.dev14664.app737692.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app737692.extra.FILENAME";
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Cancellation token handed to save; cancelled in onDestroy.
     */
    private final DownloadCallback task = new DownloadCallback();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O on; creating the same id again does not
        // add a second channel, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .build();
        // Promotes the service to the foreground on each start request, before the intent reaches
        // the worker thread.
        startForeground(R.id.audio_cache_save_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        task.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR remains the result when no map is registered under the file name.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName, task);
                // save returns normally when it is cancelled before writing, so cancellation is
                // read from the task afterwards.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
