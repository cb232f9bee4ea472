/*
 * Passes a live stream's status to the player activity: a loaded status goes straight to
 * showTrackInfo with the item. On an error with code -1 or -3, the first argument, which
 * LiveMetadataTask fills with the stream's URL, is stored as lastBadHtml before the error toast is
 * posted to the UI thread.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589381106_e3f0ccb3e7_LiveMetadataCallback implements LiveMetadataTask.DownloadCallback {
    final Audioplayer_1589381106_e3f0ccb3e7 activity;
    final AudioItem item;

    Audioplayer_1589381106_e3f0ccb3e7_LiveMetadataCallback(Audioplayer_1589381106_e3f0ccb3e7 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String responseBody, int statusCode) {
        // Only status codes -3 and -1 keep the response body. Other errors leave the previous
        // lastBadHtml in place.
        if ((statusCode == -3) || (statusCode == -1)) {
            this.activity.lastBadHtml = responseBody;
        }
        this.activity.runOnUiThread(new Audioplayer_1589381106_e3f0ccb3e7_ShowTrackInfoError(this.activity));
    }
}
