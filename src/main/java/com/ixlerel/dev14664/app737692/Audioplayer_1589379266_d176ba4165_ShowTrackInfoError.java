package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589379266_d176ba4165_ShowTrackInfoError
  implements Runnable
{
  final Audioplayer_1589379266_d176ba4165 activity;

  Audioplayer_1589379266_d176ba4165_ShowTrackInfoError(Audioplayer_1589379266_d176ba4165 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
    // The progress dialog is removed and the track-info dialog is not shown.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
