/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem on behalf of Audio460022: a
 * ShoutcastInfo result goes with the item to Audio460022.handleShoutcastInfo, and a failure may
 * store the returned HTML in lastBadHtml.
 */
package com.cyrezo.mp3;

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
		// lastBadHtml is kept only for ERROR_HTTP_STATUS and ERROR_NOT_STATUS. Other errors are ignored.
		if (err == MetadataFetchTask.ERROR_HTTP_STATUS || err == MetadataFetchTask.ERROR_NOT_STATUS)
		{
			this.audio.lastBadHtml = lastBadHtml;
		}
	}
}
