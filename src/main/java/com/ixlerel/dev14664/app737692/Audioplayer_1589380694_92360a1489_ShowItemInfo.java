package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380694_92360a1489_ShowItemInfo implements Runnable {
    final Audioplayer_1589379266_d176ba4165 outer;
    final AudioItem item;

    Audioplayer_1589380694_92360a1489_ShowItemInfo(Audioplayer_1589379266_d176ba4165 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no lookup result: only title and URI come from the item, and every
        // other field is cleared.
        outer.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
        outer.pendingLoader = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        outer.trackInfoScrollY = 0;
        // Marked ready before the track-info dialog is shown, just as in the successful path.
        outer.showingTrackInfo = true;
        outer.showDialog(Audioplayer_1589379266_d176ba4165.DIALOG_TRACK_INFO);
    }
}
