package com.ixlerel.dev14664.app737692;

/**
 * Opens the same info dialog as the track-info callback, but with only the item's title and URI.
 * All other fields are empty.
 */
final class Audioplayer_1589377921_e5e2e6932c_ShowItemInfo implements Runnable {
  final AudioItem item;
  final Audioplayer_1589379266_d176ba4165 player;

  Audioplayer_1589377921_e5e2e6932c_ShowItemInfo(Audioplayer_1589379266_d176ba4165 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
    player.pendingLoader = null;
    player.pendingItem = null;
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.uri;
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.showDialog(Audioplayer_1589379266_d176ba4165.DIALOG_TRACK_INFO);
  }
}
