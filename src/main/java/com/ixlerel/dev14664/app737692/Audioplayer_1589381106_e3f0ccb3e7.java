/*
 * Shows one playlist of audio tracks in a list with a play, pause and seek control bar, and drives
 * playback by binding to AudioService and sending it action intents. A playlist manager service
 * loads, expands and saves the playlist in the background and reports back by local broadcast.
 * onCreate either builds the list straight from resource arrays or asks the manager to load a
 * saved copy; onStart binds the player and registers three receivers, and onStop may save the
 * playlist, then unbinds and unregisters them. The playlist object is shared state: when the
 * service already plays a list that isSamePlaylist matches, the activity adopts the service's
 * object so index and state stay in step. A per-track context menu offers track info dialogs,
 * sharing and setting a ringtone, notification or alarm sound, with the write-settings and storage
 * permission steps chained through pendingType and pendingItemId, while shuffle and repeat choices
 * are stored in SharedPreferences and pushed to both playlists.
 */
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

public class Audioplayer_1589381106_e3f0ccb3e7 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance of this activity class shares one reachability helper;
     * isParentReachable passes it the key "material" together with the current instance.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589381106_e3f0ccb3e7_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called with the toolbar's palette colours. A swatchRgb of -1 means no swatch colour: the
     * control bar then keeps its layout colour, but applyTheme still runs, and a body text colour
     * of -1 makes it fall back to a contrast colour derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(swatchBodyTextColor);
    }

    /**
     * Last swatch colour painted onto the music_controls bar; stays 0 until a swatch arrives.
     */
    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and both
     * share actions use it to build the fallback message when nothing better describes the track.
     */
    int appNameId = -1;
    /**
     * Text last written by setTrackTitle, kept even while the title view is gone. It is saved and
     * restored across recreation, and the broadcast and UI code compare it with the no_track
     * string to decide whether the title should be blanked or replaced.
     */
    private String statusText;
    /**
     * Lowercases the fixed type "Audio" and appends "_event", so it always yields "audio_event".
     */
    private static String getEventKey() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist the list shows. It is replaced when the playlist manager reports a load or
     * expansion, and when the bound service already plays a list that isSamePlaylist matches, the
     * service's own object is adopted so both sides share one current index and playback state.
     */
    private Playlist playlist;
    /**
     * Set only by playerConnection once the bind completes; null before that and after onDestroy,
     * so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Read by the cache-related context actions and the state task; when it is null, those actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private StatusCallback cacheStatusListener;

    /**
     * Built during field initialisation, which runs on the main thread for an activity, so
     * runnables posted to it (track info display, dialog removal) run on the UI thread even when
     * the caller is a background task callback.
     */
    private final Handler handler = new Handler();
    private StateUpdateTask stateUpdateTask;

    /**
     * -1 means no pending request. Together these carry the chosen context-menu group (RINGTONE,
     * NOTIFICATION or SYSTEM_ALARM) and the track index across the write-settings screen and the
     * storage permission prompt, and are reset to -1 whenever that chain ends or is cancelled.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the player is doing, then asks the list to redraw if any record changed. The
     * activity field must be set before execute, since both callbacks read it; onStop cancels a
     * running task.
     */
    final class StateUpdateTask extends AsyncTask<Object, Void, Boolean> {

        Audioplayer_1589381106_e3f0ccb3e7 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // onWifi holds CachePrefs.isCacheEnabled() and online holds
                // CachePrefs.isAutoDownloadEnabled(); both are read once per pass, so a settings
                // change takes effect on the next run.
                final boolean onWifi = CachePrefs.isCacheEnabled();
                final boolean online = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item is only used when the service plays this very
                    // playlist; otherwise rows are compared against AudioItem.empty() rather than
                    // against the service's item.
                    final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If playlist is playing, we can check which item is playing as well
                    final AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    boolean updateNeeded = false;
                    // Checking isCancelled on each iteration lets cancel(true) from onStop end a
                    // long pass between items rather than after the whole list.
                    for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            // A record marked downloaded is kept only while onWifi is true and its
                            // file still exists; otherwise the flag is cleared. A record not
                            // marked downloaded but in state DOWNLOADED is repaired the other way:
                            // flagged downloaded when the file is there, reset to NONE when it is
                            // not. Either repair counts as a change.
                            if (activity.audioCacheService.isCached(url) == true) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded == true) {
                                    if (onWifi && activity.isCachedFileExists(cacheItem.fileName) == true) {
                                        // No change required
                                    }
                                    else {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updateNeeded = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        if (onWifi && activity.isCachedFileExists(cacheItem.fileName) == true) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.State.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }

                                // State-driven follow-ups: with auto-download on, a QUEUED item
                                // starts downloading if it is cacheable and not a live stream; a
                                // PLAYING or STREAMING record whose item is not the one the
                                // service is playing from this playlist is set back to STOPPED.
                                CacheItem.State uiState = cacheItem.state;
                                if (online && (uiState == CacheItem.State.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((uiState == CacheItem.State.PLAYING) || (uiState == CacheItem.State.STREAMING)) {
                                    if ((!isPlaylistPlaying) || (!isCurrentItem)) {
                                        activity.audioCacheService.setStatus(url, CacheItem.State.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Because this marks a change on
                            // every pass during playback, the list redraws each time the task runs
                            // while a track plays.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.State newState;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(url, newState);
                                    updateNeeded = true;
                                }
                                else if (activity.audioService.isPaused() == true) {
                                    activity.audioCacheService.setStatus(url, CacheItem.State.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                    updated = updateNeeded;
                }
                else {
                    // Without a bound player only the file reconciliation runs; play states are
                    // left alone because nothing tells which item is current.
                    final int itemCount = activity.playlist.size();
                    boolean updateNeeded = false;
                    for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.isCached(url) == true) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded == true) {
                                    if (onWifi && activity.isCachedFileExists(cacheItem.fileName) == true) {
                                    }
                                    else {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updateNeeded = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        if (onWifi && activity.isCachedFileExists(cacheItem.fileName) == true) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(url, CacheItem.State.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                    updated = updateNeeded;
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // false also covers a missing playlist or cache service, so onPostExecute then does
            // nothing.
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refreshNeeded) {
            // Skips the redraw if the task was cancelled, nothing changed, or the list view is
            // gone.
            if (isCancelled() == false && refreshNeeded.booleanValue() == true && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service maps the name to a path and that file's existence decides.
     */
    private boolean isCachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only while it is
     * true. It is saved and restored, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    AudioMetadataTask metadataTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the description is laid out; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Cached contents of the info dialog, filled by showTrackInfo and saved across recreation so a
     * restored dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. A non-null value survives recreation and makes
     * onCreate treat track info as pending; onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * A url for which isNewTrackUrl returns false, so the live metadata fetch is skipped for it.
     * Volatile, so a write from another thread is visible to the UI thread's check.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed (reset to -1) by whichever of refreshList and playerConnection first runs with both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the playlist is built by the manager service (load or expand) rather than straight
     * from resource arrays; it decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean configChanging;

    /**
     * Set when showRefresh is called before the refresh menu item exists; onCreateOptionsMenu then
     * expands the item once it is created. Saved across recreation along with needRefresh, which
     * decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    private MenuItem refreshItem;

    /**
     * Order matters: the control bar must be inflated before the buttons are looked up and before
     * applyTheme colours them, and saved state must be read before the playlist decision, because
     * pending track info changes the max age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589381106_e3f0ccb3e7_activity_title);

        // The stub is replaced by the inflated control bar; if inflation yields no view, the stub
        // is hidden so the layout reserves no space for it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached once found; setPlayPauseVisible repeats the lookup only while a field
        // is still null.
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

        // Every control button routes to this activity's onClick, which dispatches on the view id.
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter content changes cannot change its own
        // size, so the frequent notifyDataSetChanged calls here do not force it to re-measure its
        // bounds.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // true while track info is shown or being fetched
        boolean trackInfoPending;
        // A recreated activity takes back the dialog, title and menu state; a fresh launch starts
        // with nothing pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SIS_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(SIS_KEY_LAST_BAD_HTML);
            // A fetch that was in progress also counts as pending, even if the info dialog itself
            // was not showing yet.
            pendingItem = savedInstanceState.getParcelable(SIS_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SIS_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SIS_KEY_STATUS_TEXT);
            // The restored title is written straight to the view so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SIS_KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(SIS_KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // will deliver the result. On a fresh launch the expandable flag is computed from the
        // track type and file arrays, and needRefresh mirrors it so the refresh item only appears
        // for expandable playlists.
        if (Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.isLoadingOrExpanding(this) == true) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589381106_e3f0ccb3e7_track_types, R.array.Audioplayer_1589381106_e3f0ccb3e7_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expansion shows the refresh progress; a plain load does not.
            if (Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.isExpanding(this) == true) {
                showRefresh();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589381106_e3f0ccb3e7_track_types, R.array.Audioplayer_1589381106_e3f0ccb3e7_track_files);
            if (playlistExpandable) {
                // The max age is 0 ms when track info is showing or pending, otherwise one day: 24
                // × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0L : 86400000L;
                needRefresh = true;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, with the stored shuffle and repeat choices, and
                // shown at once without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audioplayer_1589381106_e3f0ccb3e7/playlist_5";

                Playlist.PlaylistExpander expanded = expander
                        .addTracks(this, R.array.Audioplayer_1589381106_e3f0ccb3e7_track_files, R.array.Audioplayer_1589381106_e3f0ccb3e7_track_titles, R.array.Audioplayer_1589381106_e3f0ccb3e7_track_descriptions, R.array.Audioplayer_1589381106_e3f0ccb3e7_track_types);
                expanded.saveMode = Playlist.SaveMode.AUTOMATIC;
                expanded.playbackOrder = getPlaybackOrder();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClassName = getClass().getName();
                playlist = expanded.build();
                refreshList();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme-derived colours; a later palette callback may repaint with the
        // swatch's text colour.
        applyTheme(-1);
    }

    /**
     * Starting colours until applyTheme computes real ones; updateShuffleIcon and updateRepeatIcon
     * also read these fields, so icons painted before applyTheme runs would use these starting
     * values.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Computes primaryColor, used for play, pause, prev, next and the title and time text, and
     * secondaryColor, used for the shuffle and repeat indicators, then paints the controls. With
     * bodyTextColor -1, primaryColor becomes the contrast colour of the toolbar theme's colour, or
     * stays as it was if the theme attribute resolves to 0.
     */
    private void applyTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {

            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.resolveStyleColor(this, resId);
                primaryColor = ThemeUtils.getContrastColor(primaryColor);
            }
        }
        else {
            primaryColor = bodyTextColor;
        }
        // secondaryColor defaults to primaryColor and, when a toolbar theme is found, becomes a
        // blend of the toolbar colour with primaryColor, so an idle indicator differs from an
        // active one, which updateShuffleIcon and updateRepeatIcon paint in primaryColor.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int color = ThemeUtils.resolveStyleColor(this, resId);
            secondaryColor = ThemeUtils.blend(color, primaryColor);
        }

        ImageView btn = findViewById(R.id.play);
        if (btn != null) {
            // SRC_IN replaces each icon pixel's colour with the filter colour while keeping its
            // alpha, so the icon shape is tinted solidly.
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Scrolls the list back to the row saved by saveListState under "listIndex", or row 0 when
     * nothing was saved. Uses the activity-private getPreferences store, separate from the named
     * file returned by getPrefs.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager == null) {
            return;
        }
        layoutManager.scrollToPosition(index);
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current track, in
     * the activity-private preferences. Called from onPause and before a manual refresh, so the
     * list position survives both.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, meaning no row is fully visible (for example an empty list), is stored as
        // 0.
        final int position = index != RecyclerView.NO_POSITION ? index : 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", position);
        if (playlist != null) {
            AudioService.PlaybackState state = playlist.playerState;
            // state.name() has no null check, so a playlist's playerState must be set whenever a
            // playlist exists here.
            editor.putString("playerState", state.name());
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
        }
        // commit writes synchronously, so the values are on disk before this call returns.
        editor.commit();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing maxAgeMillis
     * through unchanged; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.action.LOAD", null, this, Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME", "Audioplayer_1589381106_e3f0ccb3e7_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent only names the file; the playlist object reaches the manager through its static
     * setCurrentPlaylist, which must run before startService so the service finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.action.SAVE", null, this, Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME", "Audioplayer_1589381106_e3f0ccb3e7_playlist.json");

        Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying this list's path, save mode, shuffle and repeat settings,
     * hands it to the manager, and asks the manager to fill it from the four resource arrays and
     * save it afterwards. The manager replies with PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress stays shown until one arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1589381106_e3f0ccb3e7/playlist_5";
        expander.saveMode = Playlist.SaveMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();

        Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589381106_e3f0ccb3e7_track_files);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589381106_e3f0ccb3e7_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589381106_e3f0ccb3e7_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589381106_e3f0ccb3e7_track_types);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME", "Audioplayer_1589381106_e3f0ccb3e7_playlist.json");
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. With both a playlist and a bound service it also performs a pending
     * auto-play, so whichever of this method and onServiceConnected sees both first starts the
     * track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589381106_e3f0ccb3e7));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java binds && tighter than ||, so this plays when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same list,
                // the track is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Reset so a launch request plays at most once.
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play there is nothing more to do.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same
     * constants.
     */
    static final String SIS_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String SIS_KEY_LAST_BAD_HTML = "LastBad7Html";
    static final String SIS_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String SIS_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String SIS_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String SIS_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String SIS_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String SIS_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String SIS_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String SIS_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String SIS_KEY_STATUS_TEXT = "StatusText";

    static final String SIS_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final String SIS_KEY_NEED_REFRESH = "NeedRefreshAction";
    static final String SIS_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * configChanging is true from a retained configuration change until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Track info, refresh state and title are stored so a recreated activity shows the same dialog
     * content and controls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is only written when set, so a missing key reads back as null.
        if (pendingItem != null) {
            outState.putParcelable(SIS_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SIS_KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SIS_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and restore uses 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Save current scroll position
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SIS_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SIS_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SIS_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SIS_KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SIS_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binding and receiver registration happen here and are undone in onStop, so broadcasts reach
     * the activity only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        setupViewsAndListeners();
    }
    /**
     * bindPending stops a second bindService while the first is still connecting; serviceBound is
     * set by onServiceConnected. BIND_AUTO_CREATE creates the service if it is not running.
     */
    private void setupViewsAndListeners() {
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && bindPending == false) {
            bindPending = true;
            Intent intent = new Intent("com.ixlerel.dev14664.app737692.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and teardown nulls the fields,
        // so each onStart and onStop pair registers and unregisters every receiver once.
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and error;
            // they go through LocalBroadcastManager, so only senders in this process reach them.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app737692.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app737692.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app737692.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app737692.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app737692.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app737692.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14664.app737692.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date before the service connects; with no service they show
        // the stopped look.
        updatePlayerUi();
    }

    /**
     * Runs only when returning from stopped. For a manager-built playlist the manager's last
     * status decides: after an expansion the playlist is expanded again, after a save it is
     * reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus status = Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * For a manager-built playlist the current state is saved unless a save or expansion is
     * already running. The state task is cancelled with interruption before teardown.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable == true) {
            if (!Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (stateUpdateTask != null) {
            stateUpdateTask.cancel(true);
            stateUpdateTask = null;
        }
        tearDownViewsAndListeners();
    }
    /**
     * Undoes setupViewsAndListeners. The cached title view and seek bar are dropped so
     * updatePlayerUi and setTrackTitle look them up again, and the refresh item is collapsed.
     */
    private void tearDownViewsAndListeners() {
        // A bind still pending is released too, and bindPending cleared, so onStart binds again.
        if (serviceBound == true || bindPending == true) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class
     * destroys the activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; a different store from the
     * activity-private getPreferences used for the list index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev14664.app737692.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: stored preference, then the playlist, then the service, then OFF.
     * readRepeatMode returns null only when the preferences object is null, so normally the stored
     * value, defaulting to OFF, wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = readPlaybackOrder();
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            }
            else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            }
            else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * A missing key reads as "OFF"; valueOf throws IllegalArgumentException if the stored string
     * names no RepeatMode constant.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the activity's playlist, updates the indicator,
     * stores the name under REPEAT_MODE, and shows the text as a toast when one is given. Menu
     * callers pass null, so only the indicator button produces a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * A missing key reads as "SEQUENTIAL"; an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaybackOrder readPlaybackOrder() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder order = null;
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            order = Playlist.PlaybackOrder.valueOf(s);
        }
        return order;
    }

    /**
     * Sets the order on the activity's playlist, shuffling it when switching to SHUFFLE, then on
     * the service's playlist, then updates the indicator and stores the name under PLAYLIST_MODE.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder mode, String text) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is shuffled only when it does not hold the same tracks as the
                // activity's list, or there is no activity list, so a list already shuffled above
                // is not shuffled a second time.
                if (playlist != null ? !p.hasSameTracks(playlist) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The share item is pinned to the action bar with an icon when sharing is enabled and removed
     * otherwise. The refresh item exists only when needRefresh is set; its reference lets
     * showRefresh and hideRefresh expand and collapse it, and a refresh requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the current settings
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu sub = shuffleMenuItem.getSubMenu();
            if (sub != null) {
                MenuItem item = sub.findItem(getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu sub = repeatMenuItem.getSubMenu();
            if (sub != null) {
                int itemId;
                // default shares the OFF branch, so any unlisted mode shows as off.
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop goes to the service as an intent carrying its own stop action rather than as a
            // direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Message priority: with a prepared track, the now-playing text (unless it equals
            // no_track) followed by the url when shareable; otherwise a description of the
            // playlist's current item; otherwise the app name. Example: text "Song" and shareable
            // uri u give the listening_to text for "Song" followed by a space and u.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && songTitle.equals(getString(R.string.no_track)) == false) {
                        message = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUriShareable()) {
                            String stationUrl = currentItem.uri;
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += stationUrl;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem already wraps its text in listening_to, so this branch yields a
                    // message of its own.
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameId);
                    message = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first so the list can scroll back after the expanded
            // playlist arrives, then asks the manager to expand again.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String eventKey = getEventKey();
                String activityTypeForAnalytics = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists; otherwise handled stays false and
            // the base class receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and isSamePlaylist matches its playlist with the
     * activity's; AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Context-menu group ids. The group tells onContextItemSelected which action was chosen while
     * the item id carries the track index. RINGTONE, NOTIFICATION and SYSTEM_ALARM also serve as
     * permission request codes, so onRequestPermissionsResult can map the answer back to the
     * action.
     */
    static final int RINGTONE = Menu.FIRST;
    static final int NOTIFICATION = Menu.FIRST + 1;
    static final int SYSTEM_ALARM = Menu.FIRST + 2;
    static final int SHARE = Menu.FIRST + 3;
    static final int TRACK_INFO = Menu.FIRST + 5;

    /**
     * Further groups for cache and playback actions, dispatched in onContextItemSelected.
     */
    static final int CACHE_PLAY = Menu.FIRST + 10;
    static final int CACHE_DOWNLOAD = Menu.FIRST + 11;
    static final int CACHE_CANCEL = Menu.FIRST + 12;
    static final int PLAY_TRACK = Menu.FIRST + 13;
    static final int STREAM_TRACK = Menu.FIRST + 14;
    static final int PAUSE_TRACK = Menu.FIRST + 15;
    static final int STOP_TRACK = Menu.FIRST + 16;
    static final int RESET_PROGRESS = Menu.FIRST + 17;
    static final int CACHE_DELETE = Menu.FIRST + 18;

    /**
     * Managed dialog ids: the track info display and the indeterminate progress shown while
     * metadata is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_METADATA = 3;

    /**
     * itemId is the track index, and entries are added only for a valid index. A null item still
     * gets the sound and share entries under a generic header but no track info entry; the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SYSTEM_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An id of -1 carries no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Sound actions: with write-settings access granted, go straight to the storage
            // permission step; otherwise first send the user to the system write-settings screen,
            // and onActivityResult resumes the chain.
            case RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettings(RINGTONE, itemId);
                    }
                }
                break;
            case NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettings(NOTIFICATION, itemId);
                    }
                }
                break;
            case SYSTEM_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SYSTEM_ALARM, itemId);
                    }
                    else {
                        requestWriteSettings(SYSTEM_ALARM, itemId);
                    }
                }
                break;
            // Remembers the track and opens the progress dialog; onPrepareDialog then starts the
            // fetch for pendingItem.
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        pendingItem = currentItem;
                        showDialog(DIALOG_METADATA);
                    }
                }
                break;
            // Without a playlist or a resolvable item, a toast explains why nothing is shared.
            case SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            String message = describeItem(currentItem);
                            if (message.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameId);
                                message = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            // Download-then-play: a PendingIntent that starts AudioService on this track is handed
            // over with the download request, so the player is started once the file is cached.
            // Only cacheable, non-live tracks qualify.
            case CACHE_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Distinct request codes matter: PendingIntent.getService returns an
                        // existing PendingIntent when the request code and intent match even if
                        // extras differ, and with flags 0 the old extras would be kept.
                        final int requestCode = IdGenerator.nextId();
                        Playlist p = playlist;
                        final String trackTitle = track.title;
                        final Intent startItemIntent = new Intent("com.ixlerel.dev14664.app737692.audio.action.PLAY", null, this, AudioService.class);
                        startItemIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", itemId);
                        startItemIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            startItemIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_ID", p.id);
                        }
                        startItemIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startItemIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TITLE", trackTitle);
                        }
                        // The player receives a PendingIntent that asks the playlist manager to
                        // load this playlist's JSON file.
                        final Intent loadIntent = Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.createLoadIntent(this, "Audioplayer_1589381106_e3f0ccb3e7_playlist.json");
                        startItemIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent startItemPendingIntent = PendingIntent.getService(this, requestCode, startItemIntent, 0);
                        if (startItemPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, startItemPendingIntent);
                            }
                            else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with autoplay on and the play PendingIntent
                                // attached.
                                Intent intent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY_INTENT", startItemPendingIntent);
                                startService(intent);
                            }
                            final String eventKey = getEventKey();
                            final String activityTypeForAnalytics = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay, through the bound cache service or, failing that, a
            // DOWNLOAD intent with AUTOPLAY false.
            case CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case CACHE_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case PLAY_TRACK:
            case STREAM_TRACK: {
                playTrack(itemId);
                String eventKey = getEventKey();
                String activityTypeForAnalytics = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; the start position is cleared and auto-resume turned off first.
            case PAUSE_TRACK: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case STOP_TRACK: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            // For the playing track the player seeks to 0 and the stored progress is cleared; for
            // any other track only the stored progress is cleared, which needs the cache service.
            // The list redraws when anything changed.
            case RESET_PROGRESS: {
                boolean notifyNeeded = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.getItemUri(itemId);
                            audioCacheService.setProgress(url, 0);
                        }
                        notifyNeeded = true;
                    }
                    else if (audioCacheService != null) {
                        String url = playlist.getItemUri(itemId);
                        audioCacheService.setProgress(url, 0);
                        notifyNeeded = true;
                    }
                    if (notifyNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group consumes the selection, including those whose conditions were not
        // met.
        return true;
    }
    /**
     * Before API 23 (M) no write-settings grant existed, so the answer is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called by metadata callbacks with the fetched result. The task and pending item are cleared
     * at once; the dialog swap and text building are posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog entirely, so it is neither
                    // reused nor restored after recreation.
                    removeDialog(DIALOG_METADATA);

                    String newline = System.getProperty("line.separator");
                    // LoadResult.empty() is compared by reference, so only that exact instance
                    // means no data. Example: song title "Live Set" on item "Radio" gives "Radio",
                    // two line breaks, then "Live Set"; an empty song title leaves just the item
                    // title.
                    if (result != null && result != LoadResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // A nonzero status reads as online. The status, listener, peak, max and
                        // bitrate lines are joined with the platform line separator into one
                        // block.
                        if (result.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = status + newline +
                                currentListeners + newline +
                                peakListeners + newline +
                                maxListeners + newline +
                                bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so their sections are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; showingTrackInfo must be true before
                    // showDialog because onPrepareDialog fills the dialog only then.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audioplayer_1589381106_e3f0ccb3e7.this.showDialog(DIALOG_TRACK_INFO);
                    String url = item.uri;
                    isNewTrackUrl(url);
                }
            });
        }
    }

    /**
     * True for a non-null url other than lastBadHtml; a null url gives false.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the next
                                // save records the dialog as closed.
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
            }
            case DIALOG_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending item;
                // with no task running, nothing else happens here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before each display of a managed dialog. For track info it copies the cached fields
     * into the view; for the progress dialog it starts the matching metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section (artist, album, year, shoutcast, description) has a
                    // heading, a divider line and a text view that are shown together when its
                    // text is non-empty and hidden together otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the newly set text is laid
                            // out; scrolling before layout could be clamped by the
                            // not-yet-measured content.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_METADATA) {
            // pendingItem was captured when the progress dialog was requested.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use LiveMetadataTask on the stream url, unless isNewTrackUrl
                // rejects the url, in which case the info dialog opens at once with an empty
                // result.
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    if (isNewTrackUrl(url)) {
                        pendingItem = item;
                        LiveMetadataTask task = new LiveMetadataTask(new Audioplayer_1589381106_e3f0ccb3e7_LiveMetadataCallback(this, item));
                        metadataTask = task;
                        task.execute(url);
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                // Other tracks report through the track info callback: assets via an
                // AssetImageTask on a file descriptor, everything else via ImageLoadTask on the
                // uri.
                pendingItem = item;
                InfoCallback listener = new Audioplayer_1589381106_e3f0ccb3e7_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetImageTask assetTask = new AssetImageTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fileUrl = item.uri;
                        String assetPath = playlist.assetFolder;
                        // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String path = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + fileUrl : fileUrl;
                        AssetFileDescriptor assetFd = Audioplayer_1589381106_e3f0ccb3e7.this.getAssets().openFd(path);
                        assetTask.execute(assetFd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                ImageLoadTask loadTask = new ImageLoadTask(listener);
                metadataTask = loadTask;
                loadTask.execute(item.uri);
                return;
            }
            // No pending item: the progress dialog is removed, posted so the removal does not
            // happen while the dialog is still being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_METADATA);
                    }
                });
            }
        }
    }
    /**
     * Request code for the write-settings screen opened by requestWriteSettings.
     */
    private static final int CANCELABLE_AUDIO_CONNECTION_REQUEST = 50;

    /**
     * On return from the write-settings screen, the sound action resumes at the permission step if
     * access was granted and a request is still pending; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CANCELABLE_AUDIO_CONNECTION_REQUEST) {
            if (canWriteSettings() == true) {
                if (pendingType != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingType, pendingItemId);
                }
            }
            else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for the ringtone type a telephony-capable device. Each failure shows its own
     * toast; success hands the item, its asset folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Readable name for a RingtoneManager type, used in the failure toasts; any type other than
     * alarm, ringtone or notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Environment.getExternalStorageState returns "mounted" (MEDIA_MOUNTED) when external storage
     * is readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text: the title with whichever of artist, album and year exist in parentheses,
     * comma separated, followed by the uri when shareable; with no title, the uri alone. Example:
     * title "Song", artist "A", no album, year "1999", shareable uri u give "Song (A, 1999) u".
     * The result always goes through listening_to, even when empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isUriShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending action, then either asks for the storage permission, after an explanation
     * when the system says one should be shown, or, if already granted, sets the sound straight
     * away. The request code is the menu group, which onRequestPermissionsResult uses to pick the
     * sound type.
     */
    private void requestRingtonePermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Only the positive button continues; any other button and cancelling drop
                        // the pending request.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1589381106_e3f0ccb3e7.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Group ids map to RingtoneManager types; an unknown type sets nothing but still
            // clears the pending request.
            switch (type) {
                case RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SYSTEM_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel, so it tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        listener)
                .setNegativeButton(android.R.string.cancel,
                        listener)
                .setOnCancelListener(
                        cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes equal the menu group ids passed to requestPermissions. The track comes from
     * pendingItemId, and the pending request is cleared afterwards whether or not the permission
     * was granted; an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SYSTEM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Explains why write-settings access is needed; OK opens the system screen for this package
     * with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettings(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app737692"));
                        startActivityForResult(intent, CANCELABLE_AUDIO_CONNECTION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Receives the player's local broadcasts and updates the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistPlaying() == false) {
                return;
            }
            if ("com.ixlerel.dev14664.app737692.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing resets the time and seek bar and shows the new title; Playing
                    // refreshes everything and shows pause; Paused shows play and blinks the
                    // elapsed time; Stopped resets the bar and clears the title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();

                        // The title is blanked unless it already reads no_track.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows reflect the player state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev14664.app737692.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached, that is between
                // updatePlayerUi and teardown.
                SeekBar bar = seekBar;
                if (bar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app737692.extra.SEEK_POSITION", 0);
                    bar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.ixlerel.dev14664.app737692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text arriving while the player
                // is stopped is blanked unless the title already shows no_track.
                String text = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.ixlerel.dev14664.app737692.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev14664.app737692.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14664.app737692.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's own, a failed load triggers an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                {
                    // Computed before the playlist is replaced: true when the service has no
                    // playlist or plays the old activity playlist, so the new object should follow
                    // into the service.
                    boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                    // The manager hands over the playlist through a static getter; the stored
                    // shuffle and repeat settings are applied over whatever it carries.
                    final Playlist p = Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.getCurrentPlaylist();
                    if (p != null) {
                        playlist = p;
                        playlist.repeatMode = repeatMode;
                        playlist.playbackOrder = playbackOrder;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIcon(getPlaybackOrder());
                        updateRepeatIcon(getRepeatMode());

                        // The loaded playlist is saved straight back through the manager.
                        savePlaylist();
                        if (isSamePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        updatePlayerUi();
                        if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                {
                    // Same hand-over as for a loaded playlist, but without saving here, since the
                    // expansion request already asked the manager to save afterwards; the refresh
                    // progress is hidden in every case.
                    boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                    final Playlist p = Audioplayer_1589381106_e3f0ccb3e7_PlaylistManager.getCurrentPlaylist();
                    if (p != null) {
                        playlist = p;
                        playlist.repeatMode = repeatMode;
                        playlist.playbackOrder = playbackOrder;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIcon(getPlaybackOrder());
                        updateRepeatIcon(getRepeatMode());

                        if (isSamePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                }
                hideRefresh();
            }
            else if ("com.ixlerel.dev14664.app737692.Audioplayer_1589381106_e3f0ccb3e7.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown STATUS value; only an expansion error changes the
                // UI.
                String value = intent.getStringExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track if it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list differs in content (isEqualTo) from the new one, it is replaced
        // only if isSamePlaylist matches. The service's current track is carried over: its index
        // is kept if that row still holds the playing item, otherwise the item is looked up in the
        // new list by item, then by uri. Example: index 3 holds X but Y plays and Y sits at 5 in
        // the new list, so 5 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu; until then the request is remembered
     * in startProgressWhenReady and applied when the menu is built.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no item to collapse.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through a reference held by the binder; the result may be
            // null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlaylistPlaying() == true) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already plays a non-empty list matching this one, the activity adopts
            // the service's object and points the adapter at it. If the service has no list or an
            // empty one, it is given the activity's. A different non-empty list is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist) == true) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A launch auto-play request takes priority over pendingAutoPlay; whichever
                // applies is consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getPlaybackOrder());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service first loads and merges "audio_cache.dat", then takes this
     * player's own cache file as its current file; the two calls run in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1589381106_e3f0ccb3e7_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Makes itemId the current index, then, if the adapter has that row and the service is bound,
     * gives the service this playlist and sends a play intent for the index. Nothing is sent
     * without a service.
     */
    private void playTrack(int itemId) {

        Playlist p = playlist;
        if (p != null) {
            p.setCurrentIndex(itemId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemId) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", itemId);
                startService(intent);

                // The cached title view is dropped so the next setTrackTitle looks it up again.
                titleView = null;
                // When the bind has not completed, the same play intent is also used to bind;
                // otherwise the controls are refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Negative ids, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int id) {
        if (id < 0) {
            return;
        }
        playTrack(id);
        String eventKey = getEventKey();
        String activityTypeForAnalytics = getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or index 0 when there is no
                // playlist.
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventKey = getEventKey();
                String activityTypeForAnalytics = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to the service; otherwise
            // only the activity's current index moves and the list redraws to show it, without
            // starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each
            // announced with a toast.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
    }

    /**
     * Each blinker tick flips the elapsed-time view between visible and invisible; blinkOn only
     * changes while that view is known, and stopBlink leaves the view visible.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service and posts itself again 1000 ms later
     * while playing, so the loop ends by itself once playback stops or the seek bar is dropped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position is available, and the time then shows 0:00.
                    if (pos != -1) {
                        bar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        bar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        bar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Views looked up lazily by their setters on first use; titleView and seekBar are also cleared
     * in teardown and playTrack to force a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * serviceBound is true from onServiceConnected until disconnection or teardown; bindPending is
     * true from bindService until teardown. Together they prevent duplicate binds and tell
     * teardown whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the track context menu entries and the share option; all start on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Receivers are registered with this local manager in onStart and unregistered in onStop; a
     * null field means not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * SHUFFLE keeps the current drawable in primaryColor; SEQUENTIAL and anything else reset the
     * shuffle drawable in secondaryColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (order) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable.
     * OFF is painted in secondaryColor, and both active modes end up in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                default:
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    btn.setColorFilter(color);
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Needs the elapsed-time view to be known; after stopping the timer it restores that view's
     * visibility.
     */
    private void stopBlink() {
        BlinkTimer t = blinker;
        if (t != null && currentTimeView != null) {
            t.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control bar from the service. With the service playing this playlist the seek
     * bar is enabled and, once prepared, gets the duration as max and the current position, the
     * title is filled if none is shown, and the progress loop starts if playing. Otherwise
     * everything resets to the stopped look with the no_track title.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no real title is
                    // shown yet.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek: programmatic setProgress calls from the progress loop and
                // broadcasts report fromUser false and are ignored. The elapsed time follows the
                // thumb even when the service plays another list, but no seek happens then.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) return;
                        if (audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Pause shows while playing, play otherwise.
                boolean playing = audioService.isPlaying();
                setPlayPauseVisible(playing);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // The list is redrawn so its rows match the stopped controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Pause is visible only while playing and while the service plays this playlist; in every
     * other case play is visible. Buttons are looked up again if not cached.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean visible = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private int rotation = -1;
}
