package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379572_7be70b42d0$17 implements InfoCallback {
	final Audioplayer_1589379266_d176ba4165 outer;
	final AudioItem item;

	Audioplayer_1589379572_7be70b42d0$17(final Audioplayer_1589379266_d176ba4165 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.pendingLoader = null;
		outer.trackInfoTitle = this.item.title;
		// With no track info, the fields are blanked so values from an earlier track never show.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, whether or not track info arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
