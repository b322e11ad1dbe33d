package com.cyrezo.mp3;

/**
 * Forwards fetched Shoutcast info to Audio460022.handleShoutcastInfo.
 */
final class Audio460022PlaylistListener implements MetadataFetchTask.ItemListener {
	final Audio460022 audio;
	final AudioItem item;

	Audio460022PlaylistListener(Audio460022 audio460022, AudioItem item) {
		this.audio = audio460022;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio460022.handleShoutcastInfo(this.audio, this.item, info);
	}

	@Override
	public final void onError(String lastBadHtml, int err) {
		// lastBadHtml is kept only for codes -3 and -1. Other errors are ignored.
		if (err == -3 || err == -1)
		{
			this.audio.lastBadHtml = lastBadHtml;
		}
	}
}
