/*
 * Runs playlist loading, expanding and saving on a background worker, reporting each outcome
 * through local broadcasts and keeping the latest status as a string in private shared
 * preferences. onHandleIntent dispatches on the intent action: a load goes through loadPlaylist
 * and stores the result in the static currentPlaylist; an expand builds a new playlist from that
 * one plus four string-array resources, optionally saving it; a save writes currentPlaylist to a
 * file. A cancel intent is acted on in onStartCommand, on the main thread, by setting the
 * cancelled flag and cancelling the loader and expander held in fields. The static helpers read
 * the persisted status, so other components can query progress without binding to the service.
 */
package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460021_PlaylistManager extends IntentService {
	/**
	 * Action to load a playlist file.
	 */
	public static final String ACTION_LOAD =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.action.LOAD";

	/**
	 * Action to expand currently loaded playlist.
	 */
	public static final String ACTION_EXPAND =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.action.EXPAND";

	/**
	 * Action to save currently loaded playlist.
	 */
	public static final String ACTION_SAVE =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel any asychronous process of this service.
	 */
	public static final String ACTION_CANCEL =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.action.CANCEL";

	/**
	 * Name of the sent playlist status. (String) Use this as an
	 * extra field to an intent in order to access it at its receiver.
	 */
	public static final String EXTRA_STATUS_NAME =
		"com.cyrezo.mp3.PlaylistManager.extra.STATUS";

	/**
	 * The path of the playlist file or playlist resource. (String)
	 */
	public static final String EXTRA_FILENAME =
		"com.cyrezo.mp3.PlaylistManager.extra.FILENAME";

	/**
	 * The playlist ID. (String)
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Resource ID of the files. (int)
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID of the titles. (int)
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID of the descriptions. (int)
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID of the track types. (int)
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Maximum age of a playlist in milliseconds. (long)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * To save or not to save after expanding a playlist. (boolean)
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age of a playlist in milliseconds. (long)
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS =
		86400000; // 1 day

	/**
	 * Default save flag. (boolean)
	 */
	private static final boolean DEFAULT_SAVE_FLAG = false;

	/**
	 * Action of playlist loaded broadcast.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Action of playlist not loaded broadcast.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action of playlist expanded broadcast.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action of playlist saved broadcast.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Action of any error broadcast. This broadcast is sent
	 * in case of an error occurred while loading or expanding or saving.
	 */
	public static final String BROADCAST_ERROR =
		"com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the preferences that can be used to retrieve
	 * last PlaylistManager status.
	 */
	public static final String PREF_NAME =
		"com.cyrezo.mp3.Audio460021.PlaylistManager";

	/**
	 * The playlist status key. To retrieve last status use sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())
	 */
	public static final String STATUS = "STATUS";

	/**
	 * Set to true only by a cancel intent and never reset, so once set it affects every later
	 * intent handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError reads it for the status extra, so
	 * callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance between intents; expand and save read
	 * it, so a load or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;

	public Audio460021_PlaylistManager() {
		super("Audio460021_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check, because loadPlaylist compares ages only when
	 * maxAge is positive; the caller still has to start the service with this intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460021_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. A failure sets ERROR_LOADING; a cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in a field so a cancel arriving during the load can mark this loader cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// call.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: with maxAge 86400000 and a file timestamp 90000000 ms before
				// currentTime, fileAge is 90000000, so the status becomes STALE; a timestamp later
				// than currentTime gives a negative age and is also STALE.
				long fileAge = currentTime - loader.timestamp;

				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified only for a fresh load, never for a stale or failed
					// one.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not an enum constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * Returns the prefix shared by the ACTION_* and BROADCAST_* constants; the EXTRA_* keys use a
	 * different prefix.
	 */
	public static String getPrefix() {
		return "com.cyrezo.mp3.Audio460021.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing entirely and ends in ERROR_SAVING
	 * with an error broadcast; an IOException from the write ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with one wrapping the playlist to be written.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // if playlist not null

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the preferences together so the static readers see the same value as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after setStatus returns the
	 * new value.
	 */
	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null filename or playlist id is left out of the intent rather than sent as an empty extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS_NAME, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers see the last persisted status, which stays in place after the service stops
	 * until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while the status is SAVING; the expander is cancelled whenever
	 * it is pending or running.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one queued intent at a time, so loads,
	 * expands and saves never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				// An empty or missing filename fails at once with ERROR_LOADING, without creating
				// a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// A cancel may arrive while loadPlaylist runs; this check overrides whatever
				// status it set with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status carried here is STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS_NAME, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);

					return;
				}

				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored so that a later expand or save works on this playlist.
					currentPlaylist = playlist;

					resultIntent.putExtra(EXTRA_FILENAME, filename);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The status is persisted before the null check, so a missing current playlist
				// still passes through EXPANDING before ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra defaults to 0, which is not a valid resource ID, so all four
					// array extras must be supplied for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveFileAfterExpanding = false;
					// A null filename passes this test, so the save flag is still read;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveFileAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_FLAG);
					}

					Playlist.PlaylistExpander expander;

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							// Published to the field so onStartCommand and onDestroy can cancel
							// the expander while addTracks runs.
							this.expander = expander;

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The new playlist keeps the current playlist's folder, creator,
								// info, annotation and image alongside its id and name.
								expander.key = playlist.folder;
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked after build, so a cancel during addTracks discards
					// the result and leaves currentPlaylist unchanged.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the current playlist means a later save writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;

							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(resultIntent);
						}

						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveFileAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand and no id
					// to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; here it also covers the case where it
				// returns early.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load or
	 * expand already running on the worker; the cancel intent is still queued by super, but
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// cancel any asynchronous processing.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf() stops the service, which leads to onDestroy cancelling anything still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
