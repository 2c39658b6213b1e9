/*
 * Static helper that turns the stored player-type string into a PlayerType constant.
 */
package com.beldatec.suara.hobby;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the user's audio preferences */
public final class PodcastPreferences {

    private PodcastPreferences() {}

    /** The player-type preference, STREAM by default */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no constant, so the
        // key must hold only PlayerType names.
        return PlayerType.valueOf(name);
    }
}
