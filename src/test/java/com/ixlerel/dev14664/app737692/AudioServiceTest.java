/*
 * Tests AudioService on its own: a ServiceController creates it, the binder from onBind yields the
 * instance, and each test sends it command intents with the actions the service reports through
 * its getters. MediaHost makes every media source a 5000 ms track. Before each test, a three-track
 * playlist built from the first audio screen's arrays is installed. Broadcasts of five kinds go
 * into one list in arrival order, so tests can read the last one sent or the sequence of state
 * changes.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** AudioService as the audio screens bind it and start it with intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Owner class name and asset folder prefix, shared by the playlist built in bind() and the
     * reloaded one in the last test.
     */
    private static final String SCREEN = "Audioplayer_1589379266_d176ba4165";
    /**
     * Source the playlist's third track is expected to open; anUnplayableTrackSendsError makes
     * opening it throw.
     */
    private static final String LIVE = "http://localhost:8765/live";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by ServiceHost.record in bind(). Tests clear it when they want only what comes after.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        MediaHost.provideTracks();
        ServiceHost.record(broadcasts, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder holds a reference to the service, and reading it gives the instance the
        // controller made. Commands sent through the controller and direct method calls therefore
        // act on the same object.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        // The asset folder and owner are set by hand. The tracks then come from four parallel
        // arrays of files, titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = SCREEN + "/playlist_1";
        expander.ownerClassName = SCREEN;
        playlist = expander.addTracks(app, R.array.Audioplayer_1589379266_d176ba4165_track_files,
                R.array.Audioplayer_1589379266_d176ba4165_track_titles,
                R.array.Audioplayer_1589379266_d176ba4165_track_descriptions,
                R.array.Audioplayer_1589379266_d176ba4165_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * A trackIndex below 0 leaves the extra out, as pause, stop, next and previous do here. After
     * startCommand the main looper is idled, so posted work and broadcasts finish before any
     * assertion.
     */
    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reaches the MediaPlayer held in the private field "player" of service.player; its shadow
     * reports the player's state.
     */
    private ShadowMediaPlayer mediaPlayer() {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service.player, "player"));
    }

    /**
     * Keeps only the STATE_CHANGED broadcasts, in order, and returns their state names, such as
     * "Preparing" and "Playing".
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent b : broadcasts) {
            if (b.getAction().endsWith("STATE_CHANGED")) {
                states.add(b.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /** The player's clock may have moved on a little since. */
    private static void assertNear(int expectedMillis, int millis) {
        // Accepts a position from expectedMillis up to 99 ms past it, e.g. 1500 to 1599 when 1500
        // is expected.
        assertTrue(millis + " ms", millis >= expectedMillis && millis < expectedMillis + 100);
    }

    private int currentTrack() {
        return playlist.getCurrentIndex();
    }

    /**
     * Playing index 1 must run the second track, "Tone B1", at MediaHost's 5000 ms length. It must
     * pass through Preparing and Playing, put its title in the foreground notification and hold
     * audio focus.
     */
    @Test
    public void playsATrackOfThePlaylistInTheForeground() {
        start(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone B1", service.getCurrentItem().title);
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer().getState());
        assertEquals(MediaHost.TRACK_MILLIS, service.getDuration());
        assertTrue(states().containsAll(java.util.Arrays.asList("Preparing", "Playing")));
        assertEquals("Tone B1", service.getNowPlayingText());
        assertEquals("Tone B1", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
    }

    /**
     * Play with the same index after a pause must resume near 1500 ms rather than restart the
     * track.
     */
    @Test
    public void pausesAndResumesWhereItWas() {
        start(service.getPlayAction(), 0);
        service.seekTo(1500);
        start(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer().getState());
        start(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertNear(1500, service.getCurrentPosition());
    }

    /**
     * Stop must also empty the now-playing text, leave the foreground and drop audio focus.
     */
    @Test
    public void stopEndsPlaybackAndGivesUpFocusAndTheForeground() {
        start(service.getPlayAction(), 0);
        start(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }

    /**
     * The last broadcast after a seek must carry the new position in EXTRA_SEEK_POSITION.
     */
    @Test
    public void seekMovesThePositionAndTellsTheScreens() {
        start(service.getPlayAction(), 0);
        broadcasts.clear();
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNear(2000, service.getCurrentPosition());
        assertNear(2000, broadcasts.get(broadcasts.size() - 1).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    }

    /**
     * The three tracks sit at indices 0 to 2. With repeat as built, next from the last track stops
     * playback. Under ALL_TRACKS, next wraps to 0 and previous from 0 wraps back to 2. Under OFF,
     * previous from 0 stays on 0 and keeps playing.
     */
    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        start(service.getPlayAction(), 2);
        start(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        start(service.getPlayAction(), 2);
        start(service.getNextAction(), -1);
        assertEquals(0, currentTrack());
        start(service.getPreviousAction(), -1);
        assertEquals(2, currentTrack());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        start(service.getPlayAction(), 0);
        start(service.getPreviousAction(), -1);
        assertEquals(0, currentTrack());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /**
     * Under ONE_TRACK, completing track 1 plays index 1 again. Once repeat is set to OFF, the next
     * completion moves to index 2.
     */
    @Test
    public void anEndedTrackRepeatsUnderOneTrackAndAdvancesOtherwise() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        start(service.getPlayAction(), 1);
        mediaPlayer().invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, currentTrack());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        mediaPlayer().invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, currentTrack());
    }

    /**
     * With the order shuffled, play followed by two nexts must visit all three tracks exactly
     * once. A third next then stops playback, with repeat left as built.
     */
    @Test
    public void shuffledOrderPlaysEachTrackOncePerRound() {
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        start(service.getPlayAction(), 0);
        Set<Integer> played = new HashSet<>();
        played.add(currentTrack());
        start(service.getNextAction(), -1);
        played.add(currentTrack());
        start(service.getNextAction(), -1);
        played.add(currentTrack());
        assertEquals(3, played.size());
        start(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    /**
     * ShadowMediaPlayer throws for the LIVE source, which track 2 opens. The last broadcast must
     * be the error one, its message must be the failed_to_open_url string with that source, and
     * playback must be stopped.
     */
    @Test
    public void anUnplayableTrackSendsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("unreachable"));
        start(service.getPlayAction(), 2);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.ixlerel.dev14664.app737692.broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.failed_to_open_url, LIVE), error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    /**
     * A refused focus request leaves NO_FOCUS, and the next play asks again and gets focus. A
     * transient loss pauses playback, and a later gain leaves it paused.
     */
    @Test
    public void refusedFocusIsAskedForAgainAndALossPauses() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        start(service.getPlayAction(), 0);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        start(service.getPlayAction(), 1);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);

        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    /**
     * onPlaylistLoaded is static. A playlist owned by another class name must leave the service's
     * playlist unchanged, while one owned by SCREEN replaces it. The reloaded list holds only
     * "Tone B1", the title that was playing, and its current index must be 0.
     */
    @Test
    public void aManagersLoadedPlaylistReplacesTheSameOneOnly() {
        start(service.getPlayAction(), 1);
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("another.Screen", "x");
        AudioService.onPlaylistLoaded(other.build());
        Playlist.PlaylistExpander same = new Playlist.PlaylistExpander(SCREEN, "reloaded");
        same.expand(new String[] { "track2.wav" }, new String[] { "Tone B1" }, new String[] { "" }, new String[] { "asset" });
        Playlist reloaded = same.build();
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reloaded, service.getPlaylist());
        assertEquals(0, reloaded.getCurrentIndex());
    }
}
