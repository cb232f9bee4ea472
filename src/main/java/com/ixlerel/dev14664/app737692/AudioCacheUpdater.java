/*
 * Runs as an IntentService that, for a SET_DOWNLOADED intent carrying a cache file name, key and
 * path, loads an AudioCacheMap from that file, marks the key as downloaded at the given path, and
 * saves the map back. The outcome is reported by a local broadcast (SAVED, ERROR or CANCELLED),
 * and each broadcast carries the request's extras. The volatile fileTask field holds the load or
 * save task running on the worker thread, so that a CANCEL handled on the main thread in
 * onStartCommand, or onDestroy, can cancel it. On Android O and later each start puts the service
 * in the foreground with a low-importance notification, and it leaves the foreground once handling
 * ends.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
  
  private static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev14664.app737692.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app737692.AudioCacheUpdater.action.CANCEL";
  /**
   * The extra keys share one prefix, and result broadcasts copy all request extras, so a receiver
   * can read these same keys to match a result to its request.
   */
  private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app737692.extra.";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
  private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
  private static final String BROADCAST_PREFIX = "com.ixlerel.dev14664.app737692.AudioCacheUpdater.";
  private static final String BROADCAST_ACTION_SAVED = BROADCAST_PREFIX + "broadcast.SAVED";
  private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_ACTION_CANCELLED = BROADCAST_PREFIX + "broadcast.CANCELLED";
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
   * and onDestroy, hence volatile.
   */
  private volatile CancelableTask fileTask;
  private static String channelId = "audio_cache";
  private static int notificationId = R.id.audio_cache_save_notification;
  /**
   * Set only where startForeground was called, so stopForeground runs only after a matching start.
   */
  private boolean foreground;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on; this channel is low importance, hidden
    // on the lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  @Override
  public void onDestroy() {
    // Reading the field once into a local means a null written by the worker thread between the
    // check and cancel() cannot cause a null dereference.
    CancelableTask task = fileTask;
    if (task != null) {
      task.cancel();
      fileTask = null;
    }
    if (foreground) {
      stopForeground(true);
      foreground = false;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent skips the notification and the cancel handling and goes straight to the
    // superclass.
    if (intent != null) {
      // Every non-null intent, CANCEL included, puts the service in the foreground here, before
      // the superclass queues it for onHandleIntent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        foreground = true;
        startForeground(notificationId, notification);
      }
      final String action = intent.getAction();
      // CANCEL must act here on the main thread because onHandleIntent takes queued intents one at
      // a time, so it would see the CANCEL only after the running load or save had finished.
      if (action != null && action.equals(ACTION_CANCEL)) {
        CancelableTask task = fileTask;
        if (task != null) {
          task.cancel();
        }
        stopForeground(true);
        foreground = false;
        stopSelf();
      }
    }
    // The superclass queues the intent for onHandleIntent on the worker thread; a CANCEL therefore
    // also arrives there, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Each outcome breaks out of this labeled block, so the foreground cleanup at the end runs for
    // every intent.
    handle:
    {
      if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_SET_DOWNLOADED.equals(action)) {
          String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
          // The file name, key and path must each be non-null and non-empty; if any one is missing
          // or empty, the request ends in an ERROR broadcast.
          if (cacheFileName != null && cacheFileName.length() > 0) {
            String key = intent.getStringExtra(EXTRA_KEY);
            if (key != null && key.length() > 0) {
              String path = intent.getStringExtra(EXTRA_PATH);
              if (path != null && path.length() > 0) {
                // load the existing cache map
                AudioCacheMap audioCacheMap = new AudioCacheMap();
                CancelableTask loadTask = fileTask = new DownloadCallback();
                try {
                  // fileTask is a field so that a cancel from onStartCommand can reach this
                  // load; the local keeps it when onDestroy clears the field.
                  audioCacheMap.load(this, cacheFileName, loadTask);
                  // Cancellation is checked after load returns; a cancelled load broadcasts
                  // CANCELLED and skips both the update and the save.
                  if (loadTask.isCancelled()) {
                    broadcastCancelled(intent);
                    fileTask = null;
                    break handle;
                  }
                  fileTask = null;
                } catch (FileNotFoundException ignored) {
                  // a missing cache file is not an error
                } catch (IOException e) {
                  e.printStackTrace();
                  broadcastError(intent);
                  fileTask = null;
                  break handle;
                }
                // Reached after a successful load, or after a missing cache file, in which case
                // the map is still the newly created one.
                audioCacheMap.setFilePath(key, path);
                audioCacheMap.setDownloaded(key, true);
                audioCacheMap.setState(key, CacheItem.State.DOWNLOADED);
                // write the updated cache map back
                if (cacheFileName != null && cacheFileName.length() > 0) {
                  // The save gets a new task, separate from the load's task.
                  CancelableTask saveTask = fileTask = new DownloadCallback();
                  try {
                    audioCacheMap.save(this, cacheFileName, saveTask);
                    if (saveTask.isCancelled()) {
                      broadcastCancelled(intent);
                      break handle;
                    }
                    fileTask = null;
                    // SAVED carries every extra from the request, so the receiver gets the file
                    // name, key and path back.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                      resultIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(resultIntent);
                    break handle;
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
                // Reached only when save throws an IOException.
                broadcastError(intent);
              } else {
                broadcastError(intent);
              }
            } else {
              broadcastError(intent);
            }
          } else {
            broadcastError(intent);
          }
        } else if (ACTION_CANCEL.equals(action)) {
          // cancellation is handled in onStartCommand
        }
      }
    }
    // Runs after every handled intent, including CANCEL and invalid requests, so the notification
    // is removed once this intent's work ends.
    if (foreground) {
      stopForeground(true);
      foreground = false;
    }
  }

  /**
   * This method and broadcastError differ only in the action they send; both copy the request's
   * extras into the result.
   */
  private void broadcastCancelled(Intent intent) {
    Intent resultIntent = new Intent();
    resultIntent.setAction(BROADCAST_ACTION_CANCELLED);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      resultIntent.putExtras(intent.getExtras());
    }
    localBroadcastManager.sendBroadcast(resultIntent);
  }

  private void broadcastError(Intent intent) {
    Intent resultIntent = new Intent();
    resultIntent.setAction(BROADCAST_ACTION_ERROR);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      resultIntent.putExtras(intent.getExtras());
    }
    localBroadcastManager.sendBroadcast(resultIntent);
  }

}
