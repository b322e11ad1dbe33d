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
        // Only error codes -3 and -1 keep the page text; other errors leave lastBadHtml unchanged.
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;        
    }
	@Override
	public final void onResult(ShoutcastInfo audioloadresult)
	{
		activity.showTrackInfo(item, audioloadresult);
	}
}
