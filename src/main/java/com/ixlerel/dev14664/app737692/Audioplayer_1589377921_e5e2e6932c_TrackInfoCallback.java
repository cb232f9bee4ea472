package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589377921_e5e2e6932c_TrackInfoCallback implements InfoCallback {
  final AudioItem item;
  final Audioplayer_1589379266_d176ba4165 player;

  Audioplayer_1589377921_e5e2e6932c_TrackInfoCallback(Audioplayer_1589379266_d176ba4165 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    player.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
    player.pendingLoader = null;
    player.trackInfoTitle = item.title;

    // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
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

    // The shoutcast text is always cleared, and the description is always the item's URI, not
    // anything from trackInfo.
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.uri;

    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;

    player.pendingItem = null;
    player.showDialog(Audioplayer_1589379266_d176ba4165.DIALOG_TRACK_INFO);
  }

}
