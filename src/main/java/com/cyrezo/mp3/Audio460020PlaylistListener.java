package com.cyrezo.mp3;

final class Audio460020PlaylistListener implements MetadataFetchTask.ItemListener
{

    final Audio460020 this$0;
    final AudioItem val$item;

    Audio460020PlaylistListener(Audio460020 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        Audio460020.access$3300(this$0, val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // dropped.
        if(errorCode == -3 || errorCode == -1)
            this$0.lastBadHtml = html;
    }

}
