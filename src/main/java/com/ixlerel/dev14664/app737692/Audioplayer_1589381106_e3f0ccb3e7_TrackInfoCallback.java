/*
 * Turns a finished tag lookup into the activity's track-info dialog by filling the dialog's fields
 * from the read tags and the AudioItem, then showing it.
 */
package com.ixlerel.dev14664.app737692;

final class Audioplayer_1589381106_e3f0ccb3e7_TrackInfoCallback implements InfoCallback {
    final Audioplayer_1589381106_e3f0ccb3e7 activity;
    final AudioItem item;

    Audioplayer_1589381106_e3f0ccb3e7_TrackInfoCallback(Audioplayer_1589381106_e3f0ccb3e7 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog is removed before any fields change; the track-info dialog is shown
        // only after all of them
        // are set.
        this.activity.removeDialog(Audioplayer_1589381106_e3f0ccb3e7.DIALOG_METADATA);
        // Drops the activity's reference to the lookup, which has finished.
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            // Blank strings match what readTags stores for a tag the file lacks, so both cases
            // show alike.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // File tags carry no stream status, so this field is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(Audioplayer_1589381106_e3f0ccb3e7.DIALOG_TRACK_INFO);
    }
}
