/*
 * Runs playlist load, expand and save jobs on a background worker, one queued intent at a time,
 * and reports each outcome as a local broadcast. A load reads a playlist file and rejects it if it
 * is older than a maximum age. An expand builds a new playlist from four string-array resources
 * and can then save it. A save writes the shared current playlist to a named file. Successful
 * loads and expansions replace a static current playlist that other code reads and sets through
 * package-level accessors. Each step records a PlaylistStatus both in a field and in shared
 * preferences, while a cancel intent is acted on as soon as it arrives rather than waiting in the
 * queue.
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

public class Audioplayer_1589379572_7be70b42d0_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name below, which getActionPrefix hands out so
     * receivers can build matching names.
     */
    private static final String ACTION_BASE = "com.ixlerel.dev14664.app737692.Audioplayer_1589379572_7be70b42d0.PlaylistManager.";
    /**
     * Preferences file for the persisted status; in this class the only key written to it is
     * PREF_STATUS.
     */
    protected static final String PREFS_NAME = "com.ixlerel.dev14664.app737692.Audioplayer_1589379572_7be70b42d0.PlaylistManager";
    protected static final String PREF_STATUS = "STATUS";
    protected static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    protected static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    protected static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    protected static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /**
     * Added to every broadcast; a receiver's IntentFilter must also list this category, or the
     * broadcast does not match it.
     */
    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it is shared by every instance of the service and outlives each job while the
     * process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file task of the most recent load or save, replaced each time, so cancellation and
     * onDestroy can reach the one in progress.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the last status; sendErrorBroadcast and the NOT_LOADED broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1589379572_7be70b42d0_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1589379572_7be70b42d0_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1589379572_7be70b42d0_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster is ready for every
        // handler below.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running file task is marked cancelled unless the status is SAVING, so a
        // save in progress is not flagged; a running expand is cancelled regardless.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
            fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread even while onHandleIntent is busy on the
            // worker, so a cancel set here reaches the job that is running instead of waiting
            // behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still queued by super, reaches onHandleIntent later and is ignored
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is one day. A value of 0 or less turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends the load with ERROR_LOADING before any file is
                // read.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so even a playlist loaded in full
                    // is dropped here and currentPlaylist is left unchanged.
                    if (cancelled ||
                            (fileTask != null && fileTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        // should quit...
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            currentPlaylist = playlist;

                            // signal successful playlist load
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // signal playlist load done (but not loaded this time...)
                        final Intent broadcastIntent = new Intent();
                        // The status extra tells why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the file task failed without
                        // throwing.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(BROADCAST_CATEGORY);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    // Captured before expanding so that each error broadcast names the playlist
                    // that was being expanded.
                    String id = playlist.id;

                    // Each resource id is 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        // should quit...
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // expand playlist
                        final Resources res = getResources();
                        if (res != null) {
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null) {
                                // retrieve playlist definitions: files/titles/descs/types
                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descs[] = res.getStringArray(descsResId);
                                final String trackTypes[] = res.getStringArray(typesResId);
                                final Playlist.PlaylistExpander expander = expandTask;
                                // The expander reuses the current playlist's asset folder, save mode,
                                // order and repeat mode, so the expanded result keeps them.
                                expander.path = playlist.assetFolder;
                                expander.saveMode = playlist.saveMode;
                                expander.playbackOrder = playlist.playbackOrder;
                                expander.repeatMode = playlist.repeatMode;
                                // The four arrays are read from the resource ids above and passed
                                // as a set, and build returns a new playlist rather than changing
                                // the current one.
                                expanded = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result, so currentPlaylist keeps its
                    // unexpanded value.
                    if (expandTask != null && expandTask.isCancelled()) {
                        // quit this job by user's request!
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // signal successful playlist expansion
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            // The expanded playlist replaces the shared current one before its id
                            // is broadcast.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Status moves on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, each outcome sent as its own broadcast.
                        if (saveAfterExpanding) {
                            // save expanded playlist to storage
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, failed, cancelled
     * or too old; the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // Taken before load, so the time spent reading does not count towards the file's
                // age.
                final long timeNow = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.isCancelled() || fileTask.isFailed()) {
                    // failed to load file
                } else {
                    final long fileAgeMillis = timeNow - fileTask.timestamp;
                    // Example with the one-day default: a timestamp two days old gives 172800000
                    // ms, which exceeds 86400000, so the file is STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    if (maxAgeMillis > 0l && (fileAgeMillis < 0l || fileAgeMillis > maxAgeMillis)) {
                        // file has been outdated...
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only when it is fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the given playlist to filename and finishes with either SAVED plus a saved broadcast,
     * or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces fileTask with one wrapping the playlist, so a cancel during the save
            // targets this task.
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    // Returning here skips the error reporting below, which is reached only if the
                    // save throws.
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The status is persisted so getStatus can report it to components that have no reference to
     * this instance.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(Audioplayer_1589379572_7be70b42d0_PlaylistManager.PREF_STATUS, status);
    }

    /**
     * Stores the enum by name, which getStatus turns back into a constant with valueOf.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call after updateStatus returns
                // sees the new value. It runs off the main thread here.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance, so it works without a reference to the
     * service; if nothing has been stored yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audioplayer_1589379572_7be70b42d0_PlaylistManager.PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1589379572_7be70b42d0_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both checks read the persisted status, so they reflect only the latest update, not whether
     * the service is still alive.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 turns the staleness check off, so
     * a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589379572_7be70b42d0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Includes the current status name so receivers can tell which step failed; the filename and
     * playlist id extras are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Exposes the shared prefix that the action and broadcast names are built from.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
