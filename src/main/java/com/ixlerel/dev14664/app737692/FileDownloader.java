/*
 * A CANCEL is caught in onStartCommand and put into a shared concurrent set at once. That way the
 * worker, which handles queued downloads one at a time, can see it during an earlier download of
 * that URL. onHandleIntent drops the CANCEL itself. For a download it checks that set, the
 * existing file, the HTTP status and the MIME type, then copy streams the body. The target file is
 * deleted after a cancel or a failure.
 */
package com.ixlerel.dev14664.app737692;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a file, one request at a time, telling AudioCacheService how it goes by
 * local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the
 * request's extras. CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String P = "com.ixlerel.dev14664.app737692.";
    public static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = P + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = P + "extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /**
     * With full 8192-byte reads, done reaches 65536 after eight reads and a PROGRESS goes out; the
     * next one goes out at 131072.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /** URLs whose download a CANCEL asked to stop. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is recorded before the request queues, because the worker may be busy
            // copying that URL and would not reach the CANCEL until that download finished.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File to = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // The flag is consumed here, so a CANCEL for a URL that is not being copied stops the next
        // queued download of it.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // No connection is made in this case; an existing file counts as downloaded unless
        // OVERWRITE is true.
        if (to.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The catch below turns this into a deleted target and an ERROR broadcast that
                // carries the message.
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the part before any parameters is compared, so "text/html; charset=UTF-8" is
            // checked as "text/html".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // This is -1 when the length is unknown, and it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent);
            if (!copy(connection.getInputStream(), to, total, fromUri, intent)) {
                // Removing the partial file keeps a later exists check from taking it as a
                // finished download.
                to.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // With OVERWRITE set, this also removes a file that was there before the request.
            to.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies in to the file; false when cancelled on the way. */
    private boolean copy(InputStream in, File to, long total, String fromUri, Intent intent) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream source = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            for (int n; (n = source.read(buffer)) > 0; ) {
                // The flag is checked after each read and before that data is written, so the
                // chunk just read is dropped.
                if (cancelled.remove(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                if (done - reported >= PROGRESS_STEP_BYTES) {
                    reported = done;
                    broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
        }
        return true;
    }

    private void broadcast(String name, Intent request) {
        Intent result = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
        // Every result carries the request's extras, such as FROM_URI and TO_PATH, under an action
        // made of BROADCAST plus the stage, for example ending in broadcast.PROGRESS.
        result.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
