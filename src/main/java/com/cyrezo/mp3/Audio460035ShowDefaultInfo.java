/*
 * Shows dialog 2 on Audio460035 for one AudioItem when no lookup data is used: title and
 * description come from the item, and the other four fields are empty strings.
 */
package com.cyrezo.mp3;

final class Audio460035ShowDefaultInfo implements Runnable {
    final Audio460035 activity;
    final AudioItem item;

    Audio460035ShowDefaultInfo(Audio460035 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // removeTrackInfoDialog runs before the fields are set here, while Audio460035LoadCallback
        // calls it just before showDialog(2).
        activity.removeTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The fields are filled before showDialog(2), as in Audio460035LoadCallback.
        activity.showDialog(2);
    }
}
