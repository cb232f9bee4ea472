/*
 * Keeps an on-device cache of downloaded audio files as an Android service that can be started and
 * bound, and tracks one AudioCacheMap per named cache file. Requests arrive as start intents or as
 * direct calls. Downloads go to FileDownloader, persistence to AudioCacheSaver, loading to
 * AudioCacheLoader, and updates to cache files that are not current go to AudioCacheUpdater. Each
 * helper reports back by local broadcast, and one of four inner receivers turns that into state
 * changes on the current map, bookkeeping of pending URLs and of the foreground download count,
 * and this service's own AudioCache broadcasts for the UI. The fields loadingFileName and
 * savingFileName allow only one load and one save per name in flight, and comparing lastChangeTime
 * with lastSaveTime decides whether a save is needed.
 */
package com.ixlerel.dev14664.app737692;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public final methods through the binder returned by onBind, while
 * started clients use the intent actions dispatched in onStartCommand; both paths end in the same
 * methods and share the same fields.
 */
public class AudioCacheService extends Service
    implements CacheLoader {

    /**
     * Maps cache file names to their maps. It is static, so entries outlive a single service
     * instance for as long as the process lives, and registerCacheMap creates it lazily. A
     * ConcurrentHashMap rejects null values, which is why registering a null map removes the key
     * instead.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that the map in cache belongs to; it stays empty until setCurrentFile
     * picks one. Downloads are tagged with it, so their replies can be matched against it later.
     */
    private String currentFileName = "";
    /**
     * URLs with a download that this service started or saw begin. The set is created on the first
     * add and set back to null once it is emptied, so every reader must allow for null.
     */
    private Set<String> pendingUrls;

    /**
     * Number of downloads covered by the foreground notification. showDownloadNotification raises
     * it, and the end of a download lowers it, clamped at zero. When it reaches zero, the cache is
     * saved if it changed and the service leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // for detecting changes and triggering cache saving if necessary
    private long lastChangeTime, lastSaveTime;
    /**
     * Names of the load and the save now running, used to drop duplicate requests and stale
     * replies; an empty string means none is running. queuedLoadFileName holds a load that is
     * started once the running save ends.
     */
    private String loadingFileName, savingFileName, queuedLoadFileName = "";

    /**
     * Receivers for the four helper services; onCreate creates and registers each one once, and
     * onDestroy unregisters each one.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener that gets every status change after it has been broadcast; it is
     * skipped while null.
     */
    private StatusCallback statusListener;
    /**
     * Local, in-process broadcast manager set in onCreate. Every broadcast this service sends or
     * receives goes through it, so none of them leave the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns the result of a delete done by the map into a DELETED broadcast, or into an ERROR
     * broadcast that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction with the default limit of 1024 items, so the service has a map before
     * any file is chosen; onCreate replaces it only when it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Installed on every map that becomes current. Stamping lastChangeTime on each change is what
     * makes hasUnsavedChanges true, so every item state change leads to a save at the next check.
     */
    private StatusCallback statusBroadcaster = new StatusCallback() {
        @Override
        public void onStatusChanged(final String fileName, final CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // save a reference to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26). The id audio_cache must
        // match the one used in getNotificationBuilder. Low importance, with lights, vibration and
        // badge turned off, keeps the frequent progress updates quiet and hides them on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int channelImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // An existing map is kept, and only a null map or the EMPTY map is replaced with a fresh
        // one of the default size.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                getDefaultCacheSize(), deleteListener);
        }

        // set the status listener every time
        cache.statusListener = statusBroadcaster;

        // register our receiver to receive broadcasts from the FileDownloader
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, so a repeated onCreate on
            // the same instance does not register it twice. Each filter lists exactly the actions
            // its receiver checks below.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app737692.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev14664.app737692.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app737692.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save counts as running right after registration, so the first
                // startSaveService call for any name is let through.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load counts as running, so the first startLoadService call for any
                // name is let through.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app737692.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev14664.app737692.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev14664.app737692.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches one request per start intent, chosen by its action. START only brings the service
     * up. For SAVE_CACHE and LOAD_CACHE, a missing or empty file name falls back to
     * currentFileName; if that is empty as well, the empty name is passed on and the start method
     * drops it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev14664.app737692.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev14664.app737692.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when some status change is newer than
            // the last completed save. Without it, the save is attempted, subject to the checks in
            // startSaveService.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev14664.app737692.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev14664.app737692.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // This only starts AudioCacheLoader. The maps are switched later, by the LOADED reply,
            // and only if the file is still current by then.
            startLoadService(fileName);
        } else if (action.equals("com.ixlerel.dev14664.app737692.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixlerel.dev14664.app737692.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev14664.app737692.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", false);
            // An optional PendingIntent that is passed through the downloader and sent once the
            // file has arrived, if AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev14664.app737692.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI");
            deleteCache(fromUrl);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Item limit for every new AudioCacheMap; the field initializer, onCreate and switchCache all
     * use it.
     */
    static int getDefaultCacheSize() {
        // maximum number of cached items
        return 1024;
    }

    /**
     * Each call counts one more running download and posts the same notification id in the
     * foreground, so several downloads share one notification.
     */
    private void showDownloadNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last save. With an empty
     * current name, startSaveService drops the request.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaveService(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        startSaveService(fileName, cache);
    }

    /**
     * Starts AudioCacheSaver for a non-empty name unless a save of that same name is running. Only
     * the name travels in the intent, so the map is registered under it first, where getCacheMap
     * can return it. Example: saving a and then a again before SAVED arrives starts one saver. A
     * request for b in the meantime replaces savingFileName, so the later SAVED for a no longer
     * matches and leaves lastSaveTime as it was.
     */
    private void startSaveService(String fileName, AudioCacheMap stateCache) {
        if (fileName != null && fileName.length() > 0 && stateCache != null
            && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, stateCache);
            intent.putExtra("com.ixlerel.dev14664.app737692.extra.FILENAME", fileName);
            savingFileName = fileName;
            // On Android 8.0 and later, a service started this way must call startForeground soon
            // after it starts, and this holds for AudioCacheSaver.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless a load of that name is already running.
     * It also clears queuedLoadFileName when this was the queued load. AudioCacheLoaderReceiver
     * handles the LOADED, FILE_NOT_FOUND, CANCELLED and ERROR replies.
     */
    final void startLoadService(String fileName) {
        if (fileName != null && fileName.length() > 0
            && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev14664.app737692.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * A null or empty key is ignored. A null map removes the entry for the key, and any other map
     * replaces the one stored under it.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the first registration, or when no map is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }
    
    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, so that its data is
     * combined with the current map and the file is removed afterwards. A name flagged by
     * markNotFound in the AudioCacheService preferences is skipped, as is the current file, so a
     * file that was already merged or found missing is not requested again.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            // skip files already known to be missing
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + fileName;
                    notfound = prefs.getBoolean(key, false);
                }
            }

            if (!notfound && !fileName.equals(currentFileName)) {
                // do not start a load service if nothing will be changed
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap stateCache = getCacheMap(fileName);
        // No map is registered for this file yet, so the map in use (an empty map when not
        // merging) is registered under the name at once and a load is started. When the loader
        // reports LOADED for the current file, this method runs again with merge set. The map in
        // use is then merged into whatever map is registered under the name, unless both are the
        // same object.
        if (stateCache == null) {
            // keep the map in use when merging, else create a new empty map, and start a loader
            // service for this one
            if (!merge || cache == null) {
                cache = new AudioCacheMap(
                    getDefaultCacheSize(), deleteListener);
            }
            cache.statusListener = statusBroadcaster;
            registerCacheMap(fileName, cache);
            startLoadService(fileName);
        } else {
            // Both listeners are set again because onDestroy clears them on the map it leaves, and
            // that map can still sit in the static registry.
            if (stateCache != null) {
                stateCache.deleteListener = deleteListener;
                stateCache.statusListener = statusBroadcaster;
                // The identity check skips merging a map into itself, which happens when the map
                // registered by the first call is found again on LOADED.
                if (merge && cache != null && stateCache != cache) {
                    stateCache.mergeFrom(cache);
                }
                cache = stateCache;
            }
        }

        // Set in both branches, so later downloads are tagged with the new name even while its
        // load is still running.
        currentFileName = fileName;
    }
    
    /**
     * Switches to another cache file, and returns at once for the same name. If a file is already
     * current, its map is re-registered and saved, and the new file starts without a merge. If no
     * file is current yet, items gathered in the unnamed map carry over. Example: in a fresh
     * service with one recorded download, setCurrentFile with a calls switchCache with merge set;
     * no map exists for a, so the map holding that item is registered as a and a load starts.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            // switch the cache hashmap to the requested file

            if (cache != null) {
                if (fileName.equals(currentFileName))
                    return;

                if (currentFileName != null && currentFileName.length() > 0) {
                    // keep the current cache map in our list
                    registerCacheMap(currentFileName, cache);

                    // save the current cache to file
                    saveCache(currentFileName);
                } else {
                    // try switching to the new cache and merge old into new
                    switchCache(fileName, true);
                    return;
                }
            }

            // try switching to the new cache without merging old into new
            switchCache(fileName, false);
        }
    }
    
    /**
     * Both times start at 0, so a new service has no unsaved changes until some status changes.
     * Example: a change at 5000 ms with the last save at 4000 ms gives true; a SAVED at 6000 ms
     * makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps each URL once, so repeated DOWNLOADING broadcasts for one URL add nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Returns false when nothing is pending or the URL is null, so callers need no null checks of
     * their own.
     */
    final boolean isPending(String fromUrl) {
        return pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl);
    }

    /**
     * A plain download with no overwrite and no autoplay; the result has the same meaning as for
     * enqueueDownload.
     */
    public final boolean download(String fromUrl) {
        return enqueueDownload(fromUrl, false, false, null);
    }
    
    /**
     * Built once and reused, so any text and progress set for one update stay on the builder until
     * set again. The channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending or its file is already cached, and also when a
     * new download starts. It returns false when there is no map, the URL is null or empty, or
     * CachePrefs does not allow downloads. Because the pending check runs first, a second call for
     * a pending URL starts nothing.
     */
    public final boolean enqueueDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUrl)) {
            return true;
        }

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        String notificationText = "";
        Notification notification = notificationBuilder
            .setContentText(notificationText)
            .build();

        boolean downloadStarted = false;

        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // overwrite decides only whether this cache check runs; the downloader itself always
            // receives OVERWRITE as false below.
            if (!overwrite) {
                // skip if this url has already been successfully downloaded

                if (cache.containsItem(fromUrl)) {
                    String toPath = cache.getFilePath(fromUrl);
                    // An entry alone is not enough. The file must still exist on disk, or else the
                    // download runs again.
                    if (new File(toPath).exists()) {
                        cache.setState(fromUrl, CacheItem.State.READY);
                        broadcastAlreadyInCache(fromUrl, toPath);
                        return true;
                    }
                }
            }

            if (CachePrefs.isDownloadAllowed()) {
                // QUEUED goes through the status listener, so this also stamps lastChangeTime and
                // broadcasts the change.
                cache.setState(fromUrl, CacheItem.State.QUEUED);

                String cacheDirPath = cache.getPath();

                File cacheFolder = new File(cacheDirPath);
                // Creates the cache folder when it does not exist yet; an existing folder is left
                // as it is.
                cacheFolder.mkdirs();
                // A fresh path is made and stored for the URL, and the intent below reads it back
                // with getFilePath.
                String cacheFileName = cache.createFilePath(fromUrl);
                cache.setFilePath(fromUrl, cacheFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", fromUrl);
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH", cache.getFilePath(fromUrl));
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.ACCEPT_HEADER", "audio/*");
                // pass autoplay on to the downloader
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. The receiver compares the
                // tag with currentFileName later, to find downloads that outlived a file switch.
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev14664.app737692.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Shown only for a download that really starts, as only its finish lowers the count.
                showDownloadNotification(notification);
                startService(intent);

                // The URL becomes pending only after the downloader has been started, and the
                // isPending check at the top of this method depends on it.
                addPendingUrl(fromUrl);
                downloadStarted = true;
            }
        }

        return downloadStarted;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; for any other state nothing is sent. The
     * CANCEL request goes to FileDownloader, and the CANCELLED branch of the receiver then updates
     * the state, the pending set and the counter.
     */
    public final void cancelDownload(String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.State state = cache.getState(fromUrl);
            if (state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING) {
                return;
            }

            Intent intent = new Intent("com.ixlerel.dev14664.app737692.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", fromUrl);
            intent.putExtra("com.ixlerel.dev14664.app737692.extra.TIMESTAMP",
                System.currentTimeMillis());
            intent.putExtra("com.ixlerel.dev14664.app737692.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }
    
    /**
     * Requires CachePrefs to allow downloads and the URL to have an entry. It returns true as soon
     * as the request is accepted, before any deletion has finished, and also when the stored path
     * is empty and nothing is done.
     */
    public final boolean deleteCache(final String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0
            && CachePrefs.isDownloadAllowed() && cache.containsItem(fromUrl)) {

            final String path = cache.getFilePath(fromUrl);
            if (path != null && path.length() > 0) {
                File src = new File(path);
                if (src.exists()) {
                    // On success, remove resets the entry and broadcasts DELETED. On failure, an
                    // ERROR broadcast names the path.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDelete(boolean deleted) {
                            if (deleted) {
                                remove(fromUrl, path);
                            } else {
                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the entry is reset the same way, but no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUrl, false);
                    cache.setState(fromUrl, CacheItem.State.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Keeps the entry but marks it as not downloaded and READY, so a later enqueueDownload fetches
     * the file again. The first parameter is the URL key.
     */
    private void remove(String fileName, String path) {
        cache.setDownloaded(fileName, false);
        cache.setState(fileName, CacheItem.State.READY);
        broadcastDeleted(fileName, path);
    }

    /**
     * This accessor and the ones below forward to the current map. When there is no map, as after
     * onDestroy, they return a neutral value (an empty string, false or CacheItem.empty()) or do
     * nothing.
     */
    public final String getCachePath() {
        if (cache != null) {
            return cache.getPath();
        }
        return "";
    }

    public final CacheItem getCacheItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(final String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    public final boolean containsItem(final String url) {
        if (cache != null) {
            return cache.containsItem(url);
        }
        return false;
    }

    public final void setDownloaded(final String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    public final void setProgress(final String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    /**
     * State changes go through the map and so reach statusBroadcaster, which also marks the cache
     * as changed.
     */
    public final void setStatus(final String url, final CacheItem.State state) {
        if (cache != null) {
            cache.setState(url, state);
        }
    }

    /**
     * Sets progress and state in one call on the map; like setStatus, it does nothing when there
     * is no map.
     */
    public final void setStatusProgress(final String url, int progress, final CacheItem.State state) {
        if (cache != null) {
            cache.setStatusProgress(url, progress, state);
        }
    }

    public final String getFilePath(final String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final String getFileName(final String url) {
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no later helper reply reaches this instance while its
     * map is being released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because the save reads it. The saver is started,
        // but its reply is no longer received here.
        saveCacheIfChanged();

        // The map can stay in the static registry, and clearing its listeners stops it from
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returning true makes later binds call onRebind
        return true;
    }
    
    /**
     * Handles the downloader's five broadcasts. isCurrent tells whether the download was tagged
     * with the current file. A reply for a download from another file is still applied to the
     * current map when cache.isCached returns true for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under a that finishes after setCurrentFile with b has
            // isCurrent false.
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUrl = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI");
                // Marks the URL as pending even for a download started elsewhere, so its end is
                // later counted like one of this service's own.
                if (fromUrl != null && fromUrl.length() > 0
                    && (isCurrent || cache.isCached(fromUrl))) {
                    final String toPath = intent
                        .getStringExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH");
                    cache.setState(fromUrl, CacheItem.State.DOWNLOADING);
                    addPendingUrl(fromUrl);
                    broadcastDownloading(fromUrl, toPath);
                }
            }

            if ("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.isCached(fromUrl)) {
                        final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH");
                        // setDownloaded records the file as present, and the state change that
                        // follows also goes out as a STATUS_CHANGE broadcast.
                        cache.setDownloaded(fromUrl, true);
                        cache.setState(fromUrl, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URL leaves pendingUrls, because isPending is false
                        // afterwards.
                        boolean needsUpdate = isCurrent || isPending(fromUrl);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);

                        // Only a download of the current file, or one still pending, lowers the
                        // counter. When the last one ends, the cache is saved if it changed, and
                        // stopForeground(true) removes the notification.
                        if (needsUpdate) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the current map was updated above, so the other
                    // file also gets the result.
                    if (!isCurrent) {
                        // the download belongs to another cache file,
                        // so let the updater store it there

                        String path = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()) {
                            if (fromUrl != null && !fromUrl.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updateIntent = new Intent(
                                        "com.ixlerel.dev14664.app737692.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);
                                    // All original extras are copied, so AUTOPLAY and its
                                    // PendingIntent travel with the request.
                                    if (intent != null) {
                                        updateIntent.putExtras(intent
                                            .getExtras());
                                    }
                                    // needed by updater
                                    updateIntent.putExtra("com.ixlerel.dev14664.app737692.extra.AUDIO_CACHE_FILENAME", fileName);
                                    // adjust keys
                                    updateIntent.putExtra("com.ixlerel.dev14664.app737692.extra.KEY", fromUrl);
                                    updateIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PATH", path);

                                    // AudioCacheUpdaterReceiver handles the updater's SAVED,
                                    // CANCELLED and ERROR replies.
                                    ContextCompat
                                        .startForegroundService(
                                            AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUrl = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                    && (isCurrent || cache.isCached(fromUrl))) {
                    long progress = intent.getLongExtra(
                        "com.ixlerel.dev14664.app737692.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                        "com.ixlerel.dev14664.app737692.extra.TOTAL_BYTES", 0);

                    String toPath = intent
                        .getStringExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH");
                    // Example: /data/cache/a1.mp3 gives a1.mp3. A backslash is looked for only
                    // when there is no slash, and a name with neither is shown whole.
                    String displayName = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0)
                            pos = toPath.lastIndexOf('\\');
                        displayName = pos >= 0 ? toPath.substring(pos + 1)
                            : toPath;
                    }

                    // The narrowing casts keep byte counts up to Integer.MAX_VALUE (about 2 GB)
                    // unchanged. Using the same id as startForeground replaces the foreground
                    // notification in place.
                    Notification notification = getNotificationBuilder()
                        .setContentText(
                            displayName).setProgress(
                            (int) total,
                            (int) progress, false).build();
                    notificationManager.notify(
                        R.id.audio_download_notification, notification);
                }
            }

            if ("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                    && (isCurrent || cache.isCached(fromUrl))) {
                    // The state is set for any matching URL, but the pending entry and the counter
                    // change only when the download is current or pending.
                    cache.setState(fromUrl, CacheItem.State.CANCELLED);
                    boolean needsUpdate = isCurrent || (isPending(fromUrl));

                    if (needsUpdate) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev14664.app737692.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                    && (isCurrent || cache.isCached(fromUrl))) {
                    cache.setState(fromUrl, CacheItem.State.ERROR);

                    // A message from the downloader is forwarded with the URL in FILE. Without a
                    // message, a generic ERROR with an empty FILE goes out.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.ERROR");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.ERROR_MESSAGE", errorMessage);
                        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FILE", fromUrl);
                        broadcastManager.sendBroadcast(outIntent);
                    } else {
                        broadcastError();
                    }

                    // Settles the pending entry and the counter by the same rule as in DOWNLOADED
                    // and CANCELLED, so a failed download also ends the foreground state when it
                    // was the last one.
                    boolean needsUpdate = isCurrent || isPending(fromUrl);

                    if (needsUpdate) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to replies for the save now running and drops all others. Each outcome clears
     * savingFileName and starts a load queued during the save. Only SAVED moves lastSaveTime, so
     * after CANCELLED or ERROR the changes still count as unsaved and the next check saves again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14664.app737692.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(fileName);
                    savingFileName = "";

                    // start a load that was queued while saving

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        // startLoadService already clears queuedLoadFileName when it starts that
                        // name; clearing it here also covers a name that startLoadService refuses,
                        // such as one already loading.
                        startLoadService(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev14664.app737692.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // start a load that was queued while saving

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoadService(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev14664.app737692.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // start a load that was queued while saving

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoadService(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either finishes a merge-and-delete request from loadAndMerge or completes a switch to
     * the current file. For merge requests, FILE_NOT_FOUND and ERROR produce no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app737692.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // perform merging of all data and then delete the file
                        if (fileName != null && fileName.length() > 0
                            && !fileName.equals(currentFileName)) {
                            // The loaded map must be registered under fileName for a merge to
                            // happen; otherwise merged stays false and nothing is broadcast.
                            AudioCacheMap stateCache = getCacheMap(fileName);
                            // merge the loaded cache into the current active cache
                            if (stateCache != null) {
                                if (stateCache != null) {
                                    stateCache.deleteListener = deleteListener;
                                    stateCache.statusListener = statusBroadcaster;
                                    // mergeFrom is called on the loaded map with the current map
                                    // as its argument. The loaded map then becomes the current one
                                    // and is registered under currentFileName in place of the old
                                    // map.
                                    if (stateCache != cache && cache != null) {
                                        stateCache.mergeFrom(cache);
                                    }
                                    cache = stateCache;
                                    registerCacheMap(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files folder. The file is deleted, and the outcome of the delete
                                // gets no reaction.
                                final File src = getFileStreamPath(fileName);
                                final String path = src.getAbsolutePath();
                                if (src.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDelete(boolean success) {

                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagging the name makes loadAndMerge skip it from now on, and
                                // removing its registry entry leaves the merged map registered
                                // only under the current name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }

                        // The merge counts as a change, so the next check saves the combined map
                        // under the current name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // this was a LOAD request and we can now set the just
                        // loaded cache called fileName as current cache

                        if (fileName.equals(currentFileName)) {
                            // Reached only when the loaded file is still current; a LOADED reply
                            // for a file switched away from in the meantime changes nothing.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");
                // Only a cancel of the running load is reported.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app737692.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only flagged so that loadAndMerge stops
                // asking, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.ixlerel.dev14664.app737692.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent
                    .getStringExtra("com.ixlerel.dev14664.app737692.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev14664.app737692.extra.MERGE_AND_DELETE", false);
                // Errors of merge requests are not reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    
    /**
     * Finishes downloads that were handed to AudioCacheUpdater for another cache file. On SAVED,
     * autoplay is sent in every case, but the pending set and the counter change only for a URL
     * that is still pending. For a URL already cleared by the downloader receiver, only DOWNLOADED
     * is broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev14664.app737692.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.KEY");

                if (fromUrl == null || fromUrl.length() == 0) {
                    return;
                }

                final String toPath = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (!isPending(fromUrl)) {
                    broadcastDownloaded(fromUrl, toPath);
                    return;
                }

                if (pendingUrls != null) {
                    pendingUrls.remove(fromUrl);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                broadcastDownloaded(fromUrl, toPath);

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCacheIfChanged();
                    stopForeground(true);
                }
            } else if ("com.ixlerel.dev14664.app737692.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.KEY");

                // CANCELLED and ERROR broadcast nothing; they only settle the pending entry and
                // the counter.
                if (fromUrl == null || fromUrl.length() == 0 || !isPending(fromUrl)) {
                    return;
                }

                if (pendingUrls != null) {
                    pendingUrls.remove(fromUrl);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCacheIfChanged();
                    stopForeground(true);
                }
            } else if ("com.ixlerel.dev14664.app737692.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.KEY");

                if (fromUrl == null || fromUrl.length() == 0 || !isPending(fromUrl)) {
                    return;
                }

                if (pendingUrls != null) {
                    pendingUrls.remove(fromUrl);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCacheIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Each broadcast helper below sends one local broadcast with the DEFAULT category, carrying
     * the key as FROM_URI, FILENAME or FILE; listeners in the app match on the action.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.DOWNLOADING");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.DOWNLOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.ALREADY_IN_CACHE");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastSaved(String fileName) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.SAVED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.LOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.CANCELLED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.DELETED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", fromUri);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * The state travels as its enum name, so CacheItem.State.valueOf can turn it back into the
     * state.
     */
    final void broadcastStatusChange(String fromUri, final CacheItem.State status) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.STATUS_CHANGE");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.STATUS", status.name());
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, which sends both.
     */
    final void broadcastError() {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FILE", "");
        broadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.ixlerel.dev14664.app737692.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.ERROR_MESSAGE", errorMessage);
        outIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FILE", fileName);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Sets notfound_ plus the name to true in the AudioCacheService preferences that loadAndMerge
     * reads. apply changes the in-memory value at once and writes it to disk in the background. A
     * null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    String key = "notfound_" + fileName;
                    prefsEdit.putBoolean(key, true);
                    prefsEdit.apply();
                }
            }
        }
    }
}
