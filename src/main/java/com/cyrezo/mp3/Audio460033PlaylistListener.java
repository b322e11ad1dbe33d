/*
 * Forwards a MetadataFetchTask outcome for one AudioItem to Audio460033: a ShoutcastInfo result
 * goes to showTrackInfo with the item, and an error may store the returned HTML in lastBadHtml.
 */
package com.cyrezo.mp3;

final class Audio460033PlaylistListener implements MetadataFetchTask.ItemListener
{
	final Audio460033 owner;
	final AudioItem item;

	Audio460033PlaylistListener(Audio460033 audio, AudioItem audioitem)
	{
		super();
		owner = audio;
		item = audioitem;
	}

	@Override
	public void onResult(ShoutcastInfo shoutcastInfo)
	{
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public void onError(String html, int errorCode)
	{
		// Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the text. Other errors are ignored.
		if (errorCode == MetadataFetchTask.ERROR_HTTP_STATUS ||
				errorCode == MetadataFetchTask.ERROR_NOT_STATUS)
		{
			owner.lastBadHtml = html;
		}
	}
}
