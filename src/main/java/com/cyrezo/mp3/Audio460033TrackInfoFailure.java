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
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
