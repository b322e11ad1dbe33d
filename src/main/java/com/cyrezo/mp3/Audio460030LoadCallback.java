/*
 * Puts a track-info result for one AudioItem into Audio460030's trackInfo fields and replaces
 * dialog 3 with dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460030LoadCallback implements TrackInfoCallback {

	Audio460030LoadCallback(Audio460030 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Both branches run the same steps in the same order. They differ only in that a null
		// result gives empty artist, album and year instead of values from trackinfo, so any
		// change to the step order has to be made in both.
		if (trackinfo != null) {
			outer.removeDialog(3);
			outer.finishTrackInfoFetch();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.resetTrackInfoScroll();
			outer.showingTrackInfo = true;
			outer.dismissTrackInfoDialog();
			outer.showDialog(2);
		} else {
			outer.removeDialog(3);
			outer.finishTrackInfoFetch();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.resetTrackInfoScroll();
			outer.showingTrackInfo = true;
			outer.dismissTrackInfoDialog();
			outer.showDialog(2);
		}
	}

	final Audio460030 outer;
	final AudioItem item;
}
