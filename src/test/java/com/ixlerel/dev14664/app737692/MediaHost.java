package com.ixlerel.dev14664.app737692;

import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part of MediaPlayer under Robolectric: every source is a track of the given length. */
final class MediaHost {
    static final int TRACK_MILLIS = 5000;

    private MediaHost() {
    }

    static void provideTracks() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }
}
