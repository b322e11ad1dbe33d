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
    public final void onError(String rawText, int contentType) {
        // Only content types -3 and -1 keep the raw text. All other types are ignored.
        if (contentType == -3 || contentType == -1) {
        	audio.lastBadHtml = rawText;
        }
    }

}
