/*
 * Routes the outcome of one item's Shoutcast fetch to Audio460019. A result is shown through
 * showShoutcastInfo with the bound item, and an error can only store the HTML.
 */
package com.cyrezo.mp3;

final class Audio460019PlaylistListener implements MetadataFetchTask.ItemListener
{

    final Audio460019 activity;
    final AudioItem item;

    Audio460019PlaylistListener(Audio460019 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        // The item is passed along with the info, because the listener, not the info, knows which
        // item was fetched.
        Audio460019.showShoutcastInfo(activity, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the returned HTML in lastBadHtml; other
        // errors
        // are dropped.
        if(errorCode == MetadataFetchTask.ERROR_HTTP_STATUS ||
                errorCode == MetadataFetchTask.ERROR_NOT_STATUS)
            activity.lastBadHtml = html;
    }

}
