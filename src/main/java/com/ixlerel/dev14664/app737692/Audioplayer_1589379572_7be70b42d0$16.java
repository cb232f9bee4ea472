package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589379572_7be70b42d0$16 implements LiveMetadataTask.DownloadCallback {
	final Audioplayer_1589379266_d176ba4165 outer;
	final AudioItem item;

	Audioplayer_1589379572_7be70b42d0$16(final Audioplayer_1589379266_d176ba4165 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		// Forwards the result together with the item captured when this callback was created.
		outer.startTrackInfoLoad(this.item, result);
	}

	@Override
	public final void onError(final String html, final int loadState) {
		// Only these two load states keep the returned HTML. Other bad responses are dropped.
		if ((loadState == -3) || (loadState == -1)) {
			outer.lastBadHtml = html;
		}
	}
}
