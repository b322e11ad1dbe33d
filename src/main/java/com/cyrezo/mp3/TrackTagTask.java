package com.cyrezo.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A tag reader (AssetInfoTask, FileMetadataTask): hands the tags it read, or null, to its callback.
 */
abstract class TrackTagTask<P> extends TrackInfoLoader<P, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackTagTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
