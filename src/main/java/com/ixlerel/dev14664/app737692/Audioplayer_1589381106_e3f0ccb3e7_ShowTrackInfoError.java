package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589381106_e3f0ccb3e7_ShowTrackInfoError implements Runnable {
    final Audioplayer_1589381106_e3f0ccb3e7 activity;

    Audioplayer_1589381106_e3f0ccb3e7_ShowTrackInfoError(Audioplayer_1589381106_e3f0ccb3e7 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes the progress dialog and shows a long toast instead of the track-info dialog. No
        // track fields or showingTrackInfo are changed.
        this.activity.removeDialog(Audioplayer_1589381106_e3f0ccb3e7.DIALOG_METADATA);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
