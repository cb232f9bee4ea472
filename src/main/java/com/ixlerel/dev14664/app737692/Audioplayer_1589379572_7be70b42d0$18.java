package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379572_7be70b42d0$18 implements Runnable {
	final Audioplayer_1589379572_7be70b42d0 outer;
	final AudioItem item;

	Audioplayer_1589379572_7be70b42d0$18(final Audioplayer_1589379572_7be70b42d0 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the no-info path. Only the item's title and description are shown, and every
		// other field is blanked so nothing from an earlier track remains.
		outer.removeDialog(3);
		Audioplayer_1589379572_7be70b42d0.access$4500(outer);
		Audioplayer_1589379572_7be70b42d0.access$4700(outer);
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audioplayer_1589379572_7be70b42d0.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
