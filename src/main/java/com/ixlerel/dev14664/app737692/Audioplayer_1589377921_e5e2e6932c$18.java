package com.ixlerel.dev14664.app737692;

/**
 * Opens the same info dialog as the track-info callback, but with only the item's title and url.
 * All other fields are empty.
 */
final class Audioplayer_1589377921_e5e2e6932c$18 implements Runnable {
  final AudioItem item;
  final Audioplayer_1589377921_e5e2e6932c player;

  Audioplayer_1589377921_e5e2e6932c$18(Audioplayer_1589377921_e5e2e6932c audioplayerClass, AudioItem audioItem) {
    player = audioplayerClass;
    item = audioItem;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Audioplayer_1589377921_e5e2e6932c.access$4500(player);
    Audioplayer_1589377921_e5e2e6932c.access$4700(player);
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoUrl = item.url;
    Audioplayer_1589377921_e5e2e6932c.access$4300(player);
    player.infoDialogOpen = true;
    player.showDialog(2);
  }
}
