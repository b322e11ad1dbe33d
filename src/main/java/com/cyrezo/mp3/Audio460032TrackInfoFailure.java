/*
 * Failure path for a track info request: it leaves the activity's track info fields and
 * showingTrackInfo untouched and only shows a long toast.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460032TrackInfoFailure
	implements Runnable
{

	final Audio460032 activity;

	Audio460032TrackInfoFailure(Audio460032 audiomain)
	{
		super();
		activity = audiomain;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed without showing track info.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
