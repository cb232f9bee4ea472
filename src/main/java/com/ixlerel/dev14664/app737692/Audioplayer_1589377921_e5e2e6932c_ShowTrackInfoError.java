package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1589377921_e5e2e6932c_ShowTrackInfoError implements Runnable {
  final Audioplayer_1589379266_d176ba4165 player;

  Audioplayer_1589377921_e5e2e6932c_ShowTrackInfoError(Audioplayer_1589379266_d176ba4165 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);

    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
