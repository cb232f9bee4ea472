package com.ixlerel.dev14664.app737692;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URL, kept as JSON in a named file among the app's files. Past its
 * size, the item used longest ago is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** The map that stands for none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusCallback statusListener;
    public DeleteListener deleteListener;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** Whether the URL's file is downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
        trim();
    }

    public void setStatusProgress(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).fileName = path;
    }

    /** The path of the URL's file; "" when it has none. */
    public String getFilePath(String key) {
        return getItem(key).fileName;
    }

    /** The name of the URL's file, without its folder. */
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /** The folder of the cached files, made when missing. */
    public String getPath() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "audio_cache");
        dir.mkdirs();
        return dir.getPath();
    }

    /** A path in the cache folder for the URL: its hash, then the extension of its file name. */
    public String createFilePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getPath(), Integer.toHexString(url.hashCode()) + extension).getPath();
    }

    /** Takes over the other map's items for URLs that this one does not know. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    /** Reads the named file; a missing one throws FileNotFoundException. Stops when task is cancelled. */
    public void load(Context context, String fileName, CancelableTask task) throws FileNotFoundException, IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0 && !task.isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
            if (task.isCancelled()) {
                return;
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = item(json.getString("key"));
                    item.fileName = json.getString("path");
                    item.downloaded = json.getBoolean("downloaded");
                    item.state = CacheItem.State.valueOf(json.getString("state"));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        trim();
    }

    /** Writes the items to the named file, unless task is cancelled first. */
    public void save(Context context, String fileName, CancelableTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.fileName)
                            .put("downloaded", item.downloaded).put("state", item.state.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unwritable cache " + fileName, e);
        }
        if (task.isCancelled()) {
            return;
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Drops the items used longest ago past maxItems, deleting their files. */
    private void trim() {
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= maxItems) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                key = entry.getKey();
                item = entry.getValue();
                eldest.remove();
            }
            if (item.downloaded && item.fileName.length() > 0 && deleteListener != null) {
                deleteListener.onFileDeleted(key, item.fileName, new File(item.fileName).delete());
            }
        }
    }
}
