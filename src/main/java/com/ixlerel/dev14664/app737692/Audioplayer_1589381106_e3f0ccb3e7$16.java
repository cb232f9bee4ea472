package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589381106_e3f0ccb3e7$16 implements LiveMetadataTask.DownloadCallback {
    final Audioplayer_1589381106_e3f0ccb3e7 this$0;
    final AudioItem val$item;

    Audioplayer_1589381106_e3f0ccb3e7$16(Audioplayer_1589381106_e3f0ccb3e7 paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.this$0 = paramAudioPlayerActivity;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult html) {
        this.this$0.showTrackInfo(this.val$item, html);
    }

    @Override
    public final void onError(String responseBody, int statusCode) {
        // Only status codes -3 and -1 keep the response body. Other errors leave the previous
        // lastBadHtml in place.
        if ((statusCode == -3) || (statusCode == -1)) {
            this.this$0.lastBadHtml = responseBody;
        }
        this.this$0.runOnUiThread(new Audioplayer_1589381106_e3f0ccb3e7$19(this.this$0));
    }
}
