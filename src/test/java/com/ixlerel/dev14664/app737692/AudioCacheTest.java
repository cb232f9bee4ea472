/*
 * Exercises the audio cache against a local HTTP server started before each test. bind starts the
 * server, records the cache and updater broadcasts, makes AsyncTasks run inline, and binds
 * AudioCacheService through ServiceHost to get the service object. Each test drives the service
 * with calls followed by host.run(), then checks the cache state, the files on disk, the
 * broadcasts heard, and what a freshly loaded AudioCacheMap reads back from the same cache file.
 */
package com.ixlerel.dev14664.app737692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache services as a caller binds AudioCacheService or starts AudioCacheUpdater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.ixlerel.dev14664.app737692.";
    private static final String CACHE_FILE = "test_cache.dat";
    /**
     * 200000 zero bytes, served as the track so that a downloaded file's length can be checked
     * against it.
     */
    private static final byte[] TRACK = new byte[200000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceHost host;
    private AudioCacheService cache;
    private HttpServer server;
    private String url;

    @Before
    public void bind() throws IOException {
        // Port 0 asks the system for a free port, which is read back into url below, so repeated
        // runs do not collide.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
            exchange.getResponseHeaders().add("Content-Type", found ? "audio/mpeg" : "text/html");
            // Only /track.mp3 answers 200 with the track's length; any other path gets 404, where
            // -1 tells the server there is no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(TRACK);
                }
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/track.mp3";
        List<String> actions = new ArrayList<>();
        for (String b : new String[] { "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED",
                "AudioCacheUpdater.broadcast.ERROR" }) {
            actions.add(P + b);
        }
        // Broadcasts with these actions are collected in the broadcasts list, which heard() reads.
        ServiceHost.record(broadcasts, actions.toArray(new String[0]));
        // Runs each AsyncTask's background work on the calling thread, so download work happens
        // during the call that triggers it rather than on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ServiceHost();
        // The binder holds the service weakly; this field keeps a strong reference for the length
        // of the test.
        cache = (AudioCacheService) ((ServiceBinder<?>) host.service(AudioCacheService.class).onBind(new Intent())).serviceRef.get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<String> heard() {
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String name = b.getAction().substring(P.length());
            // Status-change broadcasts are replaced by their STATUS extra, so the list mixes state
            // names such as "QUEUED" with action names that have the package prefix removed.
            names.add(name.endsWith("STATUS_CHANGE") ? b.getStringExtra(P + "extra.STATUS") : name);
        }
        return names;
    }

    private void downloadInto(String cacheFile) {
        cache.setCurrentFile(cacheFile);
        // host.run() follows each call so the work the call started is carried out before the next
        // step.
        host.run();
        cache.download(url);
        host.run();
    }

    @Test
    public void settingTheCacheFileLoadsItAndAMissingFileIsAnEmptyCache() {
        cache.setCurrentFile(CACHE_FILE);
        host.run();
        assertNotNull(AudioCacheService.getCacheMap(CACHE_FILE));
        assertFalse(cache.containsItem(url));
    }

    @Test
    public void downloadFetchesTheTrackTellingEachStepAndSavesTheCacheThenFindsItThere() throws IOException {
        downloadInto(CACHE_FILE);
        // containsAll checks that every step was heard, not their order; on failure the message
        // prints the whole list.
        assertTrue(heard().toString(), heard().containsAll(java.util.Arrays.asList(
                "QUEUED", "AudioCache.broadcast.DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.SAVED")));
        assertTrue(cache.isCached(url));
        assertEquals(TRACK.length, new File(cache.getFilePath(url)).length());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A new map loaded from the same file shows the entry was written out, not only held in
        // memory.
        AudioCacheMap reloaded = new AudioCacheMap();
        reloaded.load(app, CACHE_FILE, new DownloadCallback());
        assertTrue(reloaded.isCached(url));
        assertEquals(cache.getFilePath(url), reloaded.getFilePath(url));

        // A second download of a cached URL returns true and leaves the service out of the
        // foreground.
        assertTrue(cache.download(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theCacheInUseIsMergedIntoTheFirstFileChosen() throws IOException {
        AudioCacheMap file = new AudioCacheMap();
        file.setFilePath("http://localhost/saved.mp3", "/tmp/saved.mp3");
        file.save(app, "first_cache.dat", new DownloadCallback());
        // The status is set before any file is chosen, so it lives only in the cache in use until
        // setCurrentFile merges it with the saved entry.
        cache.setStatus(url, CacheItem.State.READY);
        cache.setCurrentFile("first_cache.dat");
        host.run();
        assertTrue(cache.containsItem("http://localhost/saved.mp3"));
        assertTrue(cache.containsItem(url));
    }

    @Test
    public void aFailedDownloadIsAnError() {
        // Any path other than /track.mp3 gets a 404 from the server.
        url = url.replace("track.mp3", "missing.mp3");
        downloadInto(CACHE_FILE);
        assertEquals(CacheItem.State.ERROR, cache.getCacheItem(url).state);
        assertTrue(heard().contains("AudioCache.broadcast.ERROR"));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        cache.setCurrentFile(CACHE_FILE);
        host.run();
        cache.download(url);
        // Cancelled before host.run(), so the queued download is stopped before it can write.
        cache.cancelDownload(url);
        host.run();
        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrSaysItCant() {
        downloadInto(CACHE_FILE);
        String path = cache.getFilePath(url);
        assertTrue(cache.deleteCache(url));
        // Idling the main looper delivers what the deletion posted there before the file and the
        // broadcasts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertTrue(heard().contains("AudioCache.broadcast.DELETED"));

        // A folder with an entry inside is made at a new path, and the cache entry is pointed at
        // it, so the deletion cannot remove it.
        File folder = new File(path + ".d");
        new File(folder, "inside").mkdirs();
        cache.setStatus(url, CacheItem.State.DOWNLOADED);
        AudioCacheService.getCacheMap(CACHE_FILE).setFilePath(url, folder.getPath());
        // Cleared so that the last broadcast is the one from this deletion.
        broadcasts.clear();
        cache.deleteCache(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void updaterMarksAKeyDownloadedInANamedCacheFile() throws IOException {
        Intent set = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(P + "extra.KEY", "http://localhost/x.mp3").putExtra(P + "extra.PATH", "/tmp/x.mp3");
        app.startService(set);
        // The same request is sent again with an empty key; the first is expected to be saved and
        // the second reported as an error, in that order.
        app.startService(new Intent(set).putExtra(P + "extra.KEY", ""));
        host.run();
        List<String> heard = heard();
        assertTrue(heard.toString(), heard.indexOf("AudioCacheUpdater.broadcast.SAVED") >= 0
                && heard.indexOf("AudioCacheUpdater.broadcast.SAVED") < heard.indexOf("AudioCacheUpdater.broadcast.ERROR"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "other_cache.dat", new DownloadCallback());
        assertTrue(saved.isCached("http://localhost/x.mp3"));
        assertEquals("/tmp/x.mp3", saved.getFilePath("http://localhost/x.mp3"));
    }
}
