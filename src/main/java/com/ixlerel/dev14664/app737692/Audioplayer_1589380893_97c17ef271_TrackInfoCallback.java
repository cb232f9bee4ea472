package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589380893_97c17ef271_TrackInfoCallback implements InfoCallback {
   Audioplayer_1589380893_97c17ef271_TrackInfoCallback(Audioplayer_1589380893_97c17ef271 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      // The progress dialog is removed before the track-info dialog is shown below.
      this.owner.removeDialog(Audioplayer_1589380893_97c17ef271.DIALOG_FETCH_TRACK_INFO);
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
      // The flag is set before the track-info dialog is shown, so it is already true when the dialog is shown.
      this.owner.showingTrackInfo = true;
      this.owner.gettingTrackInfo = null;
      this.owner.showDialog(Audioplayer_1589380893_97c17ef271.DIALOG_TRACK_INFO);
   }

   final Audioplayer_1589380893_97c17ef271 owner;
   final AudioItem item;
}
