package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589379266_d176ba4165$19
  implements Runnable
{
  final Audioplayer_1589379266_d176ba4165 activity;

  Audioplayer_1589379266_d176ba4165$19(Audioplayer_1589379266_d176ba4165 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed and dialog 2 is not shown.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
