/*
 * Fills Audio460036's trackInfo fields from a lookup result and one AudioItem, then shows dialog 2
 * in place of dialog 3, calling static helpers on Audio460036 around the field writes.
 */
package com.cyrezo.mp3;

final class Audio460036LoadCallback implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // resetTrackInfo runs before any field is set. prepareTrackInfoDialog runs after
        // refreshTrackInfoViews and after showingTrackInfo is true.
        Audio460036.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio460036.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio460036.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    Audio460036LoadCallback(Audio460036 audio460036, AudioItem audioitem)
    {
        activity = audio460036;
        item = audioitem;
    }

    final Audio460036 activity;
    final AudioItem item;
}
