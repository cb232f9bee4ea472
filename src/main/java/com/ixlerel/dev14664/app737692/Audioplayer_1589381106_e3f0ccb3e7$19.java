package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589381106_e3f0ccb3e7$19 implements Runnable {
    final Audioplayer_1589381106_e3f0ccb3e7 this$0;

    Audioplayer_1589381106_e3f0ccb3e7$19(Audioplayer_1589381106_e3f0ccb3e7 paramAudioPlayerActivity) {
        this.this$0 = paramAudioPlayerActivity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of dialog 2. No track fields or
        // showingTrackInfo are changed.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
