/*
 * IntentService that loads the cache file named by the FILENAME extra into a fresh AudioCacheMap
 * on its worker thread. Unless loading was cancelled, it registers the map with AudioCacheService
 * under that file name. It then sends a local broadcast whose action is BROADCAST plus the result
 * word. The broadcast carries every extra of the request, so listeners can match it to the request
 * they made.
 */
package com.ixlerel.dev14664.app737692;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a named audio cache file into a new map, registers it with AudioCacheService under that
 * name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app737692.extra.FILENAME";
    /**
     * Cancellation token passed to load; onDestroy cancels it so a read in progress stops.
     */
    private final DownloadCallback task = new DownloadCallback();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap();
            map.load(this, fileName, task);
            // A cancelled load returns early with the map only partly filled, so that map is never
            // registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before its superclass IOException, so a missing file is reported apart from
            // an unreadable one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
