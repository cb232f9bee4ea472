/*
 * Runnable that removes the activity's progress-info dialog and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589379572_7be70b42d0_ShowTrackInfoError implements Runnable {
	/**
	 * The activity whose dialog is removed; it also serves as the Context for the toast.
	 */
	final Audioplayer_1589379266_d176ba4165 outer;

	Audioplayer_1589379572_7be70b42d0_ShowTrackInfoError(final Audioplayer_1589379266_d176ba4165 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
		// The progress dialog is closed and no track-info dialog follows.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
