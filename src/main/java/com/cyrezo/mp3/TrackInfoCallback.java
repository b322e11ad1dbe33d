package com.cyrezo.mp3;

/**
 * Receives the tags read by an {@link AssetInfoTask} or {@link FileMetadataTask}, on the main
 * thread; null when the track could not be read.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
