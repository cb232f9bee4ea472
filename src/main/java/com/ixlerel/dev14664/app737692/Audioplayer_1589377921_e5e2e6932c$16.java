package com.ixlerel.dev14664.app737692;

/**
 * Listener for loading one item. A successful load passes the item and the result back to the
 * player.
 */
final class Audioplayer_1589377921_e5e2e6932c$16 implements LiveMetadataTask.DownloadCallback {
  final AudioItem item;
  final Audioplayer_1589379266_d176ba4165 player;

  Audioplayer_1589377921_e5e2e6932c$16(Audioplayer_1589379266_d176ba4165 audioplayerClass, AudioItem audioItem) {
    player = audioplayerClass;
    item = audioItem;
  }

  @Override
  public final void onLoaded(LoadResult loadResult) {
    player.startTrackInfoLoad(item, loadResult);
  }

  @Override
  public final void onError(String str, int childType) {
    // Only childType -3 or -1 stores the message. Any other failure leaves errorMessage unchanged.
    if (childType == -3 || childType == -1) {
      player.lastBadHtml = str;
    }
  }
}
