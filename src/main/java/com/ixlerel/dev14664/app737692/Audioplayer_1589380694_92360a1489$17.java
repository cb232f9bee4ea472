package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380694_92360a1489$17 implements InfoCallback {
    final Audioplayer_1589379266_d176ba4165 outer;
    final AudioItem item;

    Audioplayer_1589380694_92360a1489$17(Audioplayer_1589379266_d176ba4165 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is closed before the track info fields are rebuilt.
        outer.removeDialog(3);
        outer.pendingLoader = null;
        outer.trackInfoTitle = item.title;
        // With no trackInfo, artist, album and details become empty strings instead of keeping the
        // previous track's values.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The comment and artwork come from the item, never from trackInfo.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2), so the Track Info dialog is built from the fields filled in
        // above.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2); // Track Info
    }
}
