package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589381106_e3f0ccb3e7$17 implements InfoCallback {
    final Audioplayer_1589381106_e3f0ccb3e7 this$0;
    final AudioItem val$item;

    Audioplayer_1589381106_e3f0ccb3e7$17(Audioplayer_1589381106_e3f0ccb3e7 paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.this$0 = paramAudioPlayerActivity;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before any fields change; dialog 2 is shown only after all of them
        // are set.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info, artist, album and year become empty strings rather than null. Title
        // and description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
