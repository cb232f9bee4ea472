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
 * A service that runs operations on playlist files in the background.
 */
public class Audioplayer_1589377921_e5e2e6932c_PlaylistManager extends
		IntentService {

	/**
	 * Also names the IntentService worker thread, through the constructor below.
	 */
	public final static String TAG = Audioplayer_1589377921_e5e2e6932c_PlaylistManager.class
			.getSimpleName();
	/**
	 * Preferences file that holds the persisted status under the key "STATUS". The static getters
	 * read it from any ContextWrapper, so the status outlives this service instance.
	 */
	private final static String PREFS_NAME = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager";

	/**
	 * Android broadcast action after the expander converts the current playlist
	 * into a new one.
	 */
	public final static String BCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Android broadcast action after a playlist is loaded successfully.
	 */
	public final static String BCAST_PLAYLIST_LOADED = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Android broadcast action after a playlist is not loaded successfully.
	 */
	public final static String BCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Android broadcast action after a playlist is saved successfully.
	 */
	public final static String BCAST_PLAYLIST_SAVED = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Android broadcast action after a playlist operation fails.
	 */
	public final static String BCAST_ERROR = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.broadcast.ERROR";

	/** Android intent action to expand the current playlist */
	public static final String ACTION_EXPAND = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.action.EXPAND";

	/**
	 * Android intent action to load a playlist file.
	 */
	public static final String ACTION_LOAD = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.action.LOAD";

	/**
	 * Android intent action to cancel any tasks in progress.
	 */
	public static final String ACTION_CANCEL = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.action.CANCEL";

	/** Android intent action to save the current playlist. */
	public static final String ACTION_SAVE = "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.action.SAVE";

	/**
	 * ACTION_EXPAND needs all four string-array resource ids. A missing extra defaults to 0, and
	 * that 0 is passed straight to getStringArray.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Long extra. When absent, onHandleIntent uses one day; 0 or below turns the age check off, as
	 * createLoadIntent does.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Only written into outgoing broadcasts; incoming intents never supply it here.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * True if the expanded playlist should be saved right after expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds the operation status that is broadcast back to the clients.
	 */
	public static final String EXTRA_STATUS = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Playlist maintained by this service. All expanded playlists results go here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread.
	 * volatile lets a cancel reach the instance currently running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by ACTION_CANCEL and never cleared. Later load and expand intents handled by this
	 * instance are then treated as cancelled; save intents are not.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last reader or writer, since savePlaylist reuses this field. That is why onDestroy
	 * leaves it alone while SAVING.
	 */
	private volatile Playlist.PlaylistFile loader;
	private LocalBroadcastManager broadcastManager;

	/** Current status of loading or expanding a playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Sets the playlist currently maintained by this service. */
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		// Static, so the value is shared by every service instance and by the callers of
		// getCurrentPlaylist.
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns the playlist currently maintained by this service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Android creates services through a no-argument constructor.
	 */
	public Audioplayer_1589377921_e5e2e6932c_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves a save in flight alone. Only a load that is running or pending is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called when a client sends an intent to the service via
	 * {@code Context#startService(Intent)}. Handles {@link #ACTION_CANCEL}
	 * right away; all other intents are queued for the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. Cancelling here
			// reaches the running job instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Does the work of loading/saving/expanding a playlist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;

			if (ACTION_LOAD.equals(action)) {
					// LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
					// read.
					setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null result, so a cancelled load sends BCAST_ERROR with
					// CANCELLED_LOADING, not BCAST_PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status sent is whatever loadPlaylist left, such as STALE or NOT_FOUND.
					if (playlist == null) {
							broadcastBad(filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// broadcastOk also makes this the current playlist.
					broadcastOk(filename, playlist);
				}

			} else if (ACTION_EXPAND.equals(action)) {

					setStatus(PlaylistStatus.EXPANDING);
				final Resources resources = getResources();
				// Local snapshot, so the static field can be replaced during expansion without
				// affecting this run.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts after expansion.
				final String playlistId = originalPlaylist.id;

				final int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean autoSave = !"".equals(destFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (resources != null) {
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					if (expander != null) {
						final String[] filenames = resources.getStringArray(filesResid);
						final String[] titles = resources.getStringArray(titlesResid);
						final String[] descriptions = resources.getStringArray(descriptionsResid);
						final String[] trackTypes = resources.getStringArray(trackTypesResid);
						expander.path = originalPlaylist.assetFolder;
						expander.saveMode = originalPlaylist.saveMode;
						expander.playbackOrder = originalPlaylist.playbackOrder;
						expander.repeatMode = originalPlaylist.repeatMode;
						playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();

					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// A cancel from onStartCommand can arrive while addTracks runs. Checking it here
				// keeps currentPlaylist from being replaced by a cancelled expansion.
				if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the original playlist, before currentPlaylist is swapped.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (playlist != null) {
						currentPlaylist = playlist;

						final Intent msgIntent = new Intent();
						msgIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(msgIntent);
					}
					// Saving moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (autoSave) {
						savePlaylist(playlist, destFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
				final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, destFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads the current playlist from a URI or file path.
	 * 
	 * @param sourceUriOrFilePath
	 *            URI or file path of the playlist.
	 * @param maxAgeMillis
	 *            Maximum allowable age of a saved playlist file.
	 * @return The loaded playlist .
	 */
	private Playlist loadPlaylist(
			final String sourceUriOrFilePath, final long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so read time does not count toward the age. Example:
				// maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms old gives STALE. A
				// timestamp in the future (negative age) is STALE too.
				final long now = System.currentTimeMillis();
				loader.load(this, sourceUriOrFilePath);
				// A cancelled or failed read returns null and leaves the status as the caller set
				// it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileAge = now- loader.timestamp;
					if (maxAgeMillis > 0
							&& (fileAge < 0 || fileAge > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the given playlist to a file.
	 * 
	 * @param playlistToSave
	 *            Playlist instance to save.
	 * @param destFilePath
	 *            The playlist is saved to this file path.
	 */
	private void savePlaylist(
			final Playlist playlistToSave, final String destFilePath) {
		boolean ok = (playlistToSave != null) && (destFilePath != null)
				&& (!"".equals(destFilePath));
		if (ok) {
				setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, so onStartCommand and onDestroy see the writer.
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, destFilePath);
					ok = true;
						setStatus(PlaylistStatus.SAVED);
					broadcastSaved(destFilePath);
				} catch (final IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		// Covers both a null or empty argument and a failed write.
		if (!ok) {
				setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilePath, null);
		}
	}

	private void broadcastBad(final String filename) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the enum name, so PlaylistStatus.valueOf turns it back into the status.
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msgIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msgIntent);
	}

	private void broadcastOk(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent msgIntent = new Intent();
			msgIntent.setAction(BCAST_PLAYLIST_LOADED);
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			msgIntent.putExtra(EXTRA_FILENAME, filename);
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(msgIntent);
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BCAST_PLAYLIST_SAVED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msgIntent);
	}

	/**
	 * Updates the status of the most recent loading/saving operation and saves
	 * the value persistently.
	 * 
	 * @param newStatus
	 *            New status value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Persisted on every change. commit writes synchronously, so getStatus sees the value at
		// once.
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Saves a status to preferences
	 */
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns the persisted status of the most recent loading/saving
	 * operation.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name must match a constant. valueOf throws for an unknown name, for
			// example after an enum constant is renamed.
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Returns true if the most recent operation is an expansion still
	 * running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the most recent loading/expanding operation was still
	 * running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// EXPANDING counts as well as LOADING.
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the most recent saving/expanding operation was still
	 * running.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;

		final PlaylistStatus status = getStatus(contextWrapper);
		// LOADING does not count as busy.
		result = status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;

		return result;
	}

	/**
	 * Creates a generic playlist loading intent for this particular service.
	 * 
	 * @param context
	 *            Calling context instance.
	 * @param sourceUriOrFilePath
	 *            Pathname to load.
	 * @return A new Intent object.
	 */
	static Intent createLoadIntent(final Context context,
			final String sourceUriOrFilePath) {
		final Intent i = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589377921_e5e2e6932c_PlaylistManager.class);
		i.putExtra(Audioplayer_1589377921_e5e2e6932c_PlaylistManager.EXTRA_FILENAME,
				sourceUriOrFilePath);
		// 0 turns the age check off, so a saved file loads however old it is.
		i.putExtra(Audioplayer_1589377921_e5e2e6932c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return i;
	}

	/** Prefix for all LocalBroadcast* messages. */
	public static String getActionPrefix() {
		// Matches the BCAST_ and ACTION_ constants only. The EXTRA_ keys use a shorter prefix.
		return "com.ixlerel.dev14664.app737692.Audioplayer_1589377921_e5e2e6932c.PlaylistManager.";
	}
}
