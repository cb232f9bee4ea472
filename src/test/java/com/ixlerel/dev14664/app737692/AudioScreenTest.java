/*
 * Runs each of three audio screens under Robolectric, opened as the home list starts them, and
 * checks playback, the notification, the menu and the playlist file against one AudioService. The
 * parameterized runner makes one instance per row of screens(), so every test runs three times.
 * Titles such as "Tone B" carry that row's number as a suffix. A new ServiceHost and its
 * AudioService are made before each test. Each helper that opens a screen or presses a control
 * calls host.run() after acting, so assertions read state only after that call returns.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the three audio screens, each opened from the home list as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Screen class under test for this run; the runner names each run after it.
     */
    private final Class<? extends Activity> screen;
    /**
     * Suffix added to the expected track titles, e.g. "Tone B" plus "2" gives "Tone B2" for the
     * second row.
     */
    private final String number;
    /**
     * Made again in startHost before each test, so no test sees an earlier test's host or service.
     */
    private ServiceHost host;
    private AudioService service;

    public AudioScreenTest(Class<? extends Activity> screen, String number) {
        this.screen = screen;
        this.number = number;
    }

    /**
     * Each row holds the constructor's two arguments in order: the screen class, then its title
     * suffix.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { Audioplayer_1589379266_d176ba4165.class, "1" },
            { Audioplayer_1589380893_97c17ef271.class, "2" },
            { Audioplayer_1589381106_e3f0ccb3e7.class, "3" },
        });
    }

    @Before
    public void startHost() {
        host = new ServiceHost();
        service = host.service(AudioService.class);
    }

    /**
     * Start intent taken from ServiceHost.fromHome; most tests use it as is, and
     * autoPlayTrackStartsThatTrack adds an extra to it.
     */
    private Intent fromHome() {
        return ServiceHost.fromHome(screen);
    }

    /**
     * setup() creates, starts and resumes the activity, and host.run() follows before returning.
     * The controller is returned so that tests can later recreate, pause or stop the same
     * activity.
     */
    private ActivityController<? extends Activity> open(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        host.run();
        return controller;
    }

    private Activity started() {
        return open(fromHome()).get();
    }

    /**
     * Forces an exact 480 by 800 px measure and layout so the RecyclerView binds its visible rows.
     * findViewHolderForAdapterPosition in tapTrack returns null for rows that were never laid out.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * position is the adapter index, 0 for the first track, and that row must fall inside the 800
     * px area that list() lays out.
     */
    private void tapTrack(Activity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Calls the handler directly with a fake menu item, so the options menu never has to be
     * inflated or shown.
     */
    private void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /**
     * Works only on views that are TextViews; any other view type fails the cast.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The first start must build three tracks from the screen's arrays and write
     * "<SimpleName>_playlist.json" to app storage. Setting that file's time to 0 then makes it as
     * old as possible, and a second start must still show three tracks.
     */
    @Test
    public void playlistIsExpandedFromTheArraysThenLoadedFromItsFile() {
        Activity first = started();
        PlaylistAdapter adapter = (PlaylistAdapter) list(first).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Tone B" + number, adapter.getItem(1).title);
        String file = screen.getSimpleName() + "_playlist.json";
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(file).exists());

        RuntimeEnvironment.getApplication().getFileStreamPath(file).setLastModified(0);
        Activity again = started();
        assertEquals(3, list(again).getAdapter().getItemCount());
    }

    /**
     * Tapping row 1 must start the second track and show its title. "0:05" is the total time in
     * minutes and seconds, which agrees with the 5000 ms seek bar maximum asserted in a later
     * test.
     */
    @Test
    public void tappingATrackPlaysIt() {
        Activity activity = started();
        tapTrack(activity, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone B" + number, service.getCurrentItem().title);
        assertEquals("Tone B" + number, text(activity, R.id.track_title));
        assertEquals("0:05", text(activity, R.id.time_total));
    }

    /**
     * Sending the content intent of the last foreground notification must reopen this same screen
     * with "fromNotification" set, and the reopened screen must show the playing title. The
     * notification's actions must carry exactly the service's rewind, play, pause, stop and skip
     * intents, in that order.
     */
    @Test
    public void theNotificationOpensThePlayingScreenAndHasTheServicesFiveButtons() throws Exception {
        tapTrack(started(), 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        assertEquals("Tone B" + number, text(open(opened).get(), R.id.track_title));
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        assertEquals(Arrays.asList(service.getRewindAction(), service.getPlayAction(), service.getPauseAction(),
                service.getStopAction(), service.getSkipAction()), actions);
    }

    /**
     * Play starts at index 0, and next and previous each move by one. A user seek to 3000 ms must
     * move the service at least that far and show "0:03".
     */
    @Test
    public void controlsDriveTheServiceAndTheTimeBlinksWhilePaused() {
        Activity activity = started();
        tap(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        tap(activity, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        tap(activity, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(5000, seekBar.getMax());
        assertTrue(service.getCurrentPosition() >= 3000);
        assertEquals("0:03", text(activity, R.id.time_current));

        // While paused, two reads of the current time's visibility taken 500 ms apart must differ,
        // which means the label toggles while paused.
        tap(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        View time = activity.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        int first = time.getVisibility();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(first != time.getVisibility());
    }

    /**
     * Successive repeat taps go from off to current song, then all songs, then off again, each
     * with its own toast. Shuffle and repeat set on one screen must still hold after a new screen
     * is started and played.
     */
    @Test
    public void shuffleAndRepeatChangeWithAToastAndAreKept() {
        Activity activity = started();
        tap(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        Activity next = started();
        tap(next, R.id.play);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(next, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    /**
     * Before anything plays, the shared text names the app; after track 0 is tapped, it names that
     * track's title.
     */
    @Test
    public void shareSendsWhatIsPlaying() {
        Activity activity = started();
        menu(activity, R.id.share);
        Intent idle = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, idle.getAction());
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                idle.getStringExtra(Intent.EXTRA_TEXT));
        tapTrack(activity, 0);
        menu(activity, R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Tone A" + number),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * With the playlist file deleted, refresh must write the file again and leave three tracks in
     * the list.
     */
    @Test
    public void refreshRebuildsThePlaylist() {
        Activity activity = started();
        String file = screen.getSimpleName() + "_playlist.json";
        RuntimeEnvironment.getApplication().getFileStreamPath(file).delete();
        menu(activity, R.id.refresh);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(file).exists());
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    /**
     * After stop is chosen from the menu, going to the current track must only show the "no
     * current track" toast.
     */
    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() {
        Activity activity = started();
        tapTrack(activity, 1);
        menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        menu(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The "AutoPlayTrack" extra starts that index right away, with no tap; 1 selects the second
     * track.
     */
    @Test
    public void autoPlayTrackStartsThatTrack() {
        open(fromHome().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone B" + number, service.getCurrentItem().title);
    }

    /**
     * Track 2, the "Live" entry, must still show after the activity is recreated as on rotation,
     * with the pause button visible because it is playing. After that screen is paused and
     * stopped, a new start must show the same track while the service keeps playing.
     */
    @Test
    public void playingStateSurvivesRotationAndAReturn() {
        ActivityController<? extends Activity> controller = open(fromHome());
        tapTrack(controller.get(), 2);
        controller.recreate();
        host.run();
        Activity rotated = controller.get();
        assertEquals("Live " + number, text(rotated, R.id.track_title));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        controller.pause().stop();
        Activity back = started();
        assertEquals("Live " + number, text(back, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /**
     * The up item, android.R.id.home, must be handled (returning true) and must start
     * HomeActivity.
     */
    @Test
    public void upReturnsToTheHomeScreen() {
        Activity activity = started();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
