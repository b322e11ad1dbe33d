/*
 * Handles a failed track-info request on Audio460030 by removing dialog 3 and showing a long
 * toast, without opening dialog 2.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460030TrackInfoFailure implements Runnable {

	Audio460030TrackInfoFailure(Audio460030 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio460030 outer;
}
