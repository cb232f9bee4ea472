/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared across the process, and reports each
 * outcome as a local broadcast. A load reads a named playlist file through a PlaylistFile and may
 * reject it by age. An expand needs a playlist already in place from a load or setCurrentPlaylist,
 * builds a larger one from four string-array resources, and can then save it. Every status change
 * is written to shared preferences so other components can poll it through the static getStatus
 * helpers. A cancel request is seen on the main thread in onStartCommand and sets volatile flags
 * that the worker checks once its current step returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589380694_92360a1489_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app737692.Audioplayer_1589380694_92360a1489.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app737692.Audioplayer_1589380694_92360a1489.PlaylistManager";
    private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Default maximum playlist age: one day.
     */
    private static final long MAX_AGE_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them from the main thread; savePlaylist also reuses loader for the file being
     * written.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; load and expand read it to choose a CANCELLED status instead
     * of reporting success.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status persisted by setStatus; used for broadcast extras and to
     * stop onDestroy from cancelling a save.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so the playlist outlives each service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    /**
     * If an expand or load service has already run, the playlist will have been
     * stored statically in the PlaylistManager class.
     * Other classes can get the current playlist from the static field
     * (using the {@link #getCurrentPlaylist()} static accessor.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589380694_92360a1489_PlaylistManager() {
        super("Audioplayer_1589380694_92360a1489_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the preferences keep whatever an earlier
        // run wrote until setStatus is called.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; receivers must register with this same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is marked cancelled only when the status is not SAVING, because during a save the
        // loader field holds the file being written.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while the worker is busy with an earlier request; the intent is
            // still queued by super and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // After this, onDestroy repeats the cancellation for any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The intent being processed in the background
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the caller gives no extra; createLoadIntent passes 0,
                // which turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECONDS);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so a playlist that
                    // finished loading just before a cancel is dropped and currentPlaylist stays
                    // unchanged; a cancelled expander left over from an earlier request also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Now broadcast that it's loaded.
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            //Intent.CATEGORY_DEFAULT allows the broadcast to be received
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else {
                        // A null playlist without cancellation means stale, not found, an IO error
                        // or a failed load, and the status extra tells which; for example a file
                        // older than maxAge sends NOT_LOADED with STALE, while a failed load
                        // leaves the status at LOADING.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        //Intent.CATEGORY_DEFAULT allows the broadcast to be received
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from an earlier load or setCurrentPlaylist; with none it
                // reports ERROR_EXPANDING with neither filename nor ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured before expansion so error broadcasts can still name the original
                    // playlist after the local variable is replaced or cleared.
                    final String playlistId = playlist.id;
                    final int arrFilesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int arrTitlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int arrDescriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int arrTrackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Needs the extra set to true and a filename that is not empty; a null
                    // filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The asset folder, save mode, playback order and repeat mode are
                            // copied from the current playlist onto the expander before expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] arrFiles = res.getStringArray(arrFilesResID);
                                final String[] arrTitles = res.getStringArray(arrTitlesResID);
                                final String[] arrDescriptions = res.getStringArray(arrDescriptionsResID);
                                final String[] arrTrackTypes = res.getStringArray(arrTrackTypesResID);
                                expander.path = playlist.assetFolder;
                                expander.saveMode = playlist.saveMode;
                                expander.playbackOrder = playlist.playbackOrder;
                                expander.repeatMode = playlist.repeatMode;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
                            } else playlist = null;
                        } else playlist = null;
                    }
                    // An expander cancelled mid-expand reports CANCELLED_EXPANDING with the ID
                    // captured before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // Now broadcast that it's expanded.
                        if (playlist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            //Intent.CATEGORY_DEFAULT allows the broadcast to be received
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist with the expanded one before the
                            // broadcast goes out.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs on the same worker thread before the next queued request
                        // and sends its own SAVED or error broadcast.
                        if (shouldSave) savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if there is none, or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handle a load playlist request.
     * @return the loaded Playlist, or <code>null</code> if loading
     * was cancelled, failed or the playlist is stale
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load runs.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load so the time spent reading the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled or failed loader returns null without changing the status, which
                // then stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less turns the check off; otherwise, with maxAge one day
                    // (86,400,000 ms) and a timestamp 90,000,000 ms before now, the age exceeds
                    // maxAge and gives STALE, and a timestamp later than now gives a negative age,
                    // which is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, not stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Handle a save playlist to internal storage request.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path; any failed precondition or IOException
                // falls through to ERROR_SAVING and an error broadcast, which leaves out a null
                // filename.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Each transition is persisted at once so other components polling getStatus track the
        // worker's progress.
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String keyName, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, newStatus.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted enum name, giving UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * Judged from the persisted status, so it reflects the last transition any service instance
     * wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1589380694_92360a1489_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                filename);
        // An age of 0 turns the staleness check off, so loads started from this intent accept a
        // file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        //Intent.CATEGORY_DEFAULT allows the broadcast to be received
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError(String filename, String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        //Intent.CATEGORY_DEFAULT allows the broadcast to be received
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always attached; filename and playlist ID are added only when not null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every action and broadcast name in this class begins with this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

}
