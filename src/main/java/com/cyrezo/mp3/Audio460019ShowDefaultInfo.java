package com.cyrezo.mp3;

final class Audio460019ShowDefaultInfo
    implements Runnable
{

    final Audio460019 this$0;
    final AudioItem val$item;

    Audio460019ShowDefaultInfo(Audio460019 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio460019.access$5300(this$0);
        Audio460019.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$item.description;
        Audio460019.access$5100(this$0);
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
    }

}
