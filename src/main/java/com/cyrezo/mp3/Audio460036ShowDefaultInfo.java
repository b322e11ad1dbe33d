/*
 * Shows dialog 2 on Audio460036 for one AudioItem without lookup data: title and description come
 * from the item, and artist, album, year and shoutcast are empty strings.
 */
package com.cyrezo.mp3;

final class Audio460036ShowDefaultInfo implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio460036.resetTrackInfo(activity);
        // Here the dialog is prepared before the fields are filled, unlike Audio460036LoadCallback, which
        // prepares it after refreshTrackInfoViews.
        Audio460036.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // refreshTrackInfoViews runs only after all six fields are set, and showingTrackInfo is
        // set before showDialog(2).
        Audio460036.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio460036ShowDefaultInfo(Audio460036 audio460036, AudioItem audioitem)
    {
        activity = audio460036;
        item = audioitem;
    }

    final Audio460036 activity;
    final AudioItem item;
}
