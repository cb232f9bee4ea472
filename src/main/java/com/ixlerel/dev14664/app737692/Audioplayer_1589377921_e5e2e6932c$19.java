package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1589377921_e5e2e6932c$19 implements Runnable {
  final Audioplayer_1589379266_d176ba4165 player;

  Audioplayer_1589377921_e5e2e6932c$19(Audioplayer_1589379266_d176ba4165 audioplayerClass) {
    player = audioplayerClass;
  }

  @Override
  public final void run() {
    player.removeDialog(3);

    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
