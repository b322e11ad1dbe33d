/*
 * Routes one item's Shoutcast fetch outcome to Audio460031. A result goes through the private
 * onResults to showTrackInfo with the bound item, and an error can only store the returned HTML.
 */
package com.cyrezo.mp3;

final class Audio460031PlaylistListener implements MetadataFetchTask.ItemListener {
    final Audio460031 outer;
    final AudioItem item;

    Audio460031PlaylistListener(Audio460031 audio, AudioItem item1) {
        outer = audio;
        item = item1;
    }

    private void onResults(final ShoutcastInfo shoutcastInfo) {
        // The bound item is passed with the info, so the activity shows it for the track that was
        // fetched.
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
	public final void onError(final String html, final int reason) {
        // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the HTML in lastBadHtml. Other errors
        // are dropped.
        if (reason == MetadataFetchTask.ERROR_HTTP_STATUS ||
                reason == MetadataFetchTask.ERROR_NOT_STATUS) {
            outer.lastBadHtml = html;
        }
    }

    @Override
	public final void onResult(final ShoutcastInfo result) {
        // Delegates to onResults, which holds the only call to showTrackInfo.
        onResults(result);
    }
}
