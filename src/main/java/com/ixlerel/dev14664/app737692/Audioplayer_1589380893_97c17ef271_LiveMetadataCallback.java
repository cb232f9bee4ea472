/*
 * Passes a live-metadata download result on to the owning player screen, and on error shows a
 * track-info error on the UI thread.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380893_97c17ef271_LiveMetadataCallback implements LiveMetadataTask.DownloadCallback {
   Audioplayer_1589380893_97c17ef271_LiveMetadataCallback(Audioplayer_1589380893_97c17ef271 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      this.owner.onTrackInfoLoaded(this.item, result);
   }

   @Override
   public final void onError(String response, int code) {
      // Only codes -3 and -1 keep the raw response in owner.lastBadHtml; every error code still
      // shows the error.
      if (code == -3 || code == -1) {
         this.owner.lastBadHtml = response;
      }
      this.owner.runOnUiThread(new Audioplayer_1589380893_97c17ef271_ShowTrackInfoError(this.owner));
   }

   final Audioplayer_1589380893_97c17ef271 owner;
   final AudioItem item;
}
