/*
 * Shows track info for an item without fetched metadata: it closes the wait and info dialogs,
 * keeps only the item's title and description, blanks artist, album, year and shoutcast, then
 * shows dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460021ShowDefaultInfo implements Runnable {

    final Audio460021 audio;

    final AudioItem item;

    Audio460021ShowDefaultInfo(Audio460021 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss the "please wait" dialog:
        audio.removeDialog(3);
        audio.dismissLiveTrackInfoDialog();
        // Here the track info dialog is dismissed before the fields change, while the load
        // callback dismisses it just before showing.
        audio.dismissTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.checkAlbumPhotoAvailable();

        // Present track info dialog:
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
