package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379266_d176ba4165_ShowItemInfo
  implements Runnable
{
  final Audioplayer_1589379266_d176ba4165 activity;
  final AudioItem item;

  Audioplayer_1589379266_d176ba4165_ShowItemInfo(Audioplayer_1589379266_d176ba4165 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same fallback fields as a null result in the info callback, but pendingItem is cleared here before
    // the fields are set.
    this.activity.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
    this.activity.pendingLoader = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Only the item's own title and description are known here.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audioplayer_1589379266_d176ba4165.DIALOG_TRACK_INFO);
  }
}
