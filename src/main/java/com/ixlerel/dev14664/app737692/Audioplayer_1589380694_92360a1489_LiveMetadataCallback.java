/*
 * Forwards the outcome of a live-metadata download to the outer object: a result starts the
 * track-info load for the item, and some errors keep their message.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380694_92360a1489_LiveMetadataCallback implements LiveMetadataTask.DownloadCallback {
    final Audioplayer_1589379266_d176ba4165 outer;
    final AudioItem item;

    Audioplayer_1589380694_92360a1489_LiveMetadataCallback(Audioplayer_1589379266_d176ba4165 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        outer.startTrackInfoLoad(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other error is ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = message;
        }
    }
}
