/*
 * Shows dialog 2 on Audio460030 for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.cyrezo.mp3;

final class Audio460030ShowDefaultInfo implements Runnable {

	Audio460030ShowDefaultInfo(Audio460030 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.finishTrackInfoFetch();
		// dismissTrackInfoDialog runs here before the fields are set, whereas
		// Audio460030LoadCallback calls it after showingTrackInfo.
		outer.dismissTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio460030 outer;
	final AudioItem item;
}
