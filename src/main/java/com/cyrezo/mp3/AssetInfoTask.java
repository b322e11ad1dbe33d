/*
 * Reads a track's tags on a background thread from a descriptor into an asset, using
 * MediaMetadataRetriever, and returns a TrackInfo, or null when the data can't be read.
 */
package com.cyrezo.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track stored among the app's assets.
 */
class AssetInfoTask extends TrackTagTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes, since the descriptor can
            // point into a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from unreadable data gives null rather than ending the task.
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including
            // failure.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already read
            }
        }
    }
}
