/*
 * Takes the track-info result for one AudioItem, fills the Audio460022 screen's trackInfo fields
 * from it and from the item, and opens dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460022LoadCallback implements TrackInfoCallback {
	final Audio460022 audio;
	final AudioItem item;

	Audio460022LoadCallback(Audio460022 audio460022, AudioItem item) {
		this.audio = audio460022;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo newTrackInfo) {
		this.audio.removeDialog(3);

		// Orientation is unlocked once dialog 3 is gone and locked again just before
		// showDialog(2), after showingTrackInfo is set.
		Audio460022.unlockOrientation(this.audio);

		this.audio.trackInfoTitle = this.item.title;

		// When the lookup returns null, artist, album and year become empty strings instead of
		// keeping values from a previous track.
		if (newTrackInfo != null)
		{
			this.audio.trackInfoArtist = newTrackInfo.artist;
			this.audio.trackInfoAlbum = newTrackInfo.album;
			this.audio.trackInfoYear = newTrackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		Audio460022.logTrackInfo(this.audio);

		this.audio.showingTrackInfo = true;

		Audio460022.lockOrientation(this.audio);
		this.audio.showDialog(2);
	}
}
