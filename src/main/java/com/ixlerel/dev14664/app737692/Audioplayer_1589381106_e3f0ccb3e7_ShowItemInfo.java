package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589381106_e3f0ccb3e7_ShowItemInfo implements Runnable {
    final Audioplayer_1589381106_e3f0ccb3e7 activity;
    final AudioItem item;

    Audioplayer_1589381106_e3f0ccb3e7_ShowItemInfo(Audioplayer_1589381106_e3f0ccb3e7 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as the track-info callback with null track info, except that pendingItem is cleared before the
        // fields are set rather than after the scroll offset is reset.
        this.activity.removeDialog(Audioplayer_1589381106_e3f0ccb3e7.DIALOG_METADATA);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audioplayer_1589381106_e3f0ccb3e7.DIALOG_TRACK_INFO);
    }
}
