/*
 * Receives the outcome of a metadata fetch for one item: a result goes to the activity's
 * showTrackInfo with the captured item, and some error codes keep the page text in lastBadHtml.
 */
package com.cyrezo.mp3;

final class Audio460032PlaylistListener
	implements MetadataFetchTask.ItemListener
{

	final Audio460032 activity;
	final AudioItem item;

	Audio460032PlaylistListener(Audio460032 audiomain, AudioItem audioitem)
	{
		super();
		activity = audiomain;
		item = audioitem;
	}

	@Override
   public final void onError(String html, int errorCode)
    {
        // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the page text; other errors leave
        // lastBadHtml
        // unchanged.
        if(errorCode == MetadataFetchTask.ERROR_HTTP_STATUS ||
                errorCode == MetadataFetchTask.ERROR_NOT_STATUS)
            activity.lastBadHtml = html;        
    }
	@Override
	public final void onResult(ShoutcastInfo audioloadresult)
	{
		// The item captured at construction is passed, not whichever item is current now.
		activity.showTrackInfo(item, audioloadresult);
	}
}
