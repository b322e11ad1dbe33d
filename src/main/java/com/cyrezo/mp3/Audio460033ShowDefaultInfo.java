/*
 * Fallback that opens dialog 2 with only the item's title and description, every other track info
 * field blank.
 */
package com.cyrezo.mp3;

final class Audio460033ShowDefaultInfo implements Runnable
{
	final Audio460033 owner;
	final AudioItem item;

	Audio460033ShowDefaultInfo(Audio460033 audio, AudioItem audioitem)
	{
		super();
		owner = audio;
		item = audioitem;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoCache();
		// Unlike Audio460033LoadCallback, the dialog is prepared before the fields are filled and
		// bound.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle =		item.title;
		owner.trackInfoArtist =		"";
		owner.trackInfoAlbum =		"";
		owner.trackInfoYear =		"";
		owner.trackInfoShoutcast = 	"";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
