/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time.
 * It reports each outcome through local broadcasts and writes a status to shared preferences so
 * that other components can poll it through the static queries. Cancel requests are caught in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and marks the active
 * loader or expander cancelled so the worker can notice. A successful load or expand publishes its
 * result in the static currentPlaylist, which expand also uses as its template and save writes
 * out. An expand or save therefore needs a prior load or a call to setCurrentPlaylist.
 */
package com.ixlerel.dev14664.app737692;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589379266_d176ba4165_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; the
	 * constructor sets it to UNKNOWN without persisting it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader or saver from the most recent load or save, so cancel and onDestroy act on
	 * whichever of them ran last.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audioplayer_1589379266_d176ba4165_PlaylistManager() {
        super("Audioplayer_1589379266_d176ba4165_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone so a file write is not interrupted; a pending or
		// running load is only marked cancelled.
		if (this.status != PlaylistStatus.SAVING && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) 
			this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) this.expander.cancel();
		super.onDestroy();
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        String action = intent.getAction();
	        // Cancel is handled here because onHandleIntent would only reach the cancel intent
	        // after the current work ends; the flag stays set for the rest of this service
	        // instance.
	        if (ACTION_CANCEL.equals(action)) {
	        	this.cancelled = true;
	    		if (this.loader != null) this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	    		if (this.expander != null) this.expander.cancel();
	        	stopSelf();
	        }
        } 
        // The cancel intent is still queued by super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day; createLoadIntent passes 0, which turns the
				// age check off.
				long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
		        	this.setStatus(PlaylistStatus.ERROR_LOADING);
			        this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxPlaylistAge);
					// A cancel from any of the three sources wins, giving CANCELLED_LOADING and an
					// error broadcast even if a playlist was read.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) 
							|| ((this.expander != null) && this.expander.isCancelled())) {
				    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);			
				        this.broadcastError(filename, null);
				    } else {
				    	if (playlist != null) {
				    		if (playlist != null) {
						        Intent intentPlaylistLoaded = new Intent();
						        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = playlist;
						        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        this.broadcaster.sendBroadcast(intentPlaylistLoaded);
				    		}
				    	} else {
					        // At this point the status is whatever loadPlaylist left: STALE,
					        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
					        // without throwing.
					        Intent intentPlaylistNotLoaded = new Intent();
					        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
					        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					        this.broadcaster.sendBroadcast(intentPlaylistNotLoaded);
				    	}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				// Expand the template playlist in memory, notify the listener(s) and optionally save the result
				this.setStatus(PlaylistStatus.EXPANDING);
				// Our PlaylistExpander instance is initiated by the current playlist.
				Playlist plTemplate = currentPlaylist;
				if (plTemplate == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					Playlist plExpanded = null;
					// Kept so the cancel and error broadcasts below name the template, even after
					// currentPlaylist changes.
					String inputPlaylistId = plTemplate.id;
					// Resource ids of the arrays describing the tracks
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Guard against cancellation
					if (this.cancelled) {
				    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
				        this.broadcastError(null, plTemplate.id);
				        return;
					} else if (plTemplate != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Stored in the field so that a cancel arriving during expand can
							// reach it; it copies the template's folder, save mode, order and
							// repeat mode.
							this.expander = new Playlist.PlaylistExpander(plTemplate.id, plTemplate.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrResId);
								String[] types = res.getStringArray(typesResId);
								this.expander.path = plTemplate.assetFolder;
								this.expander.saveMode = plTemplate.saveMode;
								this.expander.playbackOrder = plTemplate.playbackOrder;
								this.expander.repeatMode = plTemplate.repeatMode;
								plExpanded = this.expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Guard against cancellation
					if ((this.expander != null) && this.expander.isCancelled()) {
				    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
				        this.broadcastError(null, inputPlaylistId);
					} else if (plExpanded != null) { // succeeded
				    	this.setStatus(PlaylistStatus.EXPANDED);			
				        // AudioService receives the template, before currentPlaylist is replaced.
				        AudioService.onPlaylistExpanded(plTemplate);
						if (plExpanded != null) {
					        Intent intentPlaylistExpanded = new Intent();
					        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					        // Set before the broadcast, so receivers that call getCurrentPlaylist
					        // see the expanded playlist.
					        currentPlaylist = plExpanded;
					        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, plExpanded.id);
					        this.broadcaster.sendBroadcast(intentPlaylistExpanded);
						}
						if (saveAfterExpanding) {
							// Saving moves the status from EXPANDED on to SAVED or ERROR_SAVING.
							this.savePlaylist(plExpanded, filename);
						}
					} else { // failed to expand
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);			
				        this.broadcastError(null, inputPlaylistId);
					}	
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist end in ERROR_SAVING.
				Playlist plCurrent = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(plCurrent, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * recent enough; otherwise it returns null with a status set. For example, with maxAgeMillis
	 * 86,400,000 and a timestamp two days old, age is 172,800,000, which is over the limit, so the
	 * result is STALE. A timestamp in the future (age < 0) is stale too, and a maxAgeMillis of 0
	 * or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
			    // Taken before the load, so the time spent reading the file does not count toward
			    // the age.
			    long now = System.currentTimeMillis();
			    this.loader.load(this, filename);
			    if (!this.loader.isCancelled() && !this.loader.isFailed()) {
				    long age = now - this.loader.timestamp;
				    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) { // stale
				    	this.setStatus(PlaylistStatus.STALE);			
			    	} else {
			    		playlist = this.loader.toPlaylist(this);
					    this.setStatus(PlaylistStatus.FRESH);	
					    AudioService.onPlaylistLoaded(playlist);
			    	}
			    }
			} catch (FileNotFoundException e) {
		    	// Must come before the IOException catch, since FileNotFoundException is a
		    	// subclass of it.
		    	this.setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException e) {
				e.printStackTrace();
		    	this.setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		return playlist;
	}

	/**
	 * A null or empty filename, a null playlist or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. The loader field is replaced so that cancel acts on this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
			    	this.setStatus(PlaylistStatus.SAVED);			
			        this.broadcastSaved(filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
	    	this.setStatus(PlaylistStatus.ERROR_SAVING);			
	        // With a null filename the error broadcast simply carries no filename extra.
	        this.broadcastError(filename, null);
		}
	}

	/**
	 * Each status change is persisted so that getStatus, called from any context, sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.persistStatus(KEY_STATUS, this.status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
	            editor.putString(key, value.name());
	            // commit writes synchronously, so once setStatus returns the stored value matches
	            // the field; callers here run on the worker thread.
	            editor.commit();
            }
        }
	}

	/**
	 * Returns UNKNOWN if no status was ever written. The stored value persists across process
	 * restarts, so it reports the last status written even if that run ended mid-task. valueOf
	 * throws IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent to this service; the zero max age makes loadPlaylist skip the
	 * staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589379266_d176ba4165_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load
        return intent;
	}
	
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the action and broadcast names; the extras use a separate EXTRA_PREFIX.
     */
    public static String getActionPrefix() { return "com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager."; }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app737692.PlaylistManager.extra."; 
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int, so there is no overflow before the
	 * value is widened to long.
	 */
	private static final int MILLISECS_IN_DAY = 1000 * 60 * 60 * 24; // 1 day
	public static final long MAX_AGE_DEFAULT_MILLISECS = MILLISECS_IN_DAY; // 1 day
	private static final String PREFS_FILENAME = "com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

}
