/*
 * When track info arrives, removes dialog 3, dismisses the live and regular track info dialogs,
 * copies the item's title and description and the artist, album and year into Audio460021 (or
 * empty strings when the info is null), clears the shoutcast field and shows dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460021LoadCallback implements TrackInfoCallback {

    final Audio460021 audio;

    final AudioItem item;

    Audio460021LoadCallback(Audio460021 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismiss the "please wait" dialog:
        audio.removeDialog(3);
        audio.dismissLiveTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.checkAlbumPhotoAvailable();

        // Present track info dialog:
        audio.showingTrackInfo = true;
        // The existing track info dialog is dismissed only after the new fields are set and
        // showingTrackInfo is raised, and just before dialog 2 is shown.
        audio.dismissTrackInfoDialog();
        audio.showDialog(2);
    }
}
