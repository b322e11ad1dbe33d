/*
 * On a failed track info request, closes dialog 3 and shows a long toast; track info fields stay
 * unchanged.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460033TrackInfoFailure implements Runnable
{
	final Audio460033 owner;

	Audio460033TrackInfoFailure(Audio460033 audio)
	{
		super();
		owner = audio;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
