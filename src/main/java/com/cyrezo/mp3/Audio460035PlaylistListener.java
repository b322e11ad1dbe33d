package com.cyrezo.mp3;

/**
 * Passes loaded stream info for one item back to the activity.
 */
final class Audio460035PlaylistListener implements MetadataFetchTask.ItemListener {
    final Audio460035 activity;
    final AudioItem item;

    Audio460035PlaylistListener(Audio460035 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int trackType) {
        // Only responses with track type -3 or -1 are kept. Other track types leave the previous
        // value.
        if (trackType == -3 || trackType == -1)
            activity.lastBadHtml = html;
    }
}
