package com.cyrezo.mp3;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio460036ShowDefaultInfo implements Runnable
{
    @Override
    public final void run()
    {
        tWebPlayerView.removeDialog(3);
        Audio460036.resetTrackInfo(tWebPlayerView);
        // Here the dialog is prepared before the fields are filled, unlike Audio460036LoadCallback, which
        // prepares it after refreshTrackInfoViews.
        Audio460036.prepareTrackInfoDialog(tWebPlayerView);
        tWebPlayerView.trackInfoTitle = item.title;
        tWebPlayerView.trackInfoArtist = "";
        tWebPlayerView.trackInfoAlbum = "";
        tWebPlayerView.trackInfoYear = "";
        tWebPlayerView.trackInfoShoutcast = "";
        tWebPlayerView.trackInfoDescription = item.description;
        Audio460036.refreshTrackInfoViews(tWebPlayerView);
        tWebPlayerView.showingTrackInfo = true;
        tWebPlayerView.showDialog(2);
    }

    Audio460036ShowDefaultInfo(Audio460036 audio460036, AudioItem audioitem)
    {
        tWebPlayerView = audio460036;
        item = audioitem;
    }

    final Audio460036 tWebPlayerView;
    final AudioItem item;
}
