/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * sound type from the extras, opens the track's bytes, writes them to shared storage and registers
 * them with the media store, then makes that entry the default for the type. The write takes one
 * of two paths by platform version: on Android 10 and later a media-store row is inserted and then
 * written into, and before that a file is written into the public folder and then inserted with
 * its path. finish reports the outcome either way.
 */
package com.ixlerel.dev14664.app737692;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of its folder, or a file at a URL) to the shared folder of its sound
 * type through the media store, makes it the default ringtone, notification or alarm sound, and says so with a toast and
 * a RINGTONE_SET broadcast, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.ixlerel.dev14664.app737692.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone; any value other than notification or alarm also
        // falls to the ringtone label and folder below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The stored file is named after the URI's last path segment, so a uri of "tones/bell.mp3"
        // is saved as "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Each flag is true only for its own type, so at most one of the three is set.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Assets are looked up under the folder extra when it is non-empty, so folder "audio" and
        // uri "a.mp3" open "audio/a.mp3"; other items are fetched from item.uri as a URL. The
        // input is closed on every path out of the block.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty()
                ? folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream()) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store from Android 10 on.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs returns false when the folder already exists, so its result is not
                // checked; a failed write surfaces as an IOException from the stream.
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // The file is written in full before the insert, so the media-store row points at
                // a complete file at this DATA path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(BROADCAST_RINGTONE_SET, getString(R.string.sound_set, item.title, label));
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions thrown inside the try end here as well as IOExceptions, so both
            // give the ERROR broadcast and toast instead of ending the service with an exception.
            finish(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, label));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at end of stream; with a non-empty buffer, read
        // blocks until at least one byte is ready, so it does not return 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private void finish(String broadcast, final String message) {
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category on the
        // intent has to be in the filter; the broadcast carries no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcast).addCategory(Intent.CATEGORY_DEFAULT));
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper to be
        // shown there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
