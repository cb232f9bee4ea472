/*
 * Reads the stored player type from the private "PodcastPreferences" file, falling back to STREAM
 * when none is stored.
 */
package com.ixlerel.dev14664.app737692;

import android.content.Context;

/** The players' settings. */
public final class PodcastPreferences {
    private static final String PREFS = "PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that matches no PlayerType
        // constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
