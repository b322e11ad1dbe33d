/*
 * Runnable that closes dialog 3, hides progress, fills the activity's track info fields from the
 * item alone, binds them and opens dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460032ShowDefaultInfo
	implements Runnable
{

	final Audio460032 activity;
	final AudioItem item;

	Audio460032ShowDefaultInfo(Audio460032 audiomain, AudioItem audioitem)
	{
		super();
		activity = audiomain;
		item = audioitem;
	}

    @Override
    public final void run()
    {
        // Fallback that shows only the item's own title and description, with every other field
        // blank.
        activity.removeDialog(3);
        Audio460032.hideProgress(activity);
        // Here updateInfoVisibility runs before the fields are filled and bound, while
        // Audio460032LoadCallback calls it after bindTrackInfo.
        Audio460032.updateInfoVisibility(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio460032.bindTrackInfo(activity);
        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
