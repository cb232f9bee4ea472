/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A static field holds the playlist that expand
 * and save work on, and a successful load or expand replaces it. Each step's status is kept in a
 * volatile field and also written to shared preferences, so other components can poll it through
 * getStatus and the is* helpers without binding to the service. Cancel requests skip the queue:
 * onStartCommand sets a flag and cancels the running file loader or expander, and onHandleIntent
 * checks those markers after each long step.
 */
package com.ixlerel.dev14664.app737692;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service handles everything asynchronously which has something to do with the current playlist:
 * <ul>
 * <li>Load a playlist</li>
 * <li>Expand a playlist</li>
 * <li>Save a playlist</li>
 * <li>Cancel loading or expanding</li>
 * </ul>
 */
public class Audioplayer_1589380893_97c17ef271_PlaylistManager extends IntentService {

    // Different accepted actions:
    public static final String ACTION_PREFIX = "com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.";

    /**
     * Matched against the intent action in onHandleIntent; CANCEL is also caught earlier in
     * onStartCommand so it can reach a job that is already running.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Different broadcast intent actions (sent by this service):
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist; it carries the status name, such as STALE or
     * NOT_FOUND, so receivers can tell why. Errors go out under ACTION_PREFIX + "broadcast.ERROR",
     * which is built inline in broadcastError.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Intent extra constants:
    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME";
    /**
     * The four resource id extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the FILENAME extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the PlaylistStatus name as it stood when the broadcast was built.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.STATUS";

    // Preferences:
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager";
    /**
     * setStatus writes under this key and getStatus reads it, returning UNKNOWN when it is absent.
     */
    static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; read by expand and save, and replaced after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate and used for every broadcast, so results stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Current status:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand writes it and the worker thread reads it. It is only ever
     * set to true, so once a cancel arrives, later load and expand requests handled by this
     * instance report as cancelled.
     */
    private volatile boolean cancelRequested;

    // Current playlist file:
    private volatile Playlist.PlaylistFile playlistFile;

    // Current playlist expander:
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Package-level access to the shared playlist for other components.
     */
    static void setCurrentPlaylist(Playlist currentPl) {
        currentPlaylist = currentPl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates a new PlaylistManager.
     */
    public Audioplayer_1589380893_97c17ef271_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589380893_97c17ef271_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is writing, the file object belongs to that save, so it is left alone; any
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {  // Do not interrupt saving!
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                // The state is set directly; load is expected to notice the CANCELLED state and
                // stop.
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while queued intents wait for the worker;
        // handling CANCEL here lets it stop a job already in progress instead of waiting behind
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {  // We need to handle CANCEL differently because it runs in another thread.
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels the loader and expander
            // again.
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // ### LOAD

                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Validate file name:
                if (fileName == null || "".equals(fileName)) {
                    // Status is set before broadcastError because the broadcast reads the status
                    // field.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // loadPlaylist sets the status itself, to FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Report cancellation:
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // A cancelled expander left from an earlier request in this instance also
                    // makes this load report CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Broadcast result:
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the loaded one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The playlist could not be loaded, e.g. because it is too old or was not found.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, e.g. STALE when the file was
                    // too old.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // ### EXPAND

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so the expansion keeps working on the same playlist even if the
                // shared field changes meanwhile.
                Playlist plToExpand = currentPlaylist;
                Playlist expandedPl = null;
                // Validate playlist to expand:
                if (plToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept for the error broadcasts sent after the expansion.
                final String plToExpandPlaylistId = plToExpand.id;

                // Get extras:
                int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so this can be true with no name;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand unless cancellation was requested:
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plToExpand.id);
                    return;
                } else if (plToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.title);
                        if (playlistExpander != null) {
                            // Load arrays:
                            String[] files = res.getStringArray(fileListResId);
                            String[] titles = res.getStringArray(titleListResId);
                            String[] descriptions = res.getStringArray(descListResId);
                            String[] types = res.getStringArray(typeListResId);

                            // Copying these settings makes the expanded playlist keep the source
                            // playlist's path, save mode, order and repeat mode.
                            playlistExpander.path = plToExpand.assetFolder;
                            playlistExpander.saveMode = plToExpand.saveMode;
                            playlistExpander.playbackOrder = plToExpand.playbackOrder;
                            playlistExpander.repeatMode = plToExpand.repeatMode;

                            // Expand!
                            expandedPl = playlistExpander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Report cancellation of the expander:
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_EXPANDING even when expand still returned something.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plToExpandPlaylistId);
                    return;
                }

                // Broadcast result:
                if (expandedPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(plToExpand);
                    // Broadcast new playlist id:
                    if (expandedPl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPl;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save
                    if (saveAfterExpanding) {
                        // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        savePlaylist(expandedPl, filename);
                    }
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plToExpandPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // ### SAVE

                setStatus(PlaylistStatus.SAVING);

                // Save currently active playlist:
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // ### CANCEL

                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename       The name of the playlist file.
     * @param maxAgeMillisec Older playlists will be ignored. Set to 0 to ignore age.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Stays null when loading is cancelled, fails, is too old or throws; the status tells
        // these cases apart.
        Playlist result = null;

        // Kept in the field so a cancel request can reach the loader while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {  // Need to catch exceptions:

                // Time is taken before loading, so the age is measured from when the load began.
                long timeLoaded = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // Nothing is returned if loading was cancelled or failed:
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // The playlist will not be returned if it is too old.
                    long age = timeLoaded - playlistFile.timestamp;
                    // Example: with maxAgeMillisec 86,400,000 (one day) and a timestamp 90,000,000
                    // ms before timeLoaded, age exceeds the limit and the file is STALE; a
                    // negative age, meaning a timestamp in the future, is also stale. A limit of 0
                    // skips both tests.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null name or empty name skip to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy, which sees status SAVING, leaves this save
            // running.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is persisted on every change so other components can query it through getStatus.
     * Every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcasts read it right after.
        this.status = newStatus;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * @param key   Identified name for stored data.
     * @param value Status to store.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        // Store data to shared preferences:
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on and before any broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf accepts only constant names,
     * which storeStatus always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper cont) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cont.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the stored status, so it works from any component with a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper cont) {
        return getStatus(cont) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for the two in-progress states; finished or failed states give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cont) {
        PlaylistStatus status = getStatus(cont);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cont) {
        PlaylistStatus status = getStatus(cont);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an already configured intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service with ACTION_LOAD.
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1589380893_97c17ef271_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Since 0 turns off the age check in loadPlaylist, a load built here accepts a file of any
        // age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);  // 0: ignore age.
        return result;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        // Receivers must register for ACTION_PREFIX + "broadcast.ERROR" to get these.
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, so this carries the reason for the error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets receivers build action names such as the error broadcast from the shared prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
