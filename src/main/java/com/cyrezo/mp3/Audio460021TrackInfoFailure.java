package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460021TrackInfoFailure implements Runnable {

    final Audio460021 audio;

    Audio460021TrackInfoFailure(Audio460021 audio) {
        this.audio = audio;
    }

    /**
     * Only the waiting dialog is removed. The track info fields and showingTrackInfo are left as
     * they were.
     */
    @Override
    public final void run() {
        // Dismiss the "please wait" dialog:
        audio.removeDialog(3);

        // At least tell the user that it didn't work
        Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
