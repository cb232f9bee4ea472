/*
 * Foreground playback service that plays a Playlist's tracks through PlaybackControl, keeps one
 * PlaybackState and reports each change to screens by local broadcast. Start intents map to play,
 * pause, stop, skip, previous and rewind. prepareCurrent opens the current item, and onPrepared
 * moves to Playing and starts it, which shows the notification and begins a once-a-second position
 * broadcast. Completion advances the playlist or stops; errors stop and broadcast a message. Audio
 * focus is requested before playing, given back on stop or a user pause, and any loss of focus
 * pauses.
 */
package com.ixlerel.dev14664.app737692;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist through a MediaPlayer, as a foreground service with a
 * notification, and tells the screens of each change by local broadcast. Screens bind it
 * (ServiceBinder) and start it with the play, pause, stop, previous and next actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * Preparing lasts from prepareCurrent until onPrepared. Only Playing and Paused count as
     * prepared, which gates duration, position and seeking.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Whether this service believes it holds audio focus, so requests and abandons are not
     * repeated needlessly.
     */
    enum FocusState { FOCUSED, NO_FOCUS }

    /**
     * Prefix shared by every action, extra and broadcast name below.
     */
    private static final String P = "com.ixlerel.dev14664.app737692.";
    public static final String ACTION_START = P + "audio.action.START";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_SKIP = P + "audio.action.SKIP";
    public static final String ACTION_REWIND = P + "audio.action.REWIND";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String CHANNEL_ID = "audio";
    /**
     * Base notification id; getServiceKind is added to it so services of different kinds keep
     * separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x4155;
    /**
     * Period of the position tick while playing.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static AudioService running;
    /**
     * Main-looper handler. The static playlist callbacks and the position ticks run on it, the
     * same thread as the service lifecycle methods.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written in this class only by setPlaybackState, which also broadcasts each change.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackControl player;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper focusHelper;
    /** Where the next track starts, in ms. */
    public int startPosition;
    /**
     * When set, regaining focus restarts a paused track; it is off until setAutoResume turns it
     * on.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Text broadcast to screens; set to the title when a track is prepared and cleared on stop.
     */
    private String nowPlayingText = "";
    /**
     * Notification title, set in onPrepared, so it keeps the last prepared title until another
     * track is prepared.
     */
    private String notificationText = "";
    /**
     * True once showNotification has put the service in the foreground and false after stop;
     * setNotificationText reposts only while true.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcaster;

    /**
     * Self-rescheduling tick. While Playing it reports the position to onProgress and to screens,
     * then posts itself one second later; in any other state the chain ends until startPlayback
     * posts it again.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                onProgress(currentItem.uri, position);
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** A playlist manager loaded a playlist: a running service playing the same one takes it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Runs on the main thread so that running and the service fields are read where the
        // service itself changes them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist)) {
                    // The loaded copy's index is moved to the service's current item, so playback
                    // stays on the same track after the swap.
                    loaded.setCurrentIndex(loaded.indexOf(service.currentItem));
                    service.playlist = loaded;
                }
            }
        });
    }

    /**
     * A playlist manager expanded the tracks of this template: a running service playing the same
     * playlist takes its repeat mode and playback order.
     */
    public static void onPlaylistExpanded(final Playlist template) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && template != null && template.isSamePlaylist(service.playlist)) {
                    // Only repeat mode and order are copied; the service keeps its own track list
                    // and index.
                    service.playlist.repeatMode = template.repeatMode;
                    service.playlist.playbackOrder = template.playbackOrder;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The newest instance becomes the static target; onDestroy clears it only if it still
        // points here.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        player = new PlaybackControl(this);
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed first so none runs after the player is released.
        mainHandler.removeCallbacks(positionUpdate);
        abandonFocus();
        player.release();
        // A newer instance that already registered itself is left in place.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action, so the request does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause(true);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_SKIP.equals(action)) {
            skip();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_REWIND.equals(action)) {
            rewind();
        }
        // If the system kills the service, it is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    /**
     * These getters, not the constants, build the notification's button intents, so a subclass can
     * route the buttons to its own actions.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** 0: the audio player; a subclass tells its own kind, which keeps its notification apart. */
    int getServiceKind() {
        return 0;
    }

    /** The PLAYER_TYPE that STATE_CHANGED carries. */
    int getPlaybackKind() {
        return 0;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getCurrentTitle() {
        // Never null, so the notification and broadcast text always have a value.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // Defaults apply while no playlist is set.
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether a track is ready: playing or paused. */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** Whether the current track comes from the network. */
    public boolean isStreaming() {
        // Assets count as local; URL and live items count as streaming unless playback is stopped.
        return !isStopped() && currentItem != null && !currentItem.isAsset();
    }

    /** The current track's length in ms; -1 while unknown. */
    public int getDuration() {
        // Returns -1 while Preparing or Stopped, because the player has no duration then.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the current track in ms; -1 while unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int positionMillis) {
        // Seeks are ignored unless a track is prepared and the player supports seeking.
        if (isPrepared() && player.supports(PlaybackControl.ControlAction.SEEK_TO)) {
            player.seekTo(positionMillis);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Plays the playlist's track TRACK_INDEX (the current one when absent); a paused one resumes. */
    void play(Intent intent) {
        // With no tracks, the request only sends an error broadcast and leaves the state
        // unchanged.
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: with no TRACK_INDEX extra and a current index of -1, the index becomes 0, the
        // first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1) {
            index = 0;
        }
        // Resume path: paused at the same index on the same track, so the player continues without
        // preparing again. Any other case prepares the chosen track afresh.
        if (isPaused() && playlist.isCurrentIndex(index) && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            // A user pause gave focus back, so it is requested again before resuming.
            requestFocus();
            setPlaybackState(PlaybackState.Playing);
            startPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    /** Plays the track at the URL of the intent's data on its own. */
    void playUrl(Intent intent) {
        // Without a data URI nothing plays and the current playlist stays.
        if (intent.getData() == null) {
            return;
        }
        String url = intent.getDataString();
        // One-track playlist whose id, URI and title are all the URL.
        Playlist single = new Playlist();
        single.id = url;
        single.add(new AudioItem(url, url, "", AudioItem.Type.URL));
        single.setCurrentIndex(0);
        playlist = single;
        prepareCurrent();
    }

    /** Pauses a playing track; abandonFocus gives audio focus back, as a user's pause does. */
    void pause(boolean abandonFocus) {
        // Does nothing unless playing, so a pause during Preparing is ignored.
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // Focus-loss pauses pass false, leaving the focus state as onFocusChanged set it.
            if (abandonFocus) {
                abandonFocus();
            }
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        mainHandler.removeCallbacks(positionUpdate);
        // The player is reset and subclasses are told only when something was loaded. A second
        // stop only repeats the broadcasts and the focus and foreground cleanup.
        if (!isStopped()) {
            player.reset();
            onPlaybackReset();
        }
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
        abandonFocus();
        // Leaves the foreground and removes the notification; clearing foreground stops
        // setNotificationText from reposting it.
        stopForeground(true);
        foreground = false;
    }

    /** The next track in play order; past the end it stops unless the whole list repeats. */
    void skip() {
        if (playlist == null) {
            return;
        }
        // MANUAL advance: the playlist applies repeat mode and order to decide whether a next
        // track exists.
        if (playlist.next(Playlist.AdvanceMode.MANUAL)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    void previous() {
        // With no previous track, nothing changes.
        if (playlist != null && playlist.previous()) {
            prepareCurrent();
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        seekTo(0);
    }

    private void prepareCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // When the playlist has no current item, playback stops instead of preparing.
        if (item == null) {
            stop();
            return;
        }
        // Order matters. Old ticks stop and focus is requested, then currentItem and the hook
        // change before the Preparing and track broadcasts. Listeners reading the service
        // therefore see the new item.
        mainHandler.removeCallbacks(positionUpdate);
        requestFocus();
        currentItem = item;
        onSourceChanged(item.uri);
        setPlaybackState(PlaybackState.Preparing);
        setNowPlayingText(getCurrentTitle());
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        try {
            // Assets open as a descriptor under the playlist's asset folder; folder "music" and
            // URI "a.mp3" give "music/a.mp3". Other types pass only the URI and the live flag.
            AssetFileDescriptor asset = item.isAsset() ? getAssets().openFd(playlist.assetFolder + "/" + item.uri) : null;
            player.prepare(asset, item.uri, item.type.isLiveStream());
        } catch (IOException | RuntimeException e) {
            player.reset();
            setPlaybackState(PlaybackState.Stopped);
            sendError(getString(R.string.failed_to_open_url, item.uri));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is broadcast before start, and the notification title is set before
        // startPlayback shows it.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle());
        startPlayback();
    }

    /** Starts the prepared track, from startPosition, in the foreground. */
    void startPlayback() {
        // Example: startPosition 30000 seeks to 30 s before starting and is then cleared, so only
        // the next start uses it. Without seek support it stays set.
        if (startPosition > 0 && player.supports(PlaybackControl.ControlAction.SEEK_TO)) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        showNotification();
        // Remove-then-post keeps a single position tick chain running.
        mainHandler.removeCallbacks(positionUpdate);
        mainHandler.post(positionUpdate);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before advancing, while currentItem is still the finished track.
        onTrackEnded();
        // AUTOMATIC advance lets the playlist apply its repeat rules to a track that ended on its
        // own; with no next track, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The URI is captured for the message. Returning true tells MediaPlayer the error was
        // handled, so onCompletion does not follow.
        String uri = currentItem != null ? currentItem.uri : "";
        stop();
        sendError(getString(R.string.failed_to_open_url, uri));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        onSeekComplete();
        // Screens get the position after the seek, read after the subclass hook has run.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only forwards to the subclass hook; the percentage is dropped.
        onBufferingUpdate();
    }

    /** The position in the current track (key) while it plays, every second. */
    protected void onProgress(String key, long progress) {
    }

    protected void onBufferingUpdate() {
    }

    protected void onSeekComplete() {
    }

    protected void onTrackEnded() {
    }

    /** A new track (key) is about to be prepared. */
    protected void onSourceChanged(String key) {
    }

    /** The player was reset by a stop. */
    protected void onPlaybackReset() {
    }

    AudioFocusRequest buildFocusRequest() {
        // Built anew for each request and abandon, with the same attributes and focusHelper as
        // listener.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusHelper).build();
    }

    void requestFocus() {
        // Asks only when focus is not already held: API O and up use AudioFocusRequest, older ones
        // the stream form. The state changes only if granted, so a refused request is tried again
        // next time.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.requestFocus(buildFocusRequest()) : focusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        // Mirror of requestFocus: it gives up only focus it holds and stays FOCUSED if the system
        // does not grant the abandon.
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.abandonFocusRequest(buildFocusRequest()) : focusHelper.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /** Focus lost: playback pauses; gained again: it resumes when auto-resume is on. */
    void onFocusChanged(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Regaining focus marks it held; only a paused track resumes, and only with autoResume
            // on.
            focusState = FocusState.FOCUSED;
            if (autoResume && isPaused()) {
                setPlaybackState(PlaybackState.Playing);
                startPlayback();
            }
        } else {
            // Only a permanent loss clears the focus flag, so transient losses keep FOCUSED and no
            // new request is made. Every loss pauses without abandoning focus.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NO_FOCUS;
            }
            pause(false);
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Each state broadcast carries the state name and getPlaybackKind, so listeners can tell
        // players apart.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlaybackKind()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    /** The text of the playback notification. */
    void setNotificationText(String text) {
        notificationText = text;
        // Only refreshes a notification already shown; it never starts the foreground on its own.
        if (foreground) {
            showNotification();
        }
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping opens the activity whose class name is the playlist id, marked fromNotification.
        // With no playlist or id, tapping the notification does nothing.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setOngoing(true)
                .setContentIntent(playlist == null || playlist.id == null ? null : PendingIntent.getActivity(this, 0,
                        new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.ic_media_rew, "Rewind", action(getRewindAction()))
                .addAction(android.R.drawable.ic_media_play, "Play", action(getPlayAction()))
                .addAction(android.R.drawable.ic_media_pause, "Pause", action(getPauseAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action(getStopAction()))
                .addAction(android.R.drawable.ic_media_ff, "Skip", action(getSkipAction()))
                .build();
        // Each call reposts under the same id, replacing the notification rather than adding one.
        startForeground(NOTIFICATION_ID + getServiceKind(), notification);
        foreground = true;
    }

    private PendingIntent action(String action) {
        // All buttons share request code 0 but differ in action, so each gets its own
        // PendingIntent. getClass targets the running subclass, if there is one.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
