/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread and builds them into a
 * TrackInfo; the callback gets null when the source cannot be read.
 */
package com.cyrezo.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
class FileMetadataTask extends TrackTagTask<String> {

    FileMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        String location = locations[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                // http and https locations use the URL overload with an empty header map; anything
                // else is opened as a local path.
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects yields null rather than an exception.
            return null;
        } finally {
            // The retriever is released on success and on failure.
            release(retriever);
        }
    }
}
