/*
 * Copies a track-info result for one AudioItem into Audio460027's trackInfo fields, refreshes the
 * views and shows dialog 2.
 */
package com.cyrezo.mp3;

final class Audio460027LoadCallback
  implements TrackInfoCallback
{
  final Audio460027 activity;
  final AudioItem item;

  Audio460027LoadCallback(Audio460027 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    // clearTrackInfo runs before any field is written, and refreshTrackInfoViews runs only after
    // all six are set.
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result yields empty artist, album and year, while title and description always come
    // from the item.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
