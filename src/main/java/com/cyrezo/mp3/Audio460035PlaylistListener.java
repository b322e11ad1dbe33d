/*
 * Relays a MetadataFetchTask outcome for one AudioItem to Audio460035: a ShoutcastInfo goes to
 * showTrackInfo together with the item, and the error code decides whether the returned HTML
 * replaces lastBadHtml.
 */
package com.cyrezo.mp3;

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
    public final void onError(String html, int errorCode) {
        // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS are kept. Other codes leave the previous
        // value.
        if (errorCode == MetadataFetchTask.ERROR_HTTP_STATUS ||
                errorCode == MetadataFetchTask.ERROR_NOT_STATUS)
            activity.lastBadHtml = html;
    }
}
