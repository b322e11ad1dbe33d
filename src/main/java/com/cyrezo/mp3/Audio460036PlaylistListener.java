package com.cyrezo.mp3;

/**
 * Callback that shows track info for the captured item on success.
 */
final class Audio460036PlaylistListener implements MetadataFetchTask.ItemListener
{
    @Override
    public final void onResult(ShoutcastInfo arlresult)
    {
        Audio460036.showTrackInfo(activity, item, arlresult);
    }

    @Override
    public final void onError(String s, int i)
    {
       // Only error codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
       if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }

    Audio460036PlaylistListener(Audio460036 audio460036, AudioItem audioitem)
    {
        activity = audio460036;
        item = audioitem;
    }

    final Audio460036 activity;
    final AudioItem item;
}
