/*
 * Reads tags with MediaMetadataRetriever through the inherited readTags and passes the result,
 * cast to TrackInfo, to the InfoCallback.
 */
package com.ixlerel.dev14664.app737692;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class ImageLoadTask extends AudioMetadataTask<String> {
    private final InfoCallback callback;

    public ImageLoadTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL that the retriever cannot open throws here, and the callback then gets null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfoLoaded((TrackInfo) info);
    }
}
