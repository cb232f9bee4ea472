package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589380893_97c17ef271$19 implements Runnable {
   Audioplayer_1589380893_97c17ef271$19(Audioplayer_1589380893_97c17ef271 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay open behind
      // the message.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }

   final Audioplayer_1589380893_97c17ef271 owner;
}
