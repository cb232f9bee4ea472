package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589377921_e5e2e6932c$17 implements InfoCallback {
  final AudioItem item;
  final Audioplayer_1589377921_e5e2e6932c player;

  Audioplayer_1589377921_e5e2e6932c$17(Audioplayer_1589377921_e5e2e6932c audioplayerClass, AudioItem audioItem) {
    player = audioplayerClass;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    player.removeDialog(3);
    Audioplayer_1589377921_e5e2e6932c.access$4500(player);
    player.infoTitle = item.title;

    // A null trackInfo sets artist, album and genre to empty strings, so values from an earlier
    // track are not shown.
    if (trackInfo != null) {
      player.infoArtist = trackInfo.artist;
      player.infoAlbum = trackInfo.album;
      player.infoGenre = trackInfo.genre;
    } else {
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
    }

    // The comment is always cleared, and the url always comes from the item, not from trackInfo.
    player.infoComment = "";
    player.infoUrl = item.url;

    Audioplayer_1589377921_e5e2e6932c.access$4300(player);
    player.infoDialogOpen = true;

    Audioplayer_1589377921_e5e2e6932c.access$4700(player);
    player.showDialog(2);
  }

}
