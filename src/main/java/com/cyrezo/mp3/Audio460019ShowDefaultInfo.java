/*
 * Shows dialog 2 for an item that has no tags. It removes dialog 3 and ends the fetch, takes title
 * and location from the item, and blanks artist, album, genre and comment.
 */
package com.cyrezo.mp3;

final class Audio460019ShowDefaultInfo
    implements Runnable
{

    final Audio460019 activity;
    final AudioItem item;

    Audio460019ShowDefaultInfo(Audio460019 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio460019.finishTrackInfoFetch(activity);
        // Here dismissTrackInfoDialog runs before the fields are filled, while
        // Audio460019LoadCallback runs it after.
        Audio460019.dismissTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackLocation = item.description;
        Audio460019.fillInMissingTitle(activity);
        // The flag is set before dialog 2 is shown.
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }

}
