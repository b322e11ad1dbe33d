/*
 * Ends a failed track-info request on Audio460022: dialog 3 is removed and a long toast shows
 * unable_to_get_track_info, with no dialog 2 after it.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460022TrackInfoFailure implements Runnable {
	final Audio460022 audio;

	Audio460022TrackInfoFailure(Audio460022 audio460022) {
		this.audio = audio460022;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
