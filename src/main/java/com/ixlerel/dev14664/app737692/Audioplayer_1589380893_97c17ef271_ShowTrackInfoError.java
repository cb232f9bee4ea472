package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589380893_97c17ef271_ShowTrackInfoError implements Runnable {
   Audioplayer_1589380893_97c17ef271_ShowTrackInfoError(Audioplayer_1589380893_97c17ef271 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(Audioplayer_1589380893_97c17ef271.DIALOG_FETCH_TRACK_INFO);
      // The progress dialog is removed first so it does not stay open behind the message.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audioplayer_1589380893_97c17ef271 owner;
}
