/*
 * Hands a live stream's status lookup back to the player: a loaded status goes with its track to
 * startTrackInfoLoad, and a failure may be kept in lastBadHtml.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589377921_e5e2e6932c_LiveMetadataCallback implements LiveMetadataTask.DownloadCallback {
  final AudioItem item;
  final Audioplayer_1589379266_d176ba4165 player;

  Audioplayer_1589377921_e5e2e6932c_LiveMetadataCallback(Audioplayer_1589379266_d176ba4165 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult loadResult) {
    player.startTrackInfoLoad(item, loadResult);
  }

  @Override
  public final void onError(String html, int code) {
    // Only code -3 or -1 stores the HTML. Any other failure leaves lastBadHtml unchanged.
    if (code == -3 || code == -1) {
      // -1 and -3 are LiveMetadataTask's two error codes, and the string it passes is the stream's
      // URL.
      player.lastBadHtml = html;
    }
  }
}
