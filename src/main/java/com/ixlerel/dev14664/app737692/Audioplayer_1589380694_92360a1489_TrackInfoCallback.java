package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380694_92360a1489_TrackInfoCallback implements InfoCallback {
    final Audioplayer_1589379266_d176ba4165 outer;
    final AudioItem item;

    Audioplayer_1589380694_92360a1489_TrackInfoCallback(Audioplayer_1589379266_d176ba4165 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog is closed before the track info fields are rebuilt.
        outer.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
        outer.pendingLoader = null;
        outer.trackInfoTitle = item.title;
        // With no trackInfo, artist, album and year become empty strings instead of keeping the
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
        // The shoutcast text is cleared and the description is the item's URI, never anything from
        // trackInfo.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        outer.trackInfoScrollY = 0;
        // Set before the track-info dialog is shown, so it is built from the fields filled in above.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(Audioplayer_1589379266_d176ba4165.DIALOG_TRACK_INFO);
    }
}
