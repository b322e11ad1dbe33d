/*
 * from reads four tags from a retriever the caller has already pointed at a track and must still
 * release. tag trims each value and turns an absent one into "", so no field ends up null.
 */
package com.cyrezo.mp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file; a tag the file lacks is "".
 */
final class TrackInfo {

    String artist;
    String album;
    String year;
    String genre;

    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null when the file lacks the tag.
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
