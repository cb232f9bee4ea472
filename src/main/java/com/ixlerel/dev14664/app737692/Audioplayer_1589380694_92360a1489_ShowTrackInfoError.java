package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589380694_92360a1489_ShowTrackInfoError implements Runnable {
    final Audioplayer_1589379266_d176ba4165 outer;

    Audioplayer_1589380694_92360a1489_ShowTrackInfoError(Audioplayer_1589379266_d176ba4165 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and only shows a toast; the Track Info dialog is not opened on this
        // path.
        outer.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
