/*
 * Runnable that swaps the fetch-progress dialog for the track-info dialog, filling it only from
 * the item's own title and description and blanking artist, album, year and shoutcast.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380893_97c17ef271_ShowItemInfo implements Runnable {
   Audioplayer_1589380893_97c17ef271_ShowItemInfo(Audioplayer_1589380893_97c17ef271 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audioplayer_1589380893_97c17ef271.DIALOG_FETCH_TRACK_INFO);
      // Clearing both the pending task and the fetch marker means no fetch is treated as still in
      // progress.
      this.owner.pendingTask = null;
      // Unlike the listener variant, gettingTrackInfo is cleared here before the track fields are filled in.
      this.owner.gettingTrackInfo = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The scroll position is reset so the dialog opens at the top, and showingTrackInfo is set
      // before showDialog runs.
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(Audioplayer_1589380893_97c17ef271.DIALOG_TRACK_INFO);
   }

   final Audioplayer_1589380893_97c17ef271 owner;
   final AudioItem item;
}
