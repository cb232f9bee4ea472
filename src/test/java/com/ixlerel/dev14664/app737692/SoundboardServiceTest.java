/*
 * Drives SoundboardService directly through a Robolectric ServiceController: each test starts it
 * with an action intent, then drains the main looper so posted work completes before the
 * assertions. The object under test is the one reached through the binder that onBind returns, and
 * it is given a playlist built from four string arrays before every test. Assertions read its
 * playback state, current title or position, the last foreground notification, and the focus
 * requests recorded by the shadow AudioManager.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** SoundboardService started with its intents, its sounds handed to it through its binder. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Every action name is appended to this prefix; the notification test also checks that each
     * button's intent starts with it.
     */
    private static final String ACTION = "com.ixlerel.dev14664.app737692.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void bind() {
        // Called before the service is built, as ServiceHost also does, so the playlist's sources
        // can be played as tracks.
        MediaHost.provideTracks();
        controller = Robolectric.buildService(SoundboardService.class).create();
        // Reaches the service through the binder's serviceRef, the way a bound client would.
        service = ((ServiceBinder<SoundboardService>) controller.get().onBind(new Intent())).serviceRef.get();
        Playlist.PlaylistExpander sounds = new Playlist.PlaylistExpander(app);
        // This is the same folder that TrackMenuTest reads this screen's asset files from.
        sounds.path = "Audioplayer_1589379266_d176ba4165/playlist_1";
        service.setPlaylist(sounds.addTracks(app, R.array.Audioplayer_1589379266_d176ba4165_track_files,
                R.array.Audioplayer_1589379266_d176ba4165_track_titles,
                R.array.Audioplayer_1589379266_d176ba4165_track_descriptions,
                R.array.Audioplayer_1589379266_d176ba4165_track_types).build());
    }

    private void start(String action, Intent intent) {
        // Every call uses start id 1; the action is set on the given intent before delivery, so
        // extras already on it, such as the track index, travel with it.
        controller.withIntent(intent.setAction(ACTION + action)).startCommand(0, 1);
        // Idling the main looper runs whatever the command posted, so state read right after
        // reflects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action) {
        start(action, new Intent());
    }

    private void play(int sound) {
        start("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, sound));
    }

    @Test
    public void playAsksForFocusAndShowsTheSoundPlaying() {
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // The title carries a playing suffix and is read from the notification's extras under
        // android.title.
        assertEquals("Tone A1 (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void playingTheSoundAgainStartsItFromTheStart() {
        play(0);
        // Seeking 1500 ms in and then replaying index 0 must bring the position back under 100 ms,
        // which shows that PLAY restarts rather than resumes.
        service.seekTo(1500);
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() < 100);
    }

    @Test
    public void theNotificationsButtonsAreTheSoundboardsOwnAndSkipMovesOn() throws Exception {
        play(1);
        Notification.Action[] buttons = shadowOf(service).getLastForegroundNotification().actions;
        assertEquals(5, buttons.length);
        for (Notification.Action button : buttons) {
            assertTrue(shadowOf(button.actionIntent).getSavedIntent().getAction().startsWith(ACTION));
        }
        // Sending the fifth button's PendingIntent only records a started service; the next line
        // hands that intent to the controller with start id 2.
        buttons[4].actionIntent.send();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Skipping from sound 1 lands on the entry titled Live 1.
        assertEquals("Live 1", service.getCurrentTitle());
    }

    @Test
    public void pauseAndResumeActionsActOnlyInTheirState() {
        play(0);
        start("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // A second PAUSE_IF_PLAYING while already paused changes nothing; likewise, PLAY_IF_PAUSED
        // after STOP leaves the state Stopped.
        start("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        start("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        start("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        start("STOP");
        start("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void skipRewindAndStop() {
        play(0);
        start("SKIP");
        assertEquals("Tone B1", service.getCurrentTitle());
        service.seekTo(2500);
        start("REWIND");
        assertTrue(service.getCurrentPosition() < 100);
        start("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // assertSame passes only if buildFocusRequest hands back the same object that STOP
        // abandoned.
        assertSame(service.buildFocusRequest(), shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void urlPlaysTheAddressInTheIntent() {
        // The URL action takes its address from the intent's data, not from an extra.
        start("URL", new Intent().setData(Uri.parse("http://localhost:8765/sound.mp3")));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8765/sound.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void headphonesOutPause() {
        play(1);
        // The noisy broadcast is sent through the app's context and is delivered once the main
        // looper idles.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }
}
