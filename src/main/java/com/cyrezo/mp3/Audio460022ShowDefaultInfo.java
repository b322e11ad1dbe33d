/*
 * Fills Audio460022's trackInfo fields for one AudioItem without any looked-up data and opens
 * dialog 2: only title and description come from the item, and the rest are empty strings.
 */
package com.cyrezo.mp3;

final class Audio460022ShowDefaultInfo implements Runnable {
	final Audio460022 audio;
	final AudioItem item;

	Audio460022ShowDefaultInfo(Audio460022 audio460022, AudioItem item) {
		this.audio = audio460022;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);

		// The unlock and lock run back to back, so orientation is locked again before any field is
		// set.
		Audio460022.unlockOrientation(this.audio);
		Audio460022.lockOrientation(this.audio);

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		Audio460022.logTrackInfo(this.audio);

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
