/*
 * Applies a track-info lookup result for one AudioItem to Audio460031: dialog 3 is removed,
 * finishTrackInfoFetch runs, the trackInfo fields are filled and dialog 2 is shown.
 */
package com.cyrezo.mp3;

final class Audio460031LoadCallback implements TrackInfoCallback {
    final Audio460031 outer;
    final AudioItem item;

    Audio460031LoadCallback(Audio460031 audio, AudioItem item1) {
        outer = audio;
        item = item1;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.finishTrackInfoFetch();
        // Set the parameters used in the track info dialog.
        outer.trackInfoTitle = item.title;
        // A null trackInfo is not treated as a failure here: artist, album and year become empty
        // strings and the dialog still opens.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // dismissTrackInfoDialog comes after showingTrackInfo is set and just before
        // showDialog(2).
        outer.dismissTrackInfoDialog();
        outer.showDialog(2);
    }
}
