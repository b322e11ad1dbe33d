/*
 * Ends a failed tag fetch for Audio460027: dialog 3 is removed, a long toast is shown, and no
 * track fields change.
 */
package com.cyrezo.mp3;

import android.widget.Toast;

final class Audio460027TrackInfoFailure
  implements Runnable
{
  final Audio460027 activity;

  Audio460027TrackInfoFailure(Audio460027 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
