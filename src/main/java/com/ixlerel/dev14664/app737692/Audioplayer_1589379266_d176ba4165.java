/*
 * Runs an audio playlist screen: it gets a Playlist either built directly from resource arrays or
 * loaded and expanded by the playlist manager service, shows it in a RecyclerView, and drives
 * playback by sending action intents to a bound AudioService. onStart binds that service and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so playback,
 * playlist and ringtone results only reach the screen between those two callbacks. Manager
 * broadcasts swap in a new Playlist, sync it into the service and redraw the list, while service
 * broadcasts update the title, seek bar, play/pause buttons and a blinking time while paused.
 * Shuffle and repeat modes persist in a named preferences file and the list position in the
 * activity's own preferences. Row context menus can set a track as ringtone, notification or alarm
 * sound after a write-settings and storage-permission chain, share it, manage its cache entry, or
 * open a track-info dialog filled by background metadata tasks.
 */
package com.ixlerel.dev14664.app737692;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.Color;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so taps and long presses on playlist rows arrive at onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audioplayer_1589379266_d176ba4165 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the JSON file the playlist manager reads and writes. It goes into the LOAD, SAVE and
     * EXPAND intents and into the load intent nested inside the download-then-play PendingIntent,
     * so all of them work on the same stored playlist.
     */
    private static final String FILENAME = "Audioplayer_1589379266_d176ba4165_playlist.json";
    /**
     * Path given to every PlaylistExpander this screen builds, both for the fixed playlist in
     * onCreate and for the placeholder handed to the manager before expanding.
     */
    private static final String MY_FOLDER = "Audioplayer_1589379266_d176ba4165/playlist_1";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
     * carries the AudioItem whose info was still loading, KEY_START_PROGRESS_WHEN_ACTION_READY
     * carries refreshPending, and KEY_STATUS_TEXT carries the title text. Renaming a key on one
     * side but not the other loses that piece of state across recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * SharedPreferences file opened by getPrefs for the persisted repeat and shuffle modes.
     * Because it is a named file rather than getPreferences, any other code that opens the same
     * name sees the same values.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app737692.AudioActivity";

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress
     * dialog is what starts a metadata load, and the track-info dialog shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS_INFO = 3;

    /**
     * Request codes 1 to 3 double as permissionRequestType values and as runtime-permission
     * request codes, so onRequestPermissionsResult can tell which sound type to set.
     * REQUEST_WRITE_SETTINGS is an activity-result code for the system settings screen and sits
     * apart from them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;

    /**
     * Dominant toolbar colour saved from onToolbarSwatchReady and used as the music controls'
     * background. It is stored only when that colour isn't white.
     */
    private int toolbarSwatchColor;
    /**
     * The string resource of the app's name; -1 marks it as not yet resolved.
     */
    int appNameId = -1;
    /**
     * Sound type and playlist position waiting on a permission step; -1 in either means nothing is
     * pending. Both are set before any dialog or request, so the later callbacks (dialog buttons,
     * onRequestPermissionsResult, onActivityResult) can resume the request, and each exit path
     * resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionRequestItem = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and several handlers compare it with the no_track string to decide
     * whether a new title may replace it.
     */
    private String statusText;

    /**
     * The playlist RecyclerView and its linear layout manager. The manager also supplies the first
     * fully visible row that saveListState stores, and restoreListScroll scrolls it.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    // The player type preference, refreshed in onStart():
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Player service instance taken from the binder in onServiceConnected and cleared in
     * onDestroy. It stays null until the first connection, so each use checks it. It is not
     * cleared in onStop, so between onStop and the next connection it can still point at the
     * earlier instance.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service state, set and cleared by cacheConnection. Context-menu cache actions call
     * audioCacheService directly when it is set and otherwise send an intent to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound becomes true in onServiceConnected, and serviceBindRequested becomes true as
     * soon as bindService is called. onStart skips binding if either is set, and onStop unbinds
     * and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has run with needRefreshAction set.
     * refreshPending records a request to show the refresh indicator that arrived before the menu
     * item existed, and onCreateOptionsMenu honours it. It is also saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;

    /**
     * The playlist shown in the list. It is replaced by the built playlist in onCreate and by the
     * manager's playlist on LOADED or EXPANDED broadcasts. When onServiceConnected finds the same
     * playlist in the service, it is replaced by the service's own instance, so from then on the
     * screen and the service share one object.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Colours applied to the controls. applyToolbarColors overwrites both from the theme or the
     * toolbar swatch, and the shuffle and repeat icons switch between them to show whether a mode
     * is on.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Feature switches read when building the row context menu and again when handling a choice.
     * Turning one off removes its menu item and also ignores any stale selection with that group
     * id.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed, so it posts to the main thread. Metadata
     * callbacks use it to touch dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so all instances of this activity share one reachability checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu. It
     * is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589379266_d176ba4165_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The empty body replaces the base class's handling of this callback.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Do this first:
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589379266_d176ba4165_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // Loads the controls layout into the stub. If inflate returns null, the stub is set to
            // GONE so it takes no room.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout. Later lookups of
            // R.id.music_controls, which expect a LinearLayout, find it only if that layout gives
            // its root this id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up once and cached. setPlayPauseVisibility repeats the same lazy
        // lookup, so either path can run first.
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
        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // playlistView is used here without a null check, so the layout must contain
        // R.id.recycler. setHasFixedSize tells the RecyclerView that its own size doesn't depend
        // on the adapter's contents, which lets it skip relayout when rows change.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when a track-info load was interrupted by recreation. Like an open track-info
        // dialog, it forces the playlist to be loaded below with a maximum age of 0.
        boolean restoreTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info dialog state and its scroll offset; a missing scroll key
            // reads as 0.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Calling setTrackTitle instead of only assigning the field both puts the text back on
            // screen and keeps statusText in step with it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshPending and needRefreshAction come back before onCreateOptionsMenu runs, so a
            // refresh indicator that was showing reappears once the menu item exists.
            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Get the auto-play and fromNotification flags, if any:
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track index to start once the service is available; the default
            // -1 means no auto-play. updatePlaylistView and onServiceConnected both consume it and
            // reset it to -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // startPlaybackPending is cleared on each creation. Only code that sets it later makes
        // index 0 start on connection.
        startPlaybackPending = false;

        // If the manager is already loading or expanding, that work's broadcast will deliver the
        // playlist, so this instance only restores flags and the indicator. Otherwise this
        // instance starts the work itself: an expandable playlist is loaded asynchronously, and a
        // fixed one is built synchronously from the resource arrays.
        if (!Audioplayer_1589379266_d176ba4165_PlaylistManager.isLoadingOrExpanding(this)) {

            // Get a playlist from resource arrays:
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1589379266_d176ba4165_track_types,
                    R.array.Audioplayer_1589379266_d176ba4165_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age passed to the manager: 0 while a track-info dialog is open or being
                // restored, otherwise one day, which TimeUnit turns into 86,400,000 ms.
                long maxAge = showingTrackInfo || restoreTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here from the four parallel resource arrays
                // with the persisted shuffle and repeat modes, and is shown at once without
                // waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = MY_FOLDER;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audioplayer_1589379266_d176ba4165_track_files,
                        R.array.Audioplayer_1589379266_d176ba4165_track_titles,
                        R.array.Audioplayer_1589379266_d176ba4165_track_descriptions,
                        R.array.Audioplayer_1589379266_d176ba4165_track_types);
                tracks.saveMode = Playlist.SaveMode.AUTOMATIC;
                tracks.playbackOrder = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here. On recreation it came from
            // the bundle above, and needRefreshAction was restored along with it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1589379266_d176ba4165_track_types,
                        R.array.Audioplayer_1589379266_d176ba4165_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1589379266_d176ba4165_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // The volume keys adjust the music stream while this screen is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad:
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Remember the device rotation:
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Remembers the display rotation at creation in lastRotation; a null display leaves it at
        // -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White is the value applyToolbarColors treats as "use the theme colour", so the controls
        // start with theme colours until the toolbar swatch arrives.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Takes primaryColor from the theme when given white and from the argument otherwise, then
     * derives secondaryColor from the theme and that primary. If the toolbar theme attribute
     * resolves to 0, primary keeps its previous value and secondary equals it. Play, pause, prev,
     * next and the title and time texts get primary. The shuffle and repeat icons get secondary,
     * which shows them as off until updateShuffleIcon or updateRepeatIcon recolours them.
     */
    private void applyToolbarColors(int dominantColor) {
        if (dominantColor == Color.WHITE) {
            int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorTheme));
            }
        } else {
            primaryColor = dominantColor;
        }
        secondaryColor = primaryColor;
        int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorTheme), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A non-white dominant colour becomes the controls' background. The title text colour then
     * becomes the controls' foreground through applyToolbarColors, and if that title colour is
     * white the theme primary is used instead.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int titleTextColor) {
        if (dominantColor != Color.WHITE) {
            toolbarSwatchColor = dominantColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Returns "audio_event": the lowercased type word plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a preference change made elsewhere takes effect when
        // returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags prevent a second bindService while one is pending. onStop resets them.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Binds with BIND_AUTO_CREATE, which creates the service if needed; the START action
            // and player type 0 go in the bind intent. onServiceConnected delivers the instance
            // later, so audioService is unchanged for the rest of onStart.
            Intent playIntent = new Intent("com.ixlerel.dev14664.app737692.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so a start never registers one twice. They use the local broadcast manager, so
        // only broadcasts sent inside this app reach them.
        if (audioServiceReceiver == null) {
            // Register to receive service state broadcasts:
            IntentFilter stateFilter = new IntentFilter("com.ixlerel.dev14664.app737692.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.ixlerel.dev14664.app737692.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.ixlerel.dev14664.app737692.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.ixlerel.dev14664.app737692.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.ixlerel.dev14664.app737692.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register to receive service broadcasts:
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev14664.app737692.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev14664.app737692.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register to receive PlaylistManager broadcasts:
            IntentFilter managerFilter = new IntentFilter("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // Refresh the player controls:
        updateSeekBar();
    }

    // Keep track of what screen rotation we had during this session:
    int lastRotation = -1;

    /**
     * Only expandable playlists react on restart. EXPANDED starts a fresh expansion and SAVED a
     * reload with a one-day maximum age; any other manager status leaves the current playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1589379266_d176ba4165_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAge);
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
        // Saving the list state on every pause means restoreListScroll sees the latest position
        // even if the process is later killed.
        super.onPause();

        saveListState();

        // retainingInstance is cleared here and set again by
        // onRetainCustomNonConfigurationInstance, so it is true only after that call and until the
        // next pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reload the ad for the next screen:
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * releases what onStart acquired: the cache task, the service binding and the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save our playlist if we have one:
        if (playlistExpandable && !Audioplayer_1589379266_d176ba4165_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Close out any pending cache sync task:
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service:
        if (serviceBound || serviceBindRequested) {
            // This pairs with the bind in onStart, whether or not it has connected yet. Resetting
            // serviceBindRequested lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these cached views makes setTrackTitle and updateSeekBar look them up again
        // after the next start.
        trackTitleText = null;
        seekBar = null;

        // Hide the refresh indicator:
        hideRefreshIndicator();
    }

    /**
     * Cancels an in-flight metadata load before super.onDestroy, and drops the service reference
     * so this finished instance no longer holds it.
     */
    @Override
    public void onDestroy() {

        // Stop any pending track info task:
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    // Set when the Activity is going away due to a configuration change:
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the track-info dialog is showing; otherwise onCreate
     * reads the default 0. The pending item is written only when non-null, and a null value on
     * restore is how onCreate knows no load was interrupted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        int y = 0;
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, y);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Whether the resource arrays describe a playlist the manager must expand. It chooses between
     * manager loading and direct building, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Hands the manager an empty placeholder playlist carrying the path, save mode, current
     * shuffle and repeat modes and owner class, then asks it to expand the resource arrays and
     * save the result to FILENAME. The outcome arrives later as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and both hide the indicator shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.action.EXPAND", null,  getApplicationContext(), Audioplayer_1589379266_d176ba4165_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = MY_FOLDER;
        expander.saveMode = Playlist.SaveMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1589379266_d176ba4165_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589379266_d176ba4165_track_files);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589379266_d176ba4165_track_titles);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589379266_d176ba4165_track_descriptions);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589379266_d176ba4165_track_types);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll. With both a playlist and a service, a pending auto-play index wins over
     * startPlaybackPending. Either one starts a track only when the service is stopped, or is
     * paused on a different playlist. For example, index 3 while the service is paused on this
     * same playlist plays nothing but still clears the index. Without a service, the flags stay
     * set for onServiceConnected.
     */
    private void updatePlaylistView() {

        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589379266_d176ba4165));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Attempt to restore the list scroll position:
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // See if we should attempt to auto-play a track, or
            // continue playback from the current track.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No track playback pending.
                return;
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then resolves the item through the adapter, so a
     * position the adapter can't supply starts nothing. Nothing happens without a service. The
     * service gets this playlist with start position 0 and auto-resume off, then a play intent
     * with the index. If it isn't bound yet, it is bound with the same intent and the seek bar
     * update waits for onServiceConnected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(position) : null;
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Look up the title TextView again on the next update:
                trackTitleText = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this screen, as judged by
     * isSamePlaylist. Playback broadcasts, prev/next routing, pause, stop and the seek bar all
     * depend on it, so playback of another playlist doesn't drive these controls.
     */
    private boolean playlistIsActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * This file holds REPEAT_MODE and PLAYLIST_MODE as enum names; the list position lives in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets the player REPEAT mode for the current playlist.
     * @param mode
     * @param msg
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode mode, @Nullable String msg) {

        // Applies the mode to the service, the local playlist and the icon, then persists its enum
        // name under REPEAT_MODE. commit writes synchronously, so the new mode is stored before
        // the optional toast; a null or empty message shows nothing.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the play order mode for the current playlist.
     * @param order
     * @param msg
     */
    private void setShuffleMode(@NonNull Playlist.PlaybackOrder order, @Nullable String msg) {
        // The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist
        // gets the new order too, but it is reshuffled only when there is no local playlist or it
        // doesn't hold the same tracks as the local one. The order's enum name is stored under
        // PLAYLIST_MODE.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                boolean newPlaylist = playlist != null ? !serviceList.hasSameTracks(playlist) : true;
                if (newPlaylist) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Gets the saved repeat mode.
     * @return The saved repeat mode, or
     * null if the preferences are unavailable.
     */
    @Nullable
    private Playlist.RepeatMode loadSavedRepeatMode() {
        // A missing key yields OFF. Enum.valueOf throws IllegalArgumentException if the stored
        // string isn't a RepeatMode name, so anything that writes REPEAT_MODE must store name().
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return value;
    }

    /**
     * Gets the saved shuffle mode.
     * @return The saved shuffle mode, or
     * null if the preferences are unavailable.
     */
    @Nullable
    private Playlist.PlaybackOrder loadSavedShuffleMode() {
        // A missing key yields SEQUENTIAL. As with the repeat mode, a stored string that isn't a
        // PlaybackOrder name makes valueOf throw.
        Playlist.PlaybackOrder value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return value;
    }

    /**
     * The preferences come first. Only when they yield null does it fall back to the playlist's
     * mode, then the service's, then OFF.
     */
    @NonNull
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode type = loadSavedRepeatMode();
        if (type == null) {
            if (playlist != null) {
                type = playlist.repeatMode;
            } else if (audioService != null) {
                type = audioService.getRepeatMode();
            } else {
                type = Playlist.RepeatMode.OFF;
            }
        }
        return type;
    }

    /**
     * Same fallback order as getRepeatMode: preferences, then playlist, then service, then
     * SEQUENTIAL.
     */
    @NonNull
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = loadSavedShuffleMode();
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Retrieves the previous list view scroll position.
     */
    private void restoreListScroll() {
        // Reads listIndex from this activity's own preferences (getPreferences, not getPrefs),
        // defaulting to 0, and scrolls there. scrollToPosition takes effect on the next layout.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int currentPosition = prefs.getInt("listIndex", 0);
            // Scroll to the current position in the list:
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
    }

    /**
     * Saves the list view scroll position and the playlist state.
     */
    private void saveListState() {
        // Stores the first fully visible row. NO_POSITION, as with an empty list or no fully
        // visible row, becomes 0. When there is a playlist, its player state name and current
        // index go into the same file. Nothing is written when the layout manager is missing.
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            // Save the current position for easy retrieval:
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When sharing is on, the share item is shown as an action with its icon; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and a refresh
     * requested before the menu existed is shown now. Otherwise refreshMenuItem is nulled, so the
     * show and hide calls change only the pending flag.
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
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu items that match the current modes. Any order
     * other than SEQUENTIAL counts as shuffle on, and an unknown repeat mode shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.PlaybackOrder order = getShuffleMode();
            int modeItem = R.id.shuffle_mode_off;
            if (order != Playlist.PlaybackOrder.SEQUENTIAL) {
                modeItem = R.id.shuffle_mode_on;
            }
            item = subMenu.findItem(modeItem);
            if (item != null) {
                item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int modeItem = R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK:
                    modeItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeItem = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    modeItem = R.id.repeat_mode_off;
                    break;
            }
            item = subMenu.findItem(modeItem);
            if (item != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when a case sets handled, otherwise defers to the base class. The shuffle cases
     * change the mode but leave handled false, so those items also reach super. The repeat cases
     * do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This item shows the no_current_track message whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, so updatePlaylistView can scroll the expanded list
            // back to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // With a prepared service, the text is listening_to around the now-playing title
            // (skipped when empty or equal to no_track), followed by a space and the current URI
            // when that URI is shareable. Without one, a playlist with a current index uses
            // buildShareText for that item. If the text is still empty, the app name fills
            // listening_to. For example, title "Song" and a shareable URI give the listening_to
            // sentence for "Song", a space, then the URI.
            case R.id.share: {
                String messageText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    // Add the current URI:
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = buildShareText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    CharSequence title = AppInfo.getAppName(this, appNameId);
                    messageText = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * The menu item's group id encodes the action and its item id the playlist position, and
     * onContextItemSelected reads both back. A missing playlist or an invalid position adds
     * nothing. Track info is offered only for a non-null item, the ringtone entry only on devices
     * with telephony, and the others according to their feature flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the action from the group id and the position from the item id. Item id -1 and
     * unknown groups go to the base class. Every recognised group returns true, even when its
     * guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // On API 23 and later, setting a system sound needs the write-settings grant, so
            // without it the user goes through checkWriteSettingsAndSet first; with it, only the
            // storage permission remains. The notification and alarm cases below follow the same
            // chain.
            case Menu.FIRST: {
                // Set ringtone for selected track.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, position);
                    } else {
                        checkWriteSettingsAndSet(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 1: {
                // Set notification sound for selected track.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        checkWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 2: {
                // Set alarm sound for selected track.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        checkWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case Menu.FIRST + 3: {
                // Share the selected track.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String messageText = buildShareText(track);
                            if (messageText.length() == 0) {
                                CharSequence title = AppInfo.getAppName(this, appNameId);
                                messageText = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only records the item and opens the progress dialog. onPrepareDialog for that dialog
            // starts the actual metadata load, which is what lets the load resume after
            // recreation.
            case Menu.FIRST + 5: {
                // Get track info for the selected item.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_PROGRESS_INFO);
                    }
                }
                break;
            }
            // Builds a PendingIntent that plays this position once the download finishes. It
            // carries the playlist id, the manager's action prefix, the title and a nested
            // PendingIntent that reloads the playlist from FILENAME. The request codes come from
            // IdGenerator, so the two PendingIntents don't match each other or earlier ones. The
            // download goes to the bound cache service, or otherwise to AudioCacheService by
            // intent with AUTOPLAY set.
            case Menu.FIRST + 10: {
                // Download the selected track and play it when ready.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist p = playlist;
                        String audioTitle = track.title;

                        Intent playIntent = new Intent("com.ixlerel.dev14664.app737692.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589379266_d176ba4165_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TITLE", audioTitle);
                        }

                        Intent playlistLoadIntent = Audioplayer_1589379266_d176ba4165_PlaylistManager.createLoadIntent(this, FILENAME);
                        PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without auto-play; live streams and items that can't be cached are
            // skipped.
            case Menu.FIRST + 11: {
                // Add the selected track to the download cache.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app737692.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it, this case does nothing.
            case Menu.FIRST + 12: {
                // Remove the selected track from the download cache.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: {
                // Start playing the selected track.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when this screen's playlist is in the service and the row is
            // its current track; otherwise the choice is ignored.
            case Menu.FIRST + 15: {
                // Pause the selected track if it is the current one.
                if (playlistIsActive() && playlist.isCurrentIndex(position)) {
                    if (audioService != null) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case Menu.FIRST + 16: {
                // Stop the selected track if it is the current one.
                if (playlistIsActive() && playlist.isCurrentIndex(position)) {
                    if (audioService != null) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track of the active playlist, seeks the service to 0 and resets the
            // track's saved cache progress. For any other row, only the saved progress is reset,
            // and only when the cache service is bound. The list is redrawn when something
            // changed.
            case Menu.FIRST + 17: {
                // Rewind the selected track.
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    if (playlistIsActive() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or sends a DELETE intent when it isn't
            // bound.
            case Menu.FIRST + 18: {
                // Delete the selected track's cached file.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev14664.app737692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev14664.app737692.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether anything changed; onPostExecute then redraws the list. The activity field must be
     * set before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1589379266_d176ba4165 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist activePlaylist = activity.playlist;
            boolean updateNeeded = false;
            if (activePlaylist != null && activity.audioCacheService != null) {

                // autoStop holds whether caching is enabled and autoQueue whether automatic
                // downloads are. With caching off, every record marked downloaded is reset below,
                // whatever the state of its file.
                boolean autoStop = CachePrefs.isCacheEnabled();
                boolean autoQueue = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise matches is tested against AudioItem.empty().
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int j = 0; j < itemCount; j++) {
                        // Cancellation is checked once per item, so cancel(true) from onStop ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean itemIsCurrent = item.matches(current);
                            if (activity.audioCacheService.isCached(uriString)) {
                                CacheItem cacheElement = activity.audioCacheService.getCacheItem(uriString);
                                // A record flagged downloaded whose file is missing, or with
                                // caching off, loses the flag. A record in state DOWNLOADED that
                                // lacks the flag gains it if the file is present, and otherwise
                                // drops to NONE. Either change sets updateNeeded.
                                if (cacheElement.downloaded) {
                                    if (!(autoStop && activity.isCachedFileAvailable(cacheElement.fileName))) {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheElement.state == CacheItem.State.DOWNLOADED) {
                                    if (autoStop && activity.isCachedFileAvailable(cacheElement.fileName)) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.State.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                // QUEUED records are downloaded when auto-download is on. PLAYING
                                // or STREAMING records that aren't the service's current track in
                                // this playlist become STOPPED.
                                CacheItem.State state = cacheElement.state;
                                if (autoQueue && state == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    if (!samePlaylist || !itemIsCurrent) {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.State.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state moves on
                            // to the next item without setting updateNeeded.
                            if (samePlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.State.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.State.PAUSED);
                                } else {
                                    continue;
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded-file checks run and no
                    // playback states are touched.
                    int itemCount = activity.playlist.size();
                    for (int j = 0; j < itemCount; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.audioCacheService.isCached(uriString)) {
                                CacheItem cacheElement = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheElement.downloaded) {
                                    if (autoStop && activity.isCachedFileAvailable(cacheElement.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uriString, false);
                                } else {
                                    if (cacheElement.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoStop && activity.isCachedFileAvailable(cacheElement.fileName)) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.State.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateNeeded;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list alone even if it found changes.
            if (isCancelled()) {
                return;
            }
            if ((Boolean) result) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Records the request first so later callbacks can resume it. Without the storage permission,
     * it either explains through a dialog whose OK requests the permission, or requests it
     * directly. The request code is the sound type, which onRequestPermissionsResult maps back. If
     * the permission is already granted, it sets the sound at once and clears the pending state.
     */
    private void checkStoragePermissionAndSet(int requestType, int position) {
        permissionRequestType = requestType;
        permissionRequestItem = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The negative button, any other button and cancelling the dialog all clear the
                // pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button pressed:
                                ActivityCompat.requestPermissions(Audioplayer_1589379266_d176ba4165.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel button pressed:
                                permissionRequestType = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestItem = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestItem = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton. The cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Only the first grant result is checked, matching the single permission requested. The stored
     * position is used, so a result that arrives with no pending request passes -1 to setTrackAs.
     * Both pending fields are cleared afterwards in every case, including codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestType = -1;
        permissionRequestItem = -1;
    }

    /**
     * Asks first through a dialog. OK opens the system screen where the user can let this app
     * write settings, and the result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     * Cancelling clears the pending request.
     */
    private void checkWriteSettingsAndSet(int requestType, int position) {
        permissionRequestType = requestType;
        permissionRequestItem = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK button pressed:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.ixlerel.dev14664.app737692"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel button pressed:
                        permissionRequestType = -1;
                        permissionRequestItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestItem = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions return true here without a
     * check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Content view of the track-info dialog, set when onCreateDialog builds it. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;

    /**
     * Vertical scroll of the dialog's scroll view. It is saved across recreation and reapplied
     * after layout in onPrepareDialog, and newly loaded info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Texts for the dialog's sections. An empty or null text hides that section together with its
     * heading and underline.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Remember the item being processed while the
    // Activity is retaining its configuration state:
    AudioItem pendingItem;
    /**
     * pendingLoader is the running metadata task, cancelled by the progress dialog's cancel and by
     * onDestroy. showingTrackInfo is true from showing the info dialog until OK or cancel, and it
     * decides whether onSaveInstanceState records the scroll offset. lastBadHtml is a URL that
     * isNewTrackInfo refuses, restored from the saved state.
     */
    AudioMetadataTask pendingLoader;
    boolean showingTrackInfo;
    volatile String lastBadHtml;

    /**
     * Shows the track info dialog once the metadata has been loaded.
     */
    void startTrackInfoLoad(final AudioItem item, final LoadResult response) {
        // Clears the pending task and item right away, then posts the dialog switch to the main
        // thread: close the progress dialog, fill the fields, reset the scroll to the top and show
        // the info dialog.
        pendingLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_INFO);
                    setTrackInfo(item, response);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml. Live-stream metadata is fetched only when
     * this returns true.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        // LoadResult.empty() is compared by reference, so only that exact instance or null takes
        // the plain branch. With a song title, the dialog title becomes the item title, two line
        // separators and the song; for example item "Radio" and song "Tune" give "Radio", an empty
        // line, then "Tune". The status block lists online or offline (a non-zero status means
        // online), listeners, peak, maximum and bitrate, one per line.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied here, so onPrepareDialog hides those sections. The
        // description comes from the item in both branches.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, and onPrepareDialog
     * refills them before each showing. Cancelling the progress dialog cancels the metadata task
     * and removes the dialog, so the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop loading the track info:
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can find its children. OK and cancel both clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setCancelable(true);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, including when a recreated activity reshows a managed dialog,
        // which is how both dialogs resume after rotation.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section below is shown with its heading and underline when its text is
            // non-empty and hidden otherwise. The title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                String title;
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        titleText.setText(title);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                title = trackInfoArtist;
                if (title != null && title.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(title);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                title = trackInfoAlbum;
                if (title != null && title.length() > 0) {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(title);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                title = trackInfoYear;
                if (title != null && title.length() > 0) {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(title);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                title = trackInfoShoutcast;
                if (title != null && title.length() > 0) {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(title);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.GONE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                title = trackInfoDescription;
                if (title != null && title.length() > 0) {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(title);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after layout, when the content height
                        // is known.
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
                } else {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.GONE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_PROGRESS_INFO) {
            // Resume loading the track info of the pending item:
            final AudioItem item = pendingItem;
            // Starts the loader for the pending item. Live streams fetch live metadata unless
            // their URL equals lastBadHtml, in which case the info dialog opens with an empty
            // result. Other items read their tags either from an app asset or from their URI. With
            // no pending item, the progress dialog's removal is posted rather than done during
            // preparation.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        LiveMetadataTask.DownloadCallback listener = new Audioplayer_1589379266_d176ba4165_LiveMetadataCallback(this, item);
                        LiveMetadataTask liveMetadataTask = new LiveMetadataTask(listener);
                        pendingLoader = liveMetadataTask;
                        liveMetadataTask.execute(new String[]{item.uri});
                    } else {
                        startTrackInfoLoad(item, LoadResult.empty());
                    }
                    return;
                }
                pendingItem = item;
                // The callback copies the tag values and posts the UI work to the main thread. A
                // null result counts as empty tags, and an empty title falls back to the item's
                // own title.
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfo info) {
                        final TrackInfo tags = info != null ? info : new TrackInfo();
                        final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                        pendingLoader = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                // Asset paths are taken relative to the playlist's asset folder when it is set;
                // for example folder "music" and uri "a.mp3" give "music/a.mp3". If openFd fails,
                // the pending state is cleared and the progress dialog is removed.
                if (item.isAsset()) {
                    AssetImageTask imageTask = new AssetImageTask(listener);
                    pendingLoader = imageTask;
                    try {
                        String sourceAssetPath = item.uri;
                        String containingDir = playlist.assetFolder;
                        if (containingDir != null && !"".equals(containingDir)) {
                            sourceAssetPath = containingDir + "/" + sourceAssetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(sourceAssetPath);
                        imageTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any item that is neither an asset nor a live stream is read by ImageLoadTask
                // from its URI.
                ImageLoadTask imageTask = new ImageLoadTask(listener);
                pendingLoader = imageTask;
                imageTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues to the storage
        // check with the recorded request, and a refusal clears it. The grant is read directly, so
        // the result code isn't consulted.
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && permissionRequestItem != -1) {
                        checkStoragePermissionAndSet(permissionRequestType, permissionRequestItem);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionRequestItem = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on devices without a
     * radio, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final boolean telephonyAvailable = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyAvailable;
    }

    /**
     * Sets the track at the given position as a ringtone, notification or alarm sound.
     */
    private void setTrackAs(int position, int ringtoneType) {

        // Checks in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and telephony for ringtones, and each failure shows its own toast. Otherwise
        // SetRingtoneService does the work with the item, the asset folder and the type, and
        // reports back through its broadcasts.
        if (!isExternalStorageMounted()) {
            String messageText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String messageText = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                    Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    service.putExtra("com.ixlerel.dev14664.app737692.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Labels used in the error toasts. Any type other than the three RingtoneManager constants
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds the "listening to" text for sharing a track.
    private String buildShareText(AudioItem item) {
        // Builds "title (artist, album, year)" from only the parts that are present; for example
        // title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)". A shareable URI is
        // appended after a space. Without a title, the URI alone is used. The result is wrapped in
        // listening_to in every case, even when messageText stays empty.
        String messageText = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (!item.isUriShareable()) {
                    messageText = name;
                } else {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    messageText = name + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    messageText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, messageText);
    }

    /**
     * Play hands the service this playlist and starts the current index, or 0 without a playlist.
     * Prev and next go to the service when this playlist is active; otherwise they only move the
     * local selection and redraw the list. Shuffle toggles between its two orders, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Make sure the service connection was successful:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Start our audio playback:
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.prev) {
            if (playlistIsActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (playlistIsActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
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
     * binder.serviceRef.get() may yield null, so the later steps check audioService again.
     * serviceBound is set before updateSeekBar, which then shows the real playback state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service instance from the binder:
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateSeekBar();
            debugAfterUpdate();

            // See if we need to flash the time indicator:
            if (audioService != null) {
                if (playlistIsActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused service on this playlist makes the time blink, as a Paused
                        // broadcast would.
                        startBlink();
                    }
                }
            }

            // Check if the service has a matching playlist.
            // If not, give it our current one.
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist judged the same, the screen
                // adopts that instance, so both share one current index. If the service's playlist
                // is empty or missing, it receives ours. A different non-empty playlist is left
                // untouched. Pending auto-play runs last, then the icons are refreshed.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(p);
                    if (samePlaylist) {
                        playlist = p;

                        // Start from the beginning:
                        audioService.startPosition = 0;
                        // isCacheSyncEnabled returns false, so auto-resume is turned off here.
                        audioService.setAutoResume(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // autoPlayTrackIndex takes precedence over startPlaybackPending, and both are
                // cleared after use so a reconnection doesn't start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // Update the status indicators based on the current values:
            updateModeIcons();
        }

        // Only the bound flag is cleared. audioService keeps its reference, and onStop still
        // unbinds because serviceBindRequested stays set.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, loads and merges the audio_cache.dat records, then points the service at this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service instance from the binder:
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1589379266_d176ba4165_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            trackInfoTask = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart; it
     * only inspects the action.
     */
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
     * Reacts to the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * persisted shuffle and repeat modes, sync it into the service and redraw; LOADED also saves
     * it and refreshes the seek bar. NOT_LOADED falls back to expanding the resource arrays. SAVED
     * changes nothing, and ERROR hides the indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean shareWithService = true;
            if (loaded) {
                // && binds tighter than ||, so sharing is off when there is no service, or when
                // the service holds a non-null playlist that isn't this screen's. A service with
                // no playlist still gets the loaded one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589379266_d176ba4165_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    // shareWithService stays true only with a non-null service, so the check above
                    // guards this dereference.
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    debugBeforeUpdate();
                    updateSeekBar();
                    debugAfterUpdate();
                    if (audioService != null && playlistIsActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheSyncEnabled();
                }
                return;
            }
            if ("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder order = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1589379266_d176ba4165_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                hideRefreshIndicator();
                return;
            }
            // An ERROR action can't also be SAVED, so this block runs for ERROR alone.
            if (!"com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    protected AudioMetadataTask trackInfoTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Drops every broadcast while the service plays some other playlist. STATE_CHANGED updates the
     * title, play/pause buttons, seek bar and blink according to the state, then redraws the list.
     * POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for other playlists:
            if (!playlistIsActive()) {
                return;
            }

            if ("com.ixlerel.dev14664.app737692.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app737692.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws on anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the position to 0:00, so the
                    // previous track's time doesn't linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already reads no_track, which leaves that
                    // text in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        debugBeforeUpdate();
                        updateSeekBar();
                        setPlayPauseVisibility(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app737692.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same milliseconds as the seek bar's maximum, which
                    // comes from getDuration.
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app737692.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    debugAfterUpdate();
                }
            } else if ("com.ixlerel.dev14664.app737692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                debugNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Once stopped, clear the text unless no title has been shown yet.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev14664.app737692.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev14664.app737692.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app737692.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Indicates whether to attempt to auto-play a track
     * when connecting to the service or restoring an
     * Activity instance. A non-negative value specifies
     * the index of the track to auto-play.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Indicates whether to attempt auto-play when
     * connecting to the service or restoring an
     * Activity instance.
     */
    boolean startPlaybackPending;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Each tick toggles the current-time view. The first tick hides it because
                // blinkState starts false, and stopBlink makes it visible again.
                if (blinkState) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState = false;

    /**
     * Updates the seek bar and the player controls from the service state.
     */
    private void updateSeekBar() {
        // Looks up the seek bar afresh on each call. When the service plays this playlist, the
        // bar's maximum is the duration in milliseconds, and -1 from getCurrentPosition or
        // getDuration shows 0:00. While playing, it schedules progressUpdater after 1000 ms.
        // Otherwise the controls reset to idle with the no_track title, and the list is redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && playlistIsActive()){
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached yet, or the title
                    // is null or no_track, so a title set by a broadcast, such as an error
                    // message, stays.
                    if (trackTitleText == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormat.format(msec));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek the service, and only
                // while this playlist is active; the time label follows any user drag.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (playlistIsActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(formatTime(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        }
                );
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service is playing and stops once it
            // isn't. A -1 position goes to setProgress as it is, ProgressBar clamps it to its
            // minimum, and the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1){
                        seekBar.setProgress(progress);
                        setCurrentTime(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                debugAfterUpdate();
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshPending
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
            return;
        }
        refreshPending = true;
    }

    /**
     * Collapses the action view if there is one, and in every case drops any remembered request.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Asks the manager to load FILENAME, passing maxAge in milliseconds. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1589379266_d176ba4165_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager as its
     * current one just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev14664.app737692.Audioplayer_1589379266_d176ba4165.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1589379266_d176ba4165_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app737692.PlaylistManager.extra.FILENAME", FILENAME);
        Audioplayer_1589379266_d176ba4165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing and this playlist
     * is active, play otherwise.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean showPause = playing && playlistIsActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the primary colour. SEQUENTIAL and
     * any other order reset the drawable and use the secondary colour.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
     * primary colour. OFF and unknown modes use the plain drawable in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid toggles replace its text instead of
     * queueing new toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both time setters cache their view after the first lookup, and a missing view is ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons follow the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops only when the time view exists, and then forces it visible, so the time isn't left in
     * the hidden half of a blink.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cache service resolves the stored file name to a path. A null or empty name, or no
     * service, counts as unavailable.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String formatTime(int msec) {
        return TimeFormat.format(msec);
    }

    /**
     * Gives the service our playlist, keeping the current track in sync.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Playlist.prepareSync runs first. If the service's playlist differs from this screen's
        // and isn't the same playlist, the method returns without touching the service. If it is
        // the same playlist, the current index comes from the service. When that index is -1 or
        // points at a different track than the one playing, the playing item is looked up in the
        // new list first by identity and then by URI; for example, if the service plays the URI
        // found at row 4, row 4 becomes current. The service's state is copied, then the list is
        // handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes both icons from the persisted modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean debugBeforeUpdate() {
        return true;
    }

    private static boolean debugAfterUpdate() {
        return false;
    }

    private static boolean debugNowPlaying() {
        return true;
    }

    /**
     * Returns false, so setAutoResume(isCacheSyncEnabled()) turns auto-resume off.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }
}
