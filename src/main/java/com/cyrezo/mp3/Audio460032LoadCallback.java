/*
 * Fills Audio460032's trackInfo fields from a lookup result and the AudioItem, then shows dialog
 * 2.
 */
package com.cyrezo.mp3;

final class Audio460032LoadCallback
	implements TrackInfoCallback
{

	final Audio460032 activity;
	final AudioItem item;

	Audio460032LoadCallback(Audio460032 audiomain, AudioItem audioitem)
	{
		super();
		activity = audiomain;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		// hideProgress runs before any field changes. bindTrackInfo and updateInfoVisibility run
		// after all six fields are set, and updateInfoVisibility runs only once showingTrackInfo
		// is true.
		Audio460032.hideProgress(activity);
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if(trackinfo != null)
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
		Audio460032.bindTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio460032.updateInfoVisibility(activity);
		activity.showDialog(2);
	}
}
