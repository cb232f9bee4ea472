package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589381106_e3f0ccb3e7$17 implements TrackInfoCallback {
    final Audioplayer_1589381106_e3f0ccb3e7 this$0;
    final AudioItem val$item;

    Audioplayer_1589381106_e3f0ccb3e7$17(Audioplayer_1589381106_e3f0ccb3e7 paramAudioPlayerActivity, AudioItem paramAudioItem) {
        this.this$0 = paramAudioPlayerActivity;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before any fields change; dialog 2 is shown only after all of them
        // are set.
        this.this$0.removeDialog(3);
        Audioplayer_1589381106_e3f0ccb3e7.access$4500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // Without track info, artist, album and year become empty strings rather than null. Title
        // and description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audioplayer_1589381106_e3f0ccb3e7.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1589381106_e3f0ccb3e7.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
