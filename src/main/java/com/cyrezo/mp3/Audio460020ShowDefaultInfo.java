/*
 * Shows dialog 2 for an item that has no tags. It removes dialog 3 and ends the fetch, takes title
 * and location from the item, and blanks artist, album, genre and comment.
 */
package com.cyrezo.mp3;

final class Audio460020ShowDefaultInfo
    implements Runnable
{

    final Audio460020 activity;
    final AudioItem item;

    Audio460020ShowDefaultInfo(Audio460020 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio460020.finishTrackInfoFetch(activity);
        // Here dismissTrackInfoDialog runs before the fields are filled, while
        // Audio460020LoadCallback runs it after.
        Audio460020.dismissTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackLocation = item.description;
        Audio460020.fillInMissingTitle(activity);
        // The flag is set before dialog 2 opens.
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }

}
