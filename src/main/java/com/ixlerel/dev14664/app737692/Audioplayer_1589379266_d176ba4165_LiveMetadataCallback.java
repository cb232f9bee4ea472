/*
 * Handles the result of a live metadata download for one item: an error shows the track-info error
 * on the UI thread, and a loaded result goes to the activity's track-info load.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379266_d176ba4165_LiveMetadataCallback
  implements LiveMetadataTask.DownloadCallback
{
  final Audioplayer_1589379266_d176ba4165 activity;
  final AudioItem item;

  Audioplayer_1589379266_d176ba4165_LiveMetadataCallback(Audioplayer_1589379266_d176ba4165 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // The HTML is kept in lastBadHtml only for codes -3 and -1; any other code just shows the
    // error.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = html;
    }
    this.activity.runOnUiThread(new Audioplayer_1589379266_d176ba4165_ShowTrackInfoError(this.activity));
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    this.activity.startTrackInfoLoad(this.item, result);
  }
}
