/*
 * Turns a track-info lookup result for one AudioItem into Audio460035's trackInfo fields and swaps
 * dialog 3 for dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460035LoadCallback implements TrackInfoCallback {
    final Audio460035 activity;
    final AudioItem item;

    Audio460035LoadCallback(Audio460035 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // clearTrackInfoTask runs right after dialog 3 is removed. removeTrackInfoDialog runs last
        // before showDialog(2), after showingTrackInfo is set.
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // For a null result artist, album and year are set to empty strings, so values from the
        // previous track never remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.removeTrackInfoDialog();
        activity.showDialog(2);
    }
}
