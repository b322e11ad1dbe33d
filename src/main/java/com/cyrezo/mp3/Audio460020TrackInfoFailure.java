/*
 * Ends a failed tag fetch by removing dialog 3 and showing a long toast, leaving the track fields
 * and trackInfoAvailable unchanged.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460020TrackInfoFailure
    implements Runnable
{

    final Audio460020 activity;

    Audio460020TrackInfoFailure(Audio460020 activity)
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
