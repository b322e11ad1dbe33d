package com.cyrezo.mp3;

/**
 * How the audio service plays a track. Its ordinal is what the screens send as the
 * com.cyrezo.mp3.extra.PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
