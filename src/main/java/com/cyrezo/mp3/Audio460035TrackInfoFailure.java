/*
 * Reacts to a failed track-info request on Audio460035 by removing dialog 3 and showing a long
 * unable_to_get_track_info toast, and dialog 2 is not opened.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460035TrackInfoFailure implements Runnable {
    final Audio460035 activity;

    Audio460035TrackInfoFailure(Audio460035 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
