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
    // Only codes -3 and -1 keep the HTML in lastBadHtml; other failure codes leave it unchanged.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
