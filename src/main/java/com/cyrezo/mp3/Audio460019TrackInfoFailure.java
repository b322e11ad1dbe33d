package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460019TrackInfoFailure
    implements Runnable
{

    final Audio460019 this$0;

    Audio460019TrackInfoFailure(Audio460019 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3, then shows a long toast; 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }


}
