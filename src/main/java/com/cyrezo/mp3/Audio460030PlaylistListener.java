package com.cyrezo.mp3;

/**
 * Listener for one item's Shoutcast info that forwards the result to the activity.
 */
final class Audio460030PlaylistListener implements MetadataFetchTask.ItemListener {

	Audio460030PlaylistListener(Audio460030 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo) {
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the HTML in lastBadHtml; other errors are
		// ignored.
		if (code == MetadataFetchTask.ERROR_HTTP_STATUS || code == MetadataFetchTask.ERROR_NOT_STATUS) {
			outer.lastBadHtml = html;
		}
	}

	final Audio460030 outer;
	final AudioItem item;
}
