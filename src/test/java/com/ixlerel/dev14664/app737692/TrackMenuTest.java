/*
 * Opens each of the three audio screens with the intent the home list starts, then exercises its
 * track context menu under Robolectric, with ServiceHost creating and running the services the
 * screen starts. Background tasks are posted onto the main looper, and file descriptors map to
 * asset-offset strings so that metadata can be keyed per track. Each test selects a menu item by
 * group and position, runs the host until nothing more is started, and then reads the latest
 * dialog or toast. Stream info tests serve a status page from a local HttpServer, which is stopped
 * after each test.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info and "set as" of a track's context menu on the three audio screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * This is the group id for the track info entry; the set-as tests use Menu.FIRST + 1 for the
     * notification sound and Menu.FIRST + 2 for the alarm sound.
     */
    private static final int TRACK_INFO = Menu.FIRST + 5;
    private final Class<? extends Activity> screen;
    private final String folder;
    private ServiceHost host;
    private HttpServer streamServer;

    /**
     * The parameterized runner fills these from one row of screens(): the screen class and the
     * asset folder of its playlist.
     */
    public TrackMenuTest(Class<? extends Activity> screen, String folder) {
        this.screen = screen;
        this.folder = folder;
    }

    /**
     * The name pattern {0} labels each run with the screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { Audioplayer_1589379266_d176ba4165.class, "Audioplayer_1589379266_d176ba4165/playlist_1" },
            { Audioplayer_1589380893_97c17ef271.class, "Audioplayer_1589380893_97c17ef271/playlist_4" },
            { Audioplayer_1589381106_e3f0ccb3e7.class, "Audioplayer_1589381106_e3f0ccb3e7/playlist_5" },
        });
    }

    @Before
    public void startHost() {
        // Building the host first sets up tracks and mounted storage, and makes binds to
        // AudioService answer with its binder.
        host = new ServiceHost();
        // Background work runs on the main thread once the screen's current step is done.
        ShadowPausedAsyncTask.overrideExecutor(work -> new Handler(Looper.getMainLooper()).post(work));
        // A descriptor-backed source becomes asset@ followed by its offset, so
        // fileTrackInfoShowsItsTags can register metadata under the same key for track2.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stopServer() {
        // Only tests that called serveStatus have a server; stopping with delay 0 frees the port
        // for the next test.
        if (streamServer != null) {
            streamServer.stop(0);
        }
    }

    /** The live tracks' server on this machine (their URL names localhost:8765), answering /7.html. */
    private void serveStatus(int code, String body) throws IOException {
        // The port is fixed, so serveStatus is called at most once per test.
        streamServer = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        streamServer.createContext("/7.html", exchange -> {
            // The content length is counted in bytes, so the body is encoded first and its byte
            // count is sent in the headers.
            byte[] page = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        streamServer.start();
    }

    /** Whether the user let the app change system settings on the settings screen. */
    private static void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED models a refusal; the op is keyed to this process's uid and the app's
        // package name.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private ActivityController<? extends Activity> open() {
        // Opening with the home list's intent gives the screen the same extras it gets in the app;
        // run() then delivers whatever the screen started during setup.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen, ServiceHost.fromHome(screen)).setup();
        host.run();
        return controller;
    }

    private void select(Activity activity, int group, int position) {
        // The item id carries the track position and the group id carries the menu action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Runs the services the selection started, along with the posted background work, before
        // the test checks results.
        host.run();
    }

    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(id);
        // A view that isn't visible reads as null, so tests can assert that a field is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void fileTrackInfoShowsItsTags() throws IOException {
        String source;
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/track2.wav")) {
            // Builds the same key the descriptor transform will produce for this asset, from its
            // start offset.
            source = "asset@" + asset.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Activity activity = open().get();
        // Position 1 is the file track whose description is A high tone.
        select(activity, TRACK_INFO, 1);
        assertEquals("The Tones", shown(R.id.artist_text));
        assertEquals("Test Signals", shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        assertEquals("A high tone", shown(R.id.description_text));
    }

    @Test
    public void streamTrackInfoShowsItsServersFiguresAndSurvivesRotation() throws IOException {
        serveStatus(200, "<html><body>5,1,9,100,4,128,Morning Song</body></html>");
        ActivityController<? extends Activity> controller = open();
        // Position 2 is the live track whose status comes from the local server.
        select(controller.get(), TRACK_INFO, 2);
        assertTrue(shown(R.id.title_text).endsWith("Morning Song"));
        String figures = shown(R.id.shoutcast_text);
        assertTrue(figures, figures.contains("Online") && figures.contains("Listeners: 5 (4 unique)")
                && figures.contains("Bitrate: 128 kbps"));

        // recreate() destroys and rebuilds the activity; after the host runs again, the dialog
        // must still show the fetched title.
        controller.recreate();
        host.run();
        assertTrue(shown(R.id.title_text).endsWith("Morning Song"));
    }

    @Test
    public void aFailedStatusFetchSaysSoThenShowsTheTracksOwnInfo() throws IOException {
        serveStatus(404, "not here");
        Activity activity = open().get();
        select(activity, TRACK_INFO, 2);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));

        // Selecting again falls back to the track's own title and description, with the server
        // figures hidden.
        select(activity, TRACK_INFO, 2);
        assertTrue(shown(R.id.title_text).startsWith("Live "));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A live stream", shown(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() {
        allowWriteSettings(false);
        Activity activity = open().get();
        select(activity, Menu.FIRST + 1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the explanation dialog should start the write-settings screen for a result
        // once the looper idles.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // The settings result arrives after writing has been allowed; the storage permission
        // request that follows is then answered as granted.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        // Menu.FIRST + 1 sets the notification sound, so its default URI must now exist.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Tone A\\d is now the notification sound"));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        allowWriteSettings(true);
        Activity activity = open().get();
        select(activity, Menu.FIRST + 2, 0);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        host.run();
        // With storage refused, no service is started and nothing writes the alarm sound.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrMissingStorageCantBeSet() {
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = open().get();
        // A live stream is refused first; after external storage is removed, the file track is
        // refused too, each with its own toast.
        select(activity, Menu.FIRST + 2, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, Menu.FIRST + 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
