/*
 * Handles a finished track info load for one item: closes dialog 3, resets the owner's cache,
 * fills its track info fields from the item and result, binds the views, then prepares and shows
 * dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460033LoadCallback implements TrackInfoCallback
{
	final Audio460033 owner;
	final AudioItem item;

	Audio460033LoadCallback(Audio460033 audio, AudioItem audioitem)
	{
		super();
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfoCache();
		owner.trackInfoTitle = item.title;

		// A null result gives empty artist, album and year, not nulls.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank here, since this path has no stream info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
