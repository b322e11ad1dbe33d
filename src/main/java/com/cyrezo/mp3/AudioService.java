package com.cyrezo.mp3;

/**
 * Minimal form of the shared playback service, so the playlist managers compile: the service
 * helper fills this class and keeps these members.
 */
public class AudioService {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Called by a playlist manager after it has read a playlist file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by a playlist manager after it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
