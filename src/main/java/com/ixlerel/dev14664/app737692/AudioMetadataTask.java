package com.ixlerel.dev14664.app737692;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A look-up of a track's metadata off the main thread, which its screen may cancel. The file
 * tasks read the tags with MediaMetadataRetriever and hand them to an InfoCallback.
 */
public abstract class AudioMetadataTask<P> extends AsyncTask<P, Void, Object> {
    /** Reads the tags of a source that the retriever was set to; null when it can't be read. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing was held
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
