package com.cyrezo.mp3;

final class Audio460031ShowDefaultInfo implements Runnable {
    final Audio460031 outer;
    final AudioItem item;

    Audio460031ShowDefaultInfo(Audio460031 audio, AudioItem item1) {
        outer = audio;
        item = item1;
    }

    /**
     * Fills the same fields as the null-track-info case of the TrackInfoCallback. Here
     * dismissTrackInfoDialog is called before the fields are filled rather than after.
     */
    private void onErrorRemoveDialog() {
        outer.removeDialog(3);
        outer.finishTrackInfoFetch();
        outer.dismissTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    @Override
	public final void run() {
        onErrorRemoveDialog();
    }
}
