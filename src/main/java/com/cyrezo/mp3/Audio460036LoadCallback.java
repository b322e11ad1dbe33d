package com.cyrezo.mp3;

/**
 * Fills the track info fields for the captured item, then replaces dialog 3 with dialog 2.
 */
final class Audio460036LoadCallback implements TrackInfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        tWebPlayerView.removeDialog(3);
        Audio460036.resetTrackInfo(tWebPlayerView);
        tWebPlayerView.trackInfoTitle = item.title;
        // Title and description always come from the item. Artist, album and year come from
        // trackinfo, or are blank when it is null.
        if (trackinfo != null)
        {
            tWebPlayerView.trackInfoArtist = trackinfo.artist;
            tWebPlayerView.trackInfoAlbum = trackinfo.album;
            tWebPlayerView.trackInfoYear = trackinfo.year;
        } else
        {
            tWebPlayerView.trackInfoArtist = "";
            tWebPlayerView.trackInfoAlbum = "";
            tWebPlayerView.trackInfoYear = "";
        }
        tWebPlayerView.trackInfoShoutcast = "";
        tWebPlayerView.trackInfoDescription = item.description;
        Audio460036.refreshTrackInfoViews(tWebPlayerView);
        // Set before showDialog, so code run while the dialog is being shown already sees the
        // flag.
        tWebPlayerView.showingTrackInfo = true;
        Audio460036.prepareTrackInfoDialog(tWebPlayerView);
        tWebPlayerView.showDialog(2);
    }

    Audio460036LoadCallback(Audio460036 audio460036, AudioItem audioitem)
    {
        tWebPlayerView = audio460036;
        item = audioitem;
    }

    final Audio460036 tWebPlayerView;
    final AudioItem item;
}
