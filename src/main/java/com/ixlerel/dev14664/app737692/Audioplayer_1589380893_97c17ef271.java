package com.ixlerel.dev14664.app737692;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1589380893_97c17ef271 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable hands it this
     * activity and the key "material".
     */
    private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the audio service's current track. Every step reads through the activity field, so it
     * must point at a live activity with a playlist and cache service before execute; the result
     * is a Boolean that is true when any record was rewritten, which onPostExecute turns into a
     * list redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1589380893_97c17ef271 activity;

        /**
         * Runs on the main thread with the Boolean from doInBackground; the adapter is told to
         * rebind only when that value is true, the task was not cancelled and the list view still
         * exists, so a pass that changed nothing costs no redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updateNeeded;

            updateNeeded = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Two loops share the same file checks: the first also writes playback states because an
         * audio service is connected, the second only verifies downloaded files. Nothing happens
         * unless both the playlist and the cache service are present, and the result then stays
         * false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean added;
            boolean downloadEnabled, streamingEnabled;

            // added becomes true whenever a cache record is written, and that single flag decides
            // whether the list is redrawn afterwards.
            added = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // downloadEnabled decides whether a downloaded file may count as valid;
                // streamingEnabled decides whether queued items are started downloading during
                // this pass.
                downloadEnabled = CachePrefs.isCacheEnabled();
                streamingEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlayingPlaylist;

                    // Playback states are applied only when the service is playing this same
                    // playlist; otherwise AudioItem.empty() stands in as the item every row is
                    // compared against.
                    isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem;
                    final int count;

                    currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();

                    added = false;

                    // Checking isCancelled at the top of each iteration lets cancel(true) from
                    // onStop end the pass between items instead of finishing the whole list.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item;

                        item = activity.playlist.getItem(i);
                        // Null entries are skipped rather than aborting the pass.
                        if (item == null) {
                            continue;
                        }

                        final String filenameOrUrl;
                        final boolean itemEquals;

                        filenameOrUrl = item.uri;
                        itemEquals = item.matches(currentItem);

                        // Only items that already have a cache record are reconciled; uncached
                        // items can still receive a playback state further down.
                        if (activity.audioCacheService.isCached(filenameOrUrl)) {
                            boolean validCache;
                            final CacheItem cacheItem;

                            cacheItem = activity.audioCacheService.getCacheItem(filenameOrUrl);

                            // A record flagged as downloaded stays so only while caching is
                            // enabled, it has a non-empty file name and that file exists;
                            // otherwise the flag is cleared. Example: with caching switched off,
                            // every downloaded record is reset by this pass.
                            if (cacheItem.downloaded) {
                                validCache = downloadEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!validCache) {
                                    activity.audioCacheService.setDownloaded(filenameOrUrl, false);
                                    added = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                validCache = downloadEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (validCache) {
                                    activity.audioCacheService.setDownloaded(filenameOrUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(filenameOrUrl, CacheItem.State.NONE);
                                }
                                added = true;
                            }

                            final CacheItem.State state;

                            // The state is read from the cacheItem fetched before the writes
                            // above.
                            state = cacheItem.state;
                            // Queued items start downloading only when auto-download is on and the
                            // item is cacheable and not a live stream; live streams stay queued.
                            if (streamingEnabled && state == CacheItem.State.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                if (!isPlayingPlaylist || !itemEquals) {
                                    activity.audioCacheService.setStatus(filenameOrUrl, CacheItem.State.STOPPED);
                                    added = true;
                                }
                            }
                        }

                        // The current item's record then follows the live service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service leaves the
                        // record as it is.
                        if (isPlayingPlaylist && itemEquals) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(filenameOrUrl, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(filenameOrUrl, CacheItem.State.PLAYING);
                                }
                                added = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(filenameOrUrl, CacheItem.State.PAUSED);
                                added = true;
                            }
                        }
                    }
                } else {
                    final int count;

                    count = activity.playlist.size();

                    added = false;

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String filenameOrUrl;

                        filenameOrUrl = item.uri;
                        if (activity.audioCacheService.isCached(filenameOrUrl)) {
                            boolean validCache;
                            final CacheItem cacheItem;

                            cacheItem = activity.audioCacheService.getCacheItem(filenameOrUrl);

                            if (cacheItem.downloaded) {
                                validCache = downloadEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!validCache) {
                                    activity.audioCacheService.setDownloaded(filenameOrUrl, false);
                                    added = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                validCache = downloadEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (validCache) {
                                    activity.audioCacheService.setDownloaded(filenameOrUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(filenameOrUrl, CacheItem.State.NONE);
                                }
                                added = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service;

                service = activity.audioCacheService;
            }

            // The primitive flag is autoboxed into the Boolean that onPostExecute unboxes.
            return added;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so the list is changed in resources
        // rather than here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
     * share actions pass it to AppInfo.getAppName.
     */
    int appNameId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label handed to the analytics layer of the base activity.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589380893_97c17ef271_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order in onCreate matters: the broadcast manager must exist before onStart registers
        // receivers, the controls must be inflated before their listeners are attached, and the
        // list view and layout manager must exist before the playlist is loaded or displayed.
        super.onCreate(savedInstanceState);

        // Kept in a field so onStart registers and onStop unregisters the receivers on the same
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1589380893_97c17ef271_activity_title);

        final ViewStub stub;
        boolean restoringTrackInfo;

        // The control bar is inflated from a stub; when inflation yields nothing the stub is
        // hidden so no empty space is reserved.
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility later; each lookup is guarded so a layout without them still loads.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next only need click listeners, so they are not kept in fields.
        final ImageButton prevButton, nextButton;

        prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton, repeatButton;

        shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the result is used without a null check on the
        // next line.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // The keys read here mirror those written in onSaveInstanceState, so a rename on one side
        // has to be made on the other.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track-info fetch that was in progress counts as restoring track info, which later
            // makes loadPlaylist run with a max age of 0 instead of 24 hours.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is put back on screen straight away so a rotation does not flash
            // the placeholder.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent;

        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track index to start once both the playlist and the service
            // are ready; -1 means no auto-play, and refreshPlaylistView or the service connection
            // clears it after one use.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not busy, the path is chosen now; when it is loading or expanding,
        // the result arrives later through PlaylistManagerReceiver.
        if (!Audioplayer_1589380893_97c17ef271_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1589380893_97c17ef271_track_types,
                    R.array.Audioplayer_1589380893_97c17ef271_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age is 86,400,000 ms, i.e. 24 hours, on a normal start; it is 0 when the
                // track-info dialog is open or being restored. Example: a rotation while the info
                // dialog shows passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built directly from the resource arrays,
                // given the stored shuffle and repeat modes and this class as owner, and shown at
                // once.
                final Playlist.PlaylistExpander expander;
                final Playlist.PlaylistExpander loaded;

                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1589380893_97c17ef271/playlist_4";
                loaded = expander.addTracks(this, R.array.Audioplayer_1589380893_97c17ef271_track_files, R.array.Audioplayer_1589380893_97c17ef271_track_titles,
                        R.array.Audioplayer_1589380893_97c17ef271_track_descriptions, R.array.Audioplayer_1589380893_97c17ef271_track_types);

                loaded.saveMode = Playlist.SaveMode.AUTOMATIC;
                loaded.playbackOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh launch recomputes expandability; after a
            // restore the saved flags stay as they were.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1589380893_97c17ef271_track_types,
                        R.array.Audioplayer_1589380893_97c17ef271_track_files);
            }
            if (Audioplayer_1589380893_97c17ef271_PlaylistManager.isExpanding(this)) {
                // The spinner may be requested before the options menu exists;
                // startRefreshAnimation then records the request so onCreateOptionsMenu starts it.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        final Display display;

        // The display rotation is read once here and stored in rotation.
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its primary colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    // -1 means the colour is taken from the toolbar theme
    private void applyToolbarColors(int backgroundColor) {
        // The primary colour comes from the argument or the toolbar theme, the secondary colour is
        // derived from the theme using that primary; play, pause, previous, next, title and time
        // labels get the primary, shuffle and repeat get the secondary.
        int themeRes;

        // When the theme attribute resolves to 0, primaryColor keeps whatever value it already
        // had, which on the first call is the field's initial value.
        if (backgroundColor == -1) {
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = backgroundColor;
        }

        // Without a toolbar theme the secondary colour equals the primary one.
        secondaryColor = primaryColor;
        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        final ImageView playImageView;

        playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView;

        pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleTextView;

        trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryColor);
        }
        final TextView currentTimeTextView;

        currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        final ImageView prevImageView;

        prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImageView;

        nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImageView;

        // These indicators start with the secondary colour; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary colour when their mode is on.
        shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImageView;

        repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView;

        totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int backgroundColor) {
        // A toolbar colour of -1 leaves the control bar background untouched; the tints are
        // reapplied in every case, with -1 again meaning the theme colour.
        if (toolbarColor != -1) {
            final LinearLayout layout;

            this.toolbarColor = toolbarColor;
            // When no view carries this id, only the tints below change.
            layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(backgroundColor);
    }

    private static String getEventKey() {
        // Yields "audio_event" for analytics events.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set only by onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; bindPending turns true as soon as bindService
     * is called and stays so until onStop. Together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the matching context menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Filled by cacheConnection when the cache service connects; many cache actions fall back to
     * starting the service with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    @Override
    public void onStart() {
        // onStart reads the player type, binds the audio service if needed, registers the three
        // local receivers and refreshes the control bar.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bindPending is set before binding so a second onStart before the connection arrives does
        // not issue another bind.
        if (!serviceBound && !bindPending) {
            final Intent startIntent;

            bindPending = true;
            // The START action and PLAYER_TYPE 0 travel in the bind intent.
            startIntent = new Intent("com.ixlerel.dev14664.app737692.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; audioService stays null
            // until playerConnection.onServiceConnected runs.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls each one, so every
        // onStart registers a fresh set exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;

            // State, now-playing text, position, track change and error broadcasts from the audio
            // service all go to AudioServiceReceiver.
            intentFilter = new IntentFilter("com.ixlerel.dev14664.app737692.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;

            // Success and error broadcasts from the ringtone service go to SetRingtoneReceiver.
            intentFilter = new IntentFilter("com.ixlerel.dev14664.app737692.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter;

            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager go
            // to PlaylistManagerReceiver.
            intentFilter = new IntentFilter("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet at this point, so this first refresh shows the
        // idle state; onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state, an expandable playlist is fetched again: an EXPANDED
        // status leads to a new expansion, a SAVED status to a load with a 24-hour max age, and
        // any other status does nothing.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            final PlaylistStatus status;

            status = Audioplayer_1589380893_97c17ef271_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are written on every pause so a later start can scroll
        // back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is requested again when the base activity signals a delayed ad load.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // onStop releases in reverse of onStart: save the playlist, cancel the cache pass, unbind,
        // unregister receivers and drop cached views.
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so no second
        // request is queued over running work.
        if (playlistIsExpandable && !Audioplayer_1589380893_97c17ef271_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread, and the isCancelled checks in the
            // loops end the pass early.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is released too, and bindPending cleared, so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next refresh look the views up again; with titleView null,
        // refreshPlaybackUi also rewrites the title from the service.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and the deferred-start flag cleared so it does not restart on
        // return.
        stopRefreshAnimation();
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onDestroy() {
        // The in-flight metadata task is cancelled and the fetch target and service reference
        // dropped before the base class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate; GettingTrackInfo is only stored while a
        // fetch is pending, so its absence later means no fetch to resume.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no offset
        // key is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    void onTrackInfoLoaded(final AudioItem item, final LoadResult result) {
        // Pending state is cleared at once on the calling thread, then the dialog swap is posted
        // to the handler, which was created on the main thread with the activity, so the UI work
        // runs there.
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCH_TRACK_INFO);
                    // A null result and the result identical to LoadResult.empty() both produce
                    // just the item title and an empty stream section, which hides that section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String br;

                        // The platform line separator joins the parts. Example: item title "Radio"
                        // with song title "Song" gives "Radio", a blank line, then "Song".
                        br = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak and maximum listeners, and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog ids 2 and 3 must stay distinct because showDialog, removeDialog and both dialog
     * callbacks switch on them.
     */
    static final int DIALOG_FETCH_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id by the framework; the info dialog's view is kept in
        // trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
        // position.
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Both the OK button and cancelling clear showingTrackInfo, so
                                // saved state and onPrepareDialog no longer treat the dialog as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_FETCH_TRACK_INFO:
                final ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the pending fetch and removes the dialog so
                // the next request builds a fresh one; with no pending task the cancel changes
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Track-info strings filled by onTrackInfoLoaded, saved across rotation and rendered by
     * onPrepareDialog; a null or empty value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;
                    boolean visible;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title is replaced by the no-title placeholder string
                        // instead of hiding the title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together, so a section never shows a heading without text.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    visible = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    visible = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    visible = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    visible = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    visible = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the new
                            // text. Example: a rotation restoring TrackInfoScrollY 240 scrolls the
                            // description back to 240 pixels.
                            final ScrollView scrollView;

                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_FETCH_TRACK_INFO:
                final AudioItem getting;

                // The field is copied to a local so the checks and the callbacks below use one
                // item.
                getting = gettingTrackInfo;
                if (getting != null) {
                    // Live streams are looked up only when their URI differs from lastBadHtml; a
                    // repeat of that URI, or a null URI, goes straight to an empty result that
                    // shows only the item's title and description.
                    if (getting.type.isLiveStream()) {
                        if (isNewHtml(getting.uri)) {
                            gettingTrackInfo = getting;
                            final LiveMetadataTask.DownloadCallback listener;

                            listener = new Audioplayer_1589380893_97c17ef271_LiveMetadataCallback(this, getting);
                            final LiveMetadataTask infoTask;

                            infoTask = new LiveMetadataTask(listener);
                            // pendingTask is set before execute so the dialog's cancel handler and
                            // onDestroy can cancel the running task.
                            pendingTask = infoTask;
                            infoTask.execute(new String[]{getting.uri});
                        } else {
                            onTrackInfoLoaded(getting, LoadResult.empty());
                        }
                    } else {
                        gettingTrackInfo = getting;

                        final InfoCallback listener;

                        // Non-live tracks load their info through one callback, from an asset
                        // descriptor or from the URI.
                        listener = new Audioplayer_1589380893_97c17ef271_TrackInfoCallback(this, getting);

                        if (getting.isAsset()) {
                            final AssetImageTask assetTask;

                            assetTask = new AssetImageTask(listener);
                            pendingTask = assetTask;
                            try {
                                final String fileName;
                                final String folder;
                                final String assetPath;

                                fileName = getting.uri;
                                folder = playlist.assetFolder;
                                // playlist must be set here. Example: folder "audio" with file
                                // "a.mp3" opens "audio/a.mp3"; a null or empty folder opens
                                // "a.mp3".
                                assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch clears the pending state and posts removal of the progress
                                // dialog plus an error toast.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                                            Toast.makeText(Audioplayer_1589380893_97c17ef271.this, R.string.could_not_find_track_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final ImageLoadTask imageTask;

                            imageTask = new ImageLoadTask(listener);
                            pendingTask = imageTask;
                            imageTask.execute(new String[]{getting.uri});
                        }
                    }
                } else {
                    // Without an item to fetch, the progress dialog is removed and the user sees
                    // an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_FETCH_TRACK_INFO);
                                Toast.makeText(Audioplayer_1589380893_97c17ef271.this, R.string.could_not_find_track_metadata,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The single metadata task in flight, cancelled by the progress dialog's cancel handler or
     * onDestroy.
     */
    AudioMetadataTask pendingTask;
    /**
     * volatile makes a write from another thread visible to isNewHtml.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    private boolean pendingAutoPlay;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * -1 means no pending request; otherwise these hold the menu group and track position across
     * permission dialogs and the system settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionAction = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The track whose info is being fetched; saved as a Parcelable so a rotation can resume the
     * fetch.
     */
    AudioItem gettingTrackInfo;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioService audioService;
    private CacheLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Replaced in onStart by the stored player type.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;

    private View trackInfoView;

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while the list position lives in the
        // activity-scoped getPreferences file.
        return getSharedPreferences("com.ixlerel.dev14664.app737692.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service, then the local playlist, then the icon, and is then
        // stored with commit, which writes synchronously, so the next getRepeatMode already reads
        // it.
        final SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        // Turning shuffle on reshuffles the local playlist; the service's playlist is reshuffled
        // only when it does not hold the same tracks as the local one, so a shared list is not
        // shuffled twice. Turning it off only changes the order flag and reorders nothing.
        final SharedPreferences prefs;
        SharedPreferences.Editor editor;

        Playlist current;

        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            boolean expand;

            current.playbackOrder = mode;

            expand = true;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null) {
                    expand = !current.hasSameTracks(playlist);
                }
                if (expand) {
                    current.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; playlist, service and OFF fallbacks apply only when getPrefs
        // returns null, because the loader otherwise yields a value with OFF as default.
        Playlist.RepeatMode repeatMode;

        repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        // Same order as getRepeatMode: preference first, then playlist, service and finally
        // SEQUENTIAL when no preferences object exists.
        Playlist.PlaybackOrder shuffleMode;

        shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        final SharedPreferences prefs;

        // valueOf throws IllegalArgumentException when the stored string names no RepeatMode
        // constant.
        prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaybackOrder loadShuffleModePref() {
        final SharedPreferences prefs;

        // valueOf throws IllegalArgumentException when the stored string names no PlaybackOrder
        // constant.
        prefs = getPrefs();
        return prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Scrolls to the stored first visible row, or to row 0 when none was saved.
        final SharedPreferences prefs;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex;

            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        // Nothing is saved until the layout manager exists. A NO_POSITION result, for example when
        // no row is fully visible, is stored as 0.
        if (layoutManager != null) {
            int index;
            SharedPreferences prefs;
            SharedPreferences.Editor editor;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem menuItem;

            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the current modes each time the menu opens; any shuffle
        // mode other than SEQUENTIAL checks the "on" item.
        final Playlist.PlaybackOrder shuffleMode;
        final SubMenu submenu;
        final SubMenu subMenu;
        final Playlist.RepeatMode repeatMode;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                shuffleMode = getShuffleMode();
                menuItem = submenu.findItem(shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();

                int itemId;

                itemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their items; OFF and any other value check the
                // off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed starts true; a case that sets it false passes the item on to the base class as
        // well.
        boolean consumed;

        consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat choices apply only with a playlist; without one the item goes to the
                    // base class.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices apply the mode and still report false, so the base class
                // also receives the item.
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as the service's own stop action via startService.
                    startService(new Intent(audioService.getStopAction(), null, Audioplayer_1589380893_97c17ef271.this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // Refresh stores the list position first, then starts a new expansion with its
                // spinner.
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String message;

                message = "";
                // Share text comes from the service when it is prepared: "listening to" plus the
                // now-playing title unless that title is the no-track placeholder, then the track
                // URI when shareable. Otherwise it comes from the local playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    final String title;

                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    final AudioItem track;

                    track = audioService.getCurrentItem();
                    if (track != null && track.isUriShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }

                String shareText;

                // An empty message falls back to "listening to" with the app name.
                if (message.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                } else {
                    shareText = message;
                }

                final Intent intent;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when both the service and the playlist exist and the service holds this same
        // playlist; most playback controls and broadcasts depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int index) {
        // The local current index always moves, but playback starts only when the adapter yields
        // an item for that index and the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter;
        final AudioItem item;

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service gets this playlist, a start position of 0 and auto-resume off before the
            // PLAY intent carrying the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent intent;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is dropped so the next refresh rewrites the title from the service.
            titleView = null;
            // When not yet bound, the same PLAY intent is used to bind and the UI refreshes on
            // connection; otherwise it refreshes now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. Each uses the row position as its item id and
        // its action as its group id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item;

            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_LOAD_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as judged by isPhoneCapable.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static final int GROUP_LOAD_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position;

        position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_LOAD_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem media;
                    media = playlist.getItem(position);
                    if (media != null) {
                        // Setting gettingTrackInfo before showDialog matters because
                        // onPrepareDialog reads it to start the fetch.
                        gettingTrackInfo = media;
                        showDialog(DIALOG_FETCH_TRACK_INFO);
                    }
                }
                break;
            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings permission is settled first; the storage permission
                    // follows in requestPermissionThenSet.
                    if (canWriteSettings()) {
                        requestPermissionThenSet(GROUP_SET_RINGTONE, position);
                    } else {
                        requestSettingsPermission(GROUP_SET_RINGTONE, position);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(GROUP_SET_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(GROUP_SET_NOTIFICATION, position);
                    }
                }
                break;
            case GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(GROUP_SET_ALARM, position);
                    } else {
                        requestSettingsPermission(GROUP_SET_ALARM, position);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent;

                    intent = null;
                    if (playlist != null) {
                        final AudioItem track;

                        track = playlist.getItem(position);
                        if (track != null) {
                            String message;
                            String shareText;

                            // An empty share text falls back to "listening to" with the app name.
                            message = buildShareText(track);
                            if (message.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            } else {
                                shareText = message;
                            }
                            final Intent shareIntent;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_LOAD:
                if (playlist != null) {
                    final AudioItem media;
                    // Only cacheable non-live tracks are loaded into the cache.
                    if ((media = playlist.getItem(position)) != null && media.isCacheable() && !media.type.isLiveStream()) {
                        final int code;
                        final Playlist current;
                        final String title;
                        final Intent playIntent;
                        final Intent playlistLoadIntent;
                        final PendingIntent onlineIntent;

                        // Each PendingIntent gets a fresh request code from IdGenerator so two of
                        // them built from matching intents are not merged into one.
                        code = IdGenerator.nextId();
                        current = playlist;
                        title = media.title;
                        playIntent = new Intent("com.ixlerel.dev14664.app737692.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589380893_97c17ef271_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TITLE", title);
                        }
                        // The playlist-load intent is wrapped as its own PendingIntent and carried
                        // inside the play intent.
                        playlistLoadIntent = Audioplayer_1589380893_97c17ef271_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1589380893_97c17ef271_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        onlineIntent = PendingIntent.getService(this, code, playIntent, 0);
                        if (onlineIntent != null) {
                            // With the cache service bound, the download is queued directly with
                            // the play intent; otherwise a DOWNLOAD intent with AUTOPLAY true and
                            // the same PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(media.uri, false, true, onlineIntent);
                            } else {
                                final Intent loadIntent;

                                loadIntent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                loadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", media.uri);
                                loadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", true);
                                loadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY_INTENT", onlineIntent);
                                startService(loadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem media;
                    if ((media = playlist.getItem(position)) != null && media.isCacheable() && !media.type.isLiveStream()) {
                        // Same as the load case but without auto-play: a direct call when bound,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(media.uri);
                        } else {
                            final Intent loadIntent;

                            loadIntent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            loadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", media.uri);
                            loadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", false);
                            startService(loadIntent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_LOAD:
                // Cancelling needs the bound cache service; without it the item does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem media;
                    if ((media = playlist.getItem(position)) != null) {
                        audioCacheService.cancelDownload(media.uri);
                    }
                }
                break;
            case GROUP_PLAY:
                playTrackAt(position);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case GROUP_LOAD_AND_PLAY:
                playTrackAt(position);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PLAY_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audioplayer_1589380893_97c17ef271.this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, Audioplayer_1589380893_97c17ef271.this, audioService.getClass()));
                    }
                }
                break;
            case GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean reset;

                    reset = false;
                    // The current track seeks to 0 and clears its saved progress; any other row
                    // only clears saved progress, and only when the cache service is bound. The
                    // list is redrawn when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        final RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE_CACHE:
                if (playlist != null) {
                    final AudioItem media;
                    if ((media = playlist.getItem(position)) != null) {
                        // Deletion goes through the bound service when available, otherwise
                        // through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(media.uri);
                        } else {
                            final Intent deleteIntent;

                            deleteIntent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", media.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its guards made it do nothing.
        return true;
    }

    private void requestPermissionThenSet(int type, int actionIndex) {
        // The group id doubles as the permission request code, which onRequestPermissionsResult
        // maps back to a sound type. When storage access is already granted the sound is set at
        // once and the pending pair cleared.
        String required;

        pendingPermissionType = type;
        pendingPermissionAction = actionIndex;

        required = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, required) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains first and only its positive button fires
            // the request; negative, other buttons and cancel clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, required)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1589380893_97c17ef271.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {required}, type);
            }
        } else {
            switch (type) {
                case GROUP_SET_ALARM: setRingtoneFromItem(actionIndex, RingtoneManager.TYPE_ALARM); break;
                case GROUP_SET_NOTIFICATION: setRingtoneFromItem(actionIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case GROUP_SET_RINGTONE: setRingtoneFromItem(actionIndex, RingtoneManager.TYPE_RINGTONE); break;
                default: break;
            }

            pendingPermissionType = -1;
            pendingPermissionAction = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    private void requestSettingsPermission(int type, int actionIndex) {
        // The pending pair is stored before the dialog so onActivityResult can resume after the
        // settings screen.
        pendingPermissionType = type;
        pendingPermissionAction = actionIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent modifySettingsIntent;

                                // The system write-settings screen opens for this package with
                                // request code 50, handled in onActivityResult.
                                modifySettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                modifySettingsIntent.setData(Uri.parse("package:com.ixlerel.dev14664.app737692"));
                                startActivityForResult(modifySettingsIntent, REQUEST_PERMISSION_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionAction != -1) {
                        requestPermissionThenSet(pendingPermissionType, pendingPermissionAction);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionAction = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        final TelephonyManager manager;

        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE reports false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneFromItem(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem track;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, asset folder and sound type go to SetRingtoneService,
                            // whose result comes back as a local broadcast.
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.AUDIO_ITEM", track);
                            setRingtoneIntent.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            setRingtoneIntent.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                break;
        }

        if (name == null) {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem track) {
        // Builds "title (artist, album, year)" leaving out empty parts, then appends the URI when
        // shareable, all wrapped in the "listening to" string. Example: title "Song", artist "A",
        // year "1999" gives "Song (A, 1999)". Without a title the URI is used alone, and a null
        // track gives empty text.
        String text;

        text = "";
        if (track != null) {
            String title;

            title = track.title;
            if (title != null && title.length() > 0) {
                String artist;
                String album;
                String year;

                artist = track.artist;
                album = track.album;
                year = track.year;

                final boolean hasArtist, hasAlbum, hasYear;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (track.isUriShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                text = title;
            } else {
                final String url;

                url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId;

            viewId = v.getId();
            if (viewId == R.id.play) {
                handlePlay();
            } else if (viewId == R.id.pause) {
                handlePause();
            } else if (viewId == R.id.stop) {
                handleStop();
            } else if (viewId == R.id.prev) {
                handlePrev();
            } else if (viewId == R.id.next) {
                handleNext();
            } else if (viewId == R.id.indicator_shuffle) {
                handleShuffle();
            } else if (viewId == R.id.indicator_repeat) {
                handleRepeat();
            }
        }
    }

    private void handlePlay() {
        // Plays the playlist's current index, or 0 without a playlist, with start position 0;
        // unlike playTrackAt it leaves auto-resume as it is and does nothing without a service.
        Intent playIntent;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            final int trackIndex;

            trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    private void handlePause() {
        Intent pauseIntent;

        if (audioService != null) {
            pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        }
    }

    private void handleStop() {
        Intent stopIntent;

        if (audioService != null) {
            stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    private void handlePrev() {
        // While the service plays this playlist the service moves; otherwise only the local
        // current index steps back and the list is redrawn.
        Intent prevIntent;

        if (isPlayingPlaylist()) {
            prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(prevIntent);
        } else {
            if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void handleNext() {
        // Mirrors handlePrev, using a manual advance on the local playlist.
        Intent nextIntent;

        if (isPlayingPlaylist()) {
            nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
        } else {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                final RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void handleShuffle() {
        // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
        Playlist.PlaybackOrder mode;
        String message;

        mode = getShuffleMode();
        if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
            mode = Playlist.PlaybackOrder.SHUFFLE;
            message = getString(R.string.audio_shuffle_is_on);
        } else {
            mode = Playlist.PlaybackOrder.SEQUENTIAL;
            message = getString(R.string.audio_shuffle_is_off);
        }

        setShuffleMode(mode, message);
    }

    private void handleRepeat() {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        final Playlist.RepeatMode repeatMode;

        repeatMode = getRepeatMode();
        switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is only recorded; onCreateOptionsMenu starts the
        // spinner later, and the flag survives rotation through saved state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call. While the service plays this playlist the
        // bar is enabled and filled from it; otherwise the bar is disabled, times reset, the
        // placeholder title set and the list redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the status is
                    // empty or the placeholder, so a title already shown is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;

                    position = audioService.getCurrentPosition();
                    // A position of -1 means unknown and shows as 0:00; the same holds for the
                    // duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration;

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater runs after one second and keeps reposting
                        // itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag in any case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                final RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge travels in
        // milliseconds.
        Intent intent;

        intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1589380893_97c17ef271_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589380893_97c17ef271_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager receives a fresh playlist setup with path, save mode, shuffle, repeat and
        // owner, plus the four resource array ids to fill it from, and saves after expanding; the
        // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent;

        intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1589380893_97c17ef271_PlaylistManager.class);

        final Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1589380893_97c17ef271/playlist_4";
        expander.saveMode = Playlist.SaveMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1589380893_97c17ef271_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589380893_97c17ef271_track_files);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589380893_97c17ef271_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589380893_97c17ef271_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589380893_97c17ef271_track_types);

        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589380893_97c17ef271_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylistState() {
        // The current playlist is placed in the manager's static slot before the SAVE intent is
        // sent with the file name.
        Intent intent;

        intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1589380893_97c17ef271_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME",
                "Audioplayer_1589380893_97c17ef271_playlist.json");
        Audioplayer_1589380893_97c17ef271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The adapter is created once; later calls only swap its playlist, then the stored scroll
        // position is restored.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589380893_97c17ef271));
        } else {
            final PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            Playlist activePlaylist;
            boolean isActivePlaylist;

            // A pending AutoPlayTrack index plays when the service is stopped, or is paused on a
            // different playlist, since && binds tighter than ||; the index is then cleared so it
            // runs once.
            if (autoPlayTrack >= 0) {
                activePlaylist = audioService.getPlaylist();
                isActivePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                // Without a pending auto-play nothing more happens.
                return;
            } else {
                activePlaylist = audioService.getPlaylist();
                isActivePlaylist = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isActivePlaylist) {
                    playTrackAt(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    // Hands the loaded playlist to the service, carrying over the current track and player state
    private void syncServicePlaylist(Playlist loaded) {
        // Callers assign playlist = loaded first, so isEqualTo compares the service's playlist
        // with the loaded one. When they differ but are the same playlist, the loaded copy takes
        // over the service's position; a different playlist returns without handing anything over.
        if (audioService != null && loaded != null) {
            final Playlist current;

            current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareSync();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }

                    int pos;

                    pos = current.getCurrentIndex();
                    // An index of -1, or one that no longer points at the service's current item,
                    // is looked up in the loaded list by item and then by URI. Example: the
                    // current track moved from row 2 to row 5, so the loaded list gets index 5.
                    if (pos == -1 || !AudioItem.isSameTrack(current.getItem(pos), audioService.getCurrentItem())) {
                        final AudioItem currentItem;

                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = loaded.indexOf(currentItem);
                            if (pos == -1) {
                                pos = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (loaded.isValidIndex(pos)) {
                        loaded.setCurrentIndex(pos);
                    }
                }
                // The service's playback state is copied before the loaded list replaces the
                // service's playlist.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean enabled) {
        final boolean isPlayingPlaylist;

        // Pause shows only when playback is on and the service plays this playlist; exactly one of
        // the two buttons is visible.
        isPlayingPlaylist = enabled && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        // SHUFFLE tints the indicator with the primary colour and keeps its drawable; any other
        // mode resets the drawable and uses the secondary colour.
        final ImageButton indicator;

        indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in the primary
        // colour; OFF and other values use the secondary colour.
        final ImageView indicator;

        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Reusing one Toast makes rapid taps replace the text instead of queueing several toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The time labels are looked up lazily and cached; a missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private String statusText;

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing; it is saved in state and compared
        // with the no-track placeholder elsewhere.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Created during activity construction on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick applies the current flag to the time label and then flips it, alternating visible
     * and invisible; it is started on pause and stopped by startTitleBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void startTitleBlink() {
        // Stops the blinker and forces the time label visible; before the label has been looked up
        // it does nothing.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean titleBlinkVisible = false;
    /**
     * Context menu group ids; 1 to 3 also serve as permission request codes, so all groups must
     * stay distinct.
     */
    public static final int GROUP_SET_RINGTONE = 1;
    public static final int GROUP_SET_NOTIFICATION = 2;
    public static final int GROUP_SET_ALARM = 3;
    public static final int GROUP_SHARE = 4;
    private static final int GROUP_LOAD = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_LOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_LOAD_AND_PLAY = 15;
    private static final int GROUP_PLAY_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_CACHE = 19;
    private int rotation = -1;

    /**
     * Receives results from the playlist manager: a load or expansion swaps in the manager's
     * current playlist, a not-loaded result starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.PlaybackOrder shuffleMode;

                final Playlist loaded;

                // Must be evaluated before playlist is replaced; a service with no playlist counts
                // as playing this one.
                wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The new list inherits the current shuffle and repeat modes, is synced to the
                // service, shown, saved, and handed to the service if it was on this playlist.
                loaded = Audioplayer_1589380893_97c17ef271_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistState();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist leads to a full expansion from resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.PlaybackOrder shuffleMode;

                final Playlist loaded;

                wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loaded = Audioplayer_1589380893_97c17ef271_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev14664.app737692.Audioplayer_1589380893_97c17ef271.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText;

                statusText = intent.getStringExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status;

                    // valueOf throws when the status name matches no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.ixlerel.dev14664.app737692.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev14664.app737692.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives audio service broadcasts; every one is ignored unless the service plays this
         * playlist, which also covers a null service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev14664.app737692.broadcast.STATE_CHANGED".equals(action)) {
                String name;

                name = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
                // valueOf needs a non-null state name that matches a PlaybackState constant, or it
                // throws.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets progress; Playing does a full refresh.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets progress, shows play, stops blinking and blanks any title
                    // other than the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter;

                // The list is redrawn after every state change so row indicators follow the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app737692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;

                text = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the placeholder; a stopped service with a real title shown
                // gets a blank title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.ixlerel.dev14664.app737692.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar is cached, between refreshPlaybackUi
                // and onStop.
                if (seekBar != null) {
                    final int position;

                    position = intent.getIntExtra("com.ixlerel.dev14664.app737692.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.ixlerel.dev14664.app737692.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev14664.app737692.broadcast.ERROR".equals(action)) {
                String text;
                text = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.ERROR_MESSAGE");

                // Error text replaces the title; a missing message changes nothing.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI is never new, and a null
     * lastBadHtml makes every non-null URI new.
     */
    boolean isNewHtml(String recentFilenameOrUrl) {
        // The volatile field is read once into a local so the comparison uses one value.
        String lastUrl;

        lastUrl = lastBadHtml;
        return recentFilenameOrUrl != null && !recentFilenameOrUrl.equals(lastUrl);
    }

    /**
     * Runs on the seek bar's thread via postDelayed and reposts itself every second while playing;
     * once onStop clears seekBar or playback stops, it stops reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position;
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connect the shared cache file is loaded and merged, then this player's own cache file is
     * made current; on disconnect only the bound flag and loader are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1589380893_97c17ef271_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection fills audioService, marks the bind done and refreshes the control bar
            // before reconciling playlists.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            final Playlist copy;

            // A service with no or an empty playlist takes this one; one already on the same
            // playlist keeps its copy, which this screen and the adapter adopt so its index and
            // state survive.
            if (playlist != null && audioService != null) {
                copy = audioService.getPlaylist();
                if (copy == null ||
                        copy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(copy)) {
                        playlist = copy;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(copy);
                        }
                    }
                }

                // A pending AutoPlayTrack index plays once here; otherwise a pending auto-play
                // starts at track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }


            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindPending stays true, so onStart does not bind again
            // while the auto-created binding can reconnect, and onStop still unbinds once.
            serviceBound = false;
        }
    };
    /**
     * -1 means no track is waiting to auto-play.
     */
    private int autoPlayTrack = -1;
}
