package com.ixlerel.dev14664.app737692;

import android.widget.Toast;

final class Audioplayer_1589379572_7be70b42d0$19 implements Runnable {
	final Audioplayer_1589379266_d176ba4165 outer;

	Audioplayer_1589379572_7be70b42d0$19(final Audioplayer_1589379266_d176ba4165 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is closed and no track-info dialog follows. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
