package com.cyrezo.mp3;

final class Audio460020LoadCallback implements TrackInfoCallback
{

    final Audio460020 this$0;
    final AudioItem val$item;

    Audio460020LoadCallback(Audio460020 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields change and dialog 2 opens.
        this$0.removeDialog(3);
        Audio460020.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // A null result leaves artist, album and genre as empty strings, never null.
        if(trackInfo != null)
        {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackGenre = trackInfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackLocation = val$item.description;
        Audio460020.access$5100(this$0);
        // The flag is set before dialog 2 is shown.
        this$0.trackInfoAvailable = true;
        Audio460020.access$5500(this$0);
        this$0.showDialog(2);
    }

}
