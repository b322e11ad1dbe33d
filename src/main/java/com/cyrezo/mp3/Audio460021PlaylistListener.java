/*
 * Receives the outcome of a metadata fetch for one item. A result is passed with that item to
 * Audio460021.showTrackInfo, and an error keeps the raw response text only for the two
 * HTTP-related error codes.
 */
package com.cyrezo.mp3;

final class Audio460021PlaylistListener implements MetadataFetchTask.ItemListener {

    final Audio460021 audio;

    final AudioItem item;

    Audio460021PlaylistListener(Audio460021 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo foundLoads) {
        audio.showTrackInfo(item, foundLoads);
    }

    @Override
    public final void onError(String rawText, int errorCode) {
        // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the raw text. All other codes are
        // ignored.
        if (errorCode == MetadataFetchTask.ERROR_HTTP_STATUS ||
                errorCode == MetadataFetchTask.ERROR_NOT_STATUS) {
        	// Each stored text replaces the previous one. Other error codes leave lastBadHtml
        	// unchanged.
        	audio.lastBadHtml = rawText;
        }
    }

}
