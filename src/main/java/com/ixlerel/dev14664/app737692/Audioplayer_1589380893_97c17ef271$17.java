package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380893_97c17ef271$17 implements TrackInfoListener {
   Audioplayer_1589380893_97c17ef271$17(Audioplayer_1589380893_97c17ef271 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown below.
      this.owner.removeDialog(3);
      Audioplayer_1589380893_97c17ef271.access$4500(this.owner);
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
      Audioplayer_1589380893_97c17ef271.access$4300(this.owner);
      // The flag is set before showDialog(2) so it is already true when the dialog is shown.
      this.owner.showingTrackInfo = true;
      Audioplayer_1589380893_97c17ef271.access$4700(this.owner);
      this.owner.showDialog(2);
   }

   final Audioplayer_1589380893_97c17ef271 owner;
   final AudioItem item;
}
