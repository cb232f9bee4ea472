/*
 * Runs the same checks against six IntentService playlist managers, each loaded by reflection from
 * an id. Each manager gets only intents whose action names are built from its own prefix, and its
 * broadcasts are recorded by names built the same way. The current playlist and status are read
 * and set through the manager's static methods by reflection. send() pushes one intent through the
 * service's worker looper and then the main looper, and returns the last broadcast, so each test
 * reads results in order.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs of the six playlist managers, each started with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every extra key; unlike the action and broadcast names, it contains no id.
     */
    private static final String EXTRA = "com.ixlerel.dev14664.app737692.PlaylistManager.extra.";
    private static final String SCREEN = "Audioplayer_1589379266_d176ba4165";
    /**
     * File in app storage that SAVE writes and LOAD reads, shared by all tests.
     */
    private static final String FILE = "test_playlist.json";

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<? extends IntentService> controller;

    /**
     * id fixes both the class name Audioplayer_<id>_PlaylistManager and the prefix for action and
     * broadcast names.
     */
    public PlaylistManagerTest(String id) throws ClassNotFoundException {
        manager = Class.forName("com.ixlerel.dev14664.app737692.Audioplayer_" + id + "_PlaylistManager").asSubclass(IntentService.class);
        prefix = "com.ixlerel.dev14664.app737692.Audioplayer_" + id + ".PlaylistManager.";
    }

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> ids = new ArrayList<>();
        for (String id : new String[] { "1589377921_e5e2e6932c", "1589379266_d176ba4165", "1589379572_7be70b42d0",
                "1589380694_92360a1489", "1589380893_97c17ef271", "1589381106_e3f0ccb3e7" }) {
            ids.add(new Object[] { id });
        }
        return ids;
    }

    @Before
    public void listen() {
        // Five slots, one per broadcast name below; all are recorded into one list in arrival
        // order.
        String[] actions = new String[5];
        int i = 0;
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            actions[i++] = prefix + "broadcast." + b;
        }
        ServiceHost.record(broadcasts, actions);
        // The current playlist is static, so it is cleared before each test to keep one test's
        // playlist out of the next.
        setCurrent(null);
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private PlaylistStatus status() {
        return ReflectionHelpers.callStaticMethod(manager, "getStatus", ClassParameter.from(ContextWrapper.class, app));
    }

    /** Starts the manager with the intent and waits until its worker and the broadcasts are done. */
    private Intent send(String action, Intent intent) {
        intent.setAction(prefix + "action." + action).setClass(app, manager);
        broadcasts.clear();
        // The service is created once per test and then reused, so a CANCEL and the commands after
        // it reach the same instance.
        if (controller == null) {
            controller = Robolectric.buildService(manager, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        // IntentService handles intents on its own looper, held in mServiceLooper. Idling that
        // looper runs the work, and idling the main looper afterward delivers the broadcasts it
        // sent.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was broadcast.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * A playlist with no tracks that carries only the asset folder, ALL_TRACKS repeat and owner;
     * EXPAND is expected to keep these while adding tracks.
     */
    private static Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = SCREEN + "/playlist_1";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = SCREEN;
        return expander.build();
    }

    /**
     * Four array resources give parallel lists of files, titles, descriptions and types, and save
     * asks for a save once expanding is done.
     */
    private Intent expandIntent(boolean save) {
        return new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1589379266_d176ba4165_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1589379266_d176ba4165_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589379266_d176ba4165_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589379266_d176ba4165_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * maxAge is the oldest file age in ms that still loads; 0 turns the check off, as
     * anOldFileIsStaleUnlessTheAgeCheckIsOff shows.
     */
    private Intent load(long maxAge) {
        return send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * With the template set and saving on, EXPANDED must come before SAVED. The result keeps the
     * template's folder and repeat mode and has three tracks, the third a live stream. The file
     * must exist and the status must be SAVED.
     */
    @Test
    public void expandBuildsTheArraysTracksThenSavesThem() {
        setCurrent(template());
        send("EXPAND", expandIntent(true));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = current();
        assertEquals(3, expanded.size());
        assertEquals("Tone B1", expanded.getItem(1).title);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals(SCREEN + "/playlist_1", expanded.assetFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    /**
     * With no current playlist (listen() clears it), an expand must fail with an ERROR broadcast
     * whose status extra is ERROR_EXPANDING.
     */
    @Test
    public void expandWithoutATemplateIsAnError() {
        Intent error = send("EXPAND", expandIntent(false));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * After saving and clearing the current playlist, a load with a 60000 ms limit must restore
     * it. It must report SCREEN as the playlist id and leave the status FRESH.
     */
    @Test
    public void saveWritesTheCurrentPlaylistThatLoadReadsBack() {
        Playlist saved = template();
        setCurrent(saved);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)).getAction());
        setCurrent(null);
        Intent loaded = load(60000);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(SCREEN, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(current().isSamePlaylist(saved));
        assertEquals(SCREEN + "/playlist_1", current().assetFolder);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    /**
     * Saving with no current playlist must broadcast ERROR and set the status to ERROR_SAVING.
     */
    @Test
    public void saveWithoutAPlaylistIsAnError() {
        Intent error = send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    /**
     * The saved file's "timestamp" is rewritten to two days ago, 2 × 86400000 ms. A one-day limit
     * must then refuse it as STALE without setting a playlist, while a limit of 0 loads it.
     */
    @Test
    public void anOldFileIsStaleUnlessTheAgeCheckIsOff() throws Exception {
        setCurrent(template());
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(file, json.toString());
        setCurrent(null);

        Intent stale = load(86400000L);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA + "STATUS"));
        assertNull(current());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", load(0).getAction());
    }

    /**
     * A missing file gives NOT_FOUND and a file that is not valid JSON gives ERROR_LOADING; both
     * broadcast PLAYLIST_NOT_LOADED.
     */
    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws IOException {
        Intent missing = load(0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA + "STATUS"));

        write(app.getFileStreamPath(FILE), "{not json");
        Intent unreadable = load(0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    /**
     * After CANCEL, a load must not broadcast PLAYLIST_LOADED and must end in CANCELLED_LOADING.
     * The expand that follows must send exactly one broadcast and end in CANCELLED_EXPANDING.
     */
    @Test
    public void cancelStopsTheLoadAndTheExpandThatFollow() {
        setCurrent(template());
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        send("CANCEL", new Intent());
        Intent cancelled = load(0);
        assertFalse((prefix + "broadcast.PLAYLIST_LOADED").equals(cancelled.getAction()));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        send("EXPAND", expandIntent(false));
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /**
     * Replaces the file's contents with the text encoded as UTF-8.
     */
    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
