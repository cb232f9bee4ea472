/*
 * Fills the activity's track-info fields for one item once its track info arrives, then shows the
 * track-info dialog. Title and description always come from the item. Artist, album and year come
 * from the loaded info.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379266_d176ba4165_TrackInfoCallback
  implements InfoCallback
{
  final Audioplayer_1589379266_d176ba4165 activity;
  final AudioItem item;

  Audioplayer_1589379266_d176ba4165_TrackInfoCallback(Audioplayer_1589379266_d176ba4165 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the track-info dialog is shown with the fields set
    // below.
    this.activity.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
    this.activity.pendingLoader = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is always blank on this path, whatever the loaded info holds.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(Audioplayer_1589379266_d176ba4165.DIALOG_TRACK_INFO);
  }
}
