/*
 * Runs to show the track-info dialog using only the item's own title and description, with artist,
 * album, year and shoutcast left blank. Before filling these fields it removes the progress dialog
 * and clears the outer object's pending loader and item.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379572_7be70b42d0_ShowItemInfo implements Runnable {
	final Audioplayer_1589379266_d176ba4165 outer;
	final AudioItem item;

	Audioplayer_1589379572_7be70b42d0_ShowItemInfo(final Audioplayer_1589379266_d176ba4165 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
		outer.pendingLoader = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// The scroll position is reset so the dialog opens at the top rather than where a previous
		// track's info was left.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1589379266_d176ba4165.DIALOG_TRACK_INFO);
	}
}
