package com.cyrezo.mp3;

import android.os.AsyncTask;

/**
 * A background fetch of a track's info; a screen keeps the one it started here to cancel it.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
