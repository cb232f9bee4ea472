/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand before they are queued.
 * Each step writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so
 * other components can poll progress through the static getStatus helpers. Results go out as local
 * broadcasts whose extras carry the file name, the playlist id or the status that explains a
 * failure. A static current playlist is shared across service instances: expand and save read it,
 * and it is replaced just before the loaded and expanded broadcasts are sent.
 */
package com.ixlerel.dev14664.app737692;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager extends IntentService {
    /**
     * Set in onCreate. Every broadcast goes through it, so results reach only receivers registered
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it.
     */
    static final public String ACTION_PREFIX = "com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent for bad input, cancellation and failed expand or save. Its EXTRA_STATUS names which of
     * these happened.
     */
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * The file and expander for the work in progress. They are volatile because onStartCommand and
     * onDestroy run on the main thread and cancel them while onHandleIntent uses them on the
     * worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance. Other classes set and read it through the
     * package-private accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Only a cancel intent sets this, and nothing here clears it. For the rest of this instance's
     * life every later load or expand also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value that setStatus also wrote to preferences. The error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager() {
        // The name given to super labels the service's worker thread.
        super(Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Any other pending or running file operation is marked
        // cancelled when the service goes away, and the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with earlier work. The cancel intent is still passed to
        // super, so it is also queued and later reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service without waiting for queued
                // intents, and onDestroy then repeats the cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before the file name is checked, so an empty or null name
                // moves it straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent passes 0 instead, which turns off the
                // age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked after loading because loadPlaylist may already have
                    // set FRESH or STALE. The cancelled status replaces that, and the loaded
                    // playlist is dropped.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        sendPlaylistLoadedBroadcast(fileName, playlist);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the file reports cancel or
                        // failure without throwing.
                        sendPlaylistNotLoadedBroadcast(fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so the whole expansion works on the same
                // playlist even if the field is replaced meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                // A missing id extra gives 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException. Callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name. A null name passes this test,
                // but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean save = !"".equals(expandedFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source playlist's asset folder, save
                            // mode, playback order and repeat mode.
                            expander.path = playlistToExpand.assetFolder;
                            expander.saveMode = playlistToExpand.saveMode;
                            expander.playbackOrder = playlistToExpand.playbackOrder;
                            expander.repeatMode = playlistToExpand.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancel during expansion wins
                // even when build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist.
                    // sendPlaylistExpandedBroadcast then makes the expanded playlist current, and
                    // only after that is it saved.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    sendPlaylistExpandedBroadcast(expandedPlaylist);
                    if (save) {
                        savePlaylist(expandedPlaylist, expandedFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment. A null current playlist or an
                // empty name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        // Stored in the field rather than a local, so a cancel or onDestroy on the main thread can
        // mark this load cancelled.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before load, so time spent reading the file does not add to
                // the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled or failed load that does not throw leaves the status at LOADING and
                // returns null.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A max age of 0 or less accepts any age. A negative age, meaning a
                    // save time after now, counts as stale. Example: max 86,400,000 and a
                    // file saved 25 hours ago gives age 90,000,000, which is STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before it becomes current, which
                        // happens later in sendPlaylistLoadedBroadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must come before the
                // general one to report NOT_FOUND separately.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null name or an empty name skips straight to the shared error path at
        // the end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile makes this save the file operation that onDestroy looks at.
            // Because the status is SAVING, onDestroy does not cancel it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                    // The return keeps success out of the error broadcast below. An IOException
                    // falls through to that broadcast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager";

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs and before getStatus is called from elsewhere.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved yet. The stored text always comes from name()
     * in saveStatus. A value matching no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus loaded = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            final String key = "STATUS";
            if (prefs.contains(key)) {
                loaded = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return loaded;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent addressed to this service. Pass it to startService to queue a
     * load.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because every category on an intent
        // has to appear in the filter for it to match. The same holds for each broadcast below.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name and playlist id are added only when non-null, so receivers must handle either
     * one being absent.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoadedBroadcast(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes current before the broadcast is sent, so a receiver that
            // calls getCurrentPlaylist sees it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoadedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
