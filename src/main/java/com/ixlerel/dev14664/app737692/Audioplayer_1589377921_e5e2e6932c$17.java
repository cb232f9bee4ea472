package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589377921_e5e2e6932c$17 implements InfoCallback {
  final AudioItem item;
  final Audioplayer_1589379266_d176ba4165 player;

  Audioplayer_1589377921_e5e2e6932c$17(Audioplayer_1589379266_d176ba4165 audioplayerClass, AudioItem audioItem) {
    player = audioplayerClass;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    player.removeDialog(3);
    player.pendingLoader = null;
    player.trackInfoTitle = item.title;

    // A null trackInfo sets artist, album and genre to empty strings, so values from an earlier
    // track are not shown.
    if (trackInfo != null) {
      player.trackInfoArtist = trackInfo.artist;
      player.trackInfoAlbum = trackInfo.album;
      player.trackInfoYear = trackInfo.year;
    } else {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }

    // The comment is always cleared, and the url always comes from the item, not from trackInfo.
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.uri;

    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;

    player.pendingItem = null;
    player.showDialog(2);
  }

}
