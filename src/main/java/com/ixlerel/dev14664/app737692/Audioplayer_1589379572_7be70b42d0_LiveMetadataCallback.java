/*
 * Relays a live-stream status lookup to the player, passing a loaded result with this track to
 * startTrackInfoLoad and noting failures in lastBadHtml.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379572_7be70b42d0_LiveMetadataCallback implements LiveMetadataTask.DownloadCallback {
	final Audioplayer_1589379266_d176ba4165 outer;
	final AudioItem item;

	Audioplayer_1589379572_7be70b42d0_LiveMetadataCallback(final Audioplayer_1589379266_d176ba4165 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		outer.startTrackInfoLoad(this.item, result);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only these two codes keep the returned HTML. Other bad responses are dropped.
		if ((code == -3) || (code == -1)) {
			// LiveMetadataTask reports only -1 and -3, and its string is the stream's URL rather
			// than page text.
			outer.lastBadHtml = html;
		}
	}
}
