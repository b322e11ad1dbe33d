/*
 * Reports a failed track-info request on Audio460031: dialog 3 is removed and a long toast shows
 * unable_to_get_track_info instead of dialog 2.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460031TrackInfoFailure implements Runnable {
    final Audio460031 outer;

    Audio460031TrackInfoFailure(Audio460031 audio) {
        outer = audio;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
