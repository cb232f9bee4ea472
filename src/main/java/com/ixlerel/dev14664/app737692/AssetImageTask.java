/*
 * Reads the title, artist, album and year tags of an asset track on a background thread, then
 * hands them to the callback on the main thread. doInBackground points a MediaMetadataRetriever at
 * the asset's byte range and closes the descriptor. readTags does the rest; the callback gets null
 * when nothing could be read.
 */
package com.ixlerel.dev14664.app737692;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class AssetImageTask extends AudioMetadataTask<AssetFileDescriptor> {
    private final InfoCallback callback;

    public AssetImageTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs whether or not setDataSource succeeded, so the descriptor is always closed
                // before the tags are read.
                assets[0].close();
            } catch (IOException ignored) {
                // the retriever holds its own copy
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfoLoaded((TrackInfo) info);
    }
}
