package com.cyrezo.mp3;

final class Audio460027PlaylistListener
  implements MetadataFetchTask.ItemListener
{
  final Audio460027 activity;
  final AudioItem item;

  Audio460027PlaylistListener(Audio460027 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only ERROR_HTTP_STATUS and ERROR_NOT_STATUS keep the HTML in lastBadHtml; other failure codes
    // leave
    // it unchanged.
    if ((code == MetadataFetchTask.ERROR_HTTP_STATUS) ||
            (code == MetadataFetchTask.ERROR_NOT_STATUS))
      this.activity.lastBadHtml = html;
  }
}
