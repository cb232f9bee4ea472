package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380694_92360a1489$17 implements InfoCallback {
    final Audioplayer_1589380694_92360a1489 outer;
    final AudioItem item;

    Audioplayer_1589380694_92360a1489$17(Audioplayer_1589380694_92360a1489 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        // Dialog 3 is closed before the track info fields are rebuilt.
        outer.removeDialog(3);
        Audioplayer_1589380694_92360a1489.access$4500(outer);
        outer.infoTitle = item.title;
        // With no trackInfo, artist, album and details become empty strings instead of keeping the
        // previous track's values.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoDetails = trackInfo.details;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoDetails = "";
        }
        // The comment and artwork come from the item, never from trackInfo.
        outer.infoComment = "";
        outer.infoArtworkUrl = item.artworkUrl;
        Audioplayer_1589380694_92360a1489.access$4300(outer);
        // Set before showDialog(2), so the Track Info dialog is built from the fields filled in
        // above.
        outer.trackInfoReady = true;
        Audioplayer_1589380694_92360a1489.access$4700(outer);
        outer.showDialog(2); // Track Info
    }
}
