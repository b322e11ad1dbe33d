package com.cyrezo.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
public class PodcastPreferences {

    static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
