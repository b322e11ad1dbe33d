/*
 * Closes a failed track-info request on Audio460036: dialog 3 is removed and a long toast shows
 * unable_to_get_track_info, and no dialog 2 is opened.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460036TrackInfoFailure implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio460036TrackInfoFailure(Audio460036 audio460036)
    {
        activity = audio460036;
    }

    final Audio460036 activity;
}
