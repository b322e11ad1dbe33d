/*
 * Ends a failed tag fetch by removing dialog 3 and showing a long toast, leaving the track fields
 * and trackInfoAvailable unchanged.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460019TrackInfoFailure
    implements Runnable
{

    final Audio460019 activity;

    Audio460019TrackInfoFailure(Audio460019 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3, then shows a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


}
