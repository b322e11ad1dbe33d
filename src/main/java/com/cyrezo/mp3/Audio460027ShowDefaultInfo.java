/*
 * Shows dialog 2 for one AudioItem on Audio460027 with no looked-up data: title and description
 * come from the item, and artist, album, year and shoutcast are empty.
 */
package com.cyrezo.mp3;

final class Audio460027ShowDefaultInfo
  implements Runnable
{
  final Audio460027 activity;
  final AudioItem item;

  Audio460027ShowDefaultInfo(Audio460027 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // Unlike Audio460027LoadCallback, prepareTrackInfoDialog runs here before the fields are
    // filled, not after refreshTrackInfoViews.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
