/*
 * Passes a MetadataFetchTask outcome for one AudioItem back to Audio460036: a ShoutcastInfo result
 * goes to the static showTrackInfo with the screen and item, and an error may replace lastBadHtml.
 */
package com.cyrezo.mp3;

final class Audio460036PlaylistListener implements MetadataFetchTask.ItemListener
{
    @Override
    public final void onResult(ShoutcastInfo arlresult)
    {
        Audio460036.showTrackInfo(activity, item, arlresult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
       // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the text in lastBadHtml; any other code
       // is ignored.
       if (errorCode == MetadataFetchTask.ERROR_HTTP_STATUS ||
               errorCode == MetadataFetchTask.ERROR_NOT_STATUS)
        {
            activity.lastBadHtml = html;
        }
    }

    Audio460036PlaylistListener(Audio460036 audio460036, AudioItem audioitem)
    {
        activity = audio460036;
        item = audioitem;
    }

    /**
     * Both fields are final, so a listener serves one screen and one item.
     */
    final Audio460036 activity;
    final AudioItem item;
}
