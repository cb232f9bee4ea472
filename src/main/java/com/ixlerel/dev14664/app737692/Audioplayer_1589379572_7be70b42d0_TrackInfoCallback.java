/*
 * Receives loaded track metadata, fills the outer object's track-info fields and shows the
 * track-info dialog. The title and description always come from the item, while artist, album and
 * year come from the loaded info. The shoutcast field is always cleared and the scroll position
 * reset.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379572_7be70b42d0_TrackInfoCallback implements InfoCallback {
	final Audioplayer_1589379266_d176ba4165 outer;
	final AudioItem item;

	Audioplayer_1589379572_7be70b42d0_TrackInfoCallback(final Audioplayer_1589379266_d176ba4165 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// The progress dialog is removed before the fields are filled and the track-info dialog is
		// shown.
		outer.removeDialog(Audioplayer_1589379266_d176ba4165.DIALOG_PROGRESS_INFO);
		outer.pendingLoader = null;
		outer.trackInfoTitle = this.item.title;
		// A null result blanks the fields, so the dialog never shows values left over from a
		// previous item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(Audioplayer_1589379266_d176ba4165.DIALOG_TRACK_INFO);
	}
}
