package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380694_92360a1489$18 implements Runnable {
    final Audioplayer_1589380694_92360a1489 outer;
    final AudioItem item;

    Audioplayer_1589380694_92360a1489$18(Audioplayer_1589380694_92360a1489 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no lookup result: only title and artwork come from the item, and every
        // other field is cleared.
        outer.removeDialog(3);
        Audioplayer_1589380694_92360a1489.access$4500(outer);
        Audioplayer_1589380694_92360a1489.access$4700(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoDetails = "";
        outer.infoComment = "";
        outer.infoArtworkUrl = item.artworkUrl;
        Audioplayer_1589380694_92360a1489.access$4300(outer);
        // Marked ready before showDialog(2), just as in the successful path.
        outer.trackInfoReady = true;
        outer.showDialog(2); // Track Info
    }
}
