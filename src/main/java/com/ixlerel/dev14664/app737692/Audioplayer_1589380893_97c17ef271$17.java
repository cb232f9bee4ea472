package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380893_97c17ef271$17 implements InfoCallback {
   Audioplayer_1589380893_97c17ef271$17(Audioplayer_1589380893_97c17ef271 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown below.
      this.owner.removeDialog(3);
      this.owner.pendingTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // With no track info, artist, album and year are cleared to "" so values from an earlier
      // track are not shown.
      if (trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      // The flag is set before showDialog(2) so it is already true when the dialog is shown.
      this.owner.showingTrackInfo = true;
      this.owner.gettingTrackInfo = null;
      this.owner.showDialog(2);
   }

   final Audioplayer_1589380893_97c17ef271 owner;
   final AudioItem item;
}
