/*
 * Copies a track-info lookup result for one AudioItem into Audio460020's track fields and replaces
 * dialog 3 with dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460020LoadCallback implements TrackInfoCallback
{

    final Audio460020 activity;
    final AudioItem item;

    Audio460020LoadCallback(Audio460020 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio460020.finishTrackInfoFetch(activity);
        activity.trackTitle = item.title;
        if(trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackLocation = item.description;
        // fillInMissingTitle and dismissTrackInfoDialog run only after all six track fields are
        // written, and a null result leaves artist, album and genre as empty strings.
        Audio460020.fillInMissingTitle(activity);
        activity.trackInfoAvailable = true;
        Audio460020.dismissTrackInfoDialog(activity);
        activity.showDialog(2);
    }

}
