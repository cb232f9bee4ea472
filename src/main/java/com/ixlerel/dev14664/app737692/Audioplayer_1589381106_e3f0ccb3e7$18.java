package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589381106_e3f0ccb3e7$18 implements Runnable {
    final Audioplayer_1589381106_e3f0ccb3e7 this$0;
    final AudioItem val$item;

    Audioplayer_1589381106_e3f0ccb3e7$18(Audioplayer_1589381106_e3f0ccb3e7 paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.this$0 = paramAudioPlayerActivity;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Same end state as $17 with null track info, except that pendingItem is cleared before the
        // fields are set rather than after the scroll offset is reset.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
