package com.ixlerel.dev14664.app737692;

/** Gets a track's tags once read; null when they could not be read. */
public interface InfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
