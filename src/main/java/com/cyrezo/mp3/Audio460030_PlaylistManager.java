/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and rejects it if it is older than a maximum age. EXPAND builds a new playlist from the current
 * one plus track data from string-array resources, and SAVE writes the current playlist to a file.
 * Results go out as local broadcasts, and the playlist produced by LOAD or EXPAND becomes the
 * static currentPlaylist that later EXPAND and SAVE requests work on. Each stage is recorded by
 * setStatus, both in a volatile field and in shared preferences, so the static helpers can report
 * progress from outside the service. CANCEL is handled on the main thread in onStartCommand, where
 * it flags the running loader or expander and stops the service.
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

public class Audio460030_PlaylistManager extends IntentService {
	private LocalBroadcastManager				broadcastManager;

	/**
	 * Last stage set by setStatus. onDestroy reads it so a save in progress is not cancelled, and
	 * every broadcast that carries STATUS copies its name.
	 */
	private volatile PlaylistStatus				status			 = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL on the main thread and read on the worker thread, hence volatile. Nothing
	 * resets it for this service instance.
	 */
	private volatile boolean					cancelled;
	/**
	 * Holds the loader of the latest load or save, so CANCEL and onDestroy can reach a job running
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;

	/**
	 * Shared across service instances and with other classes through the static accessors. Each
	 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist						currentPlaylist;

	public Audio460030_PlaylistManager() {
		super("Audio460030_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			// CANCEL has to be handled here, because onHandleIntent runs intents in order and
			// would only see it after the running job ends.
			if ((Audio460030_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;

				if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null) this.playlistExpander.cancel();

				stopSelf();
			}
		}

		// The super call still queues every intent, CANCEL included, for onHandleIntent, which
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save is left running because the loader field then holds the save's loader. The
		// expander is stopped whatever the status.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist;
		String filename;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		boolean saveAfterExpanding;
		Intent broadcast;
		Resources res;
		long maxAge;
		final String actionPrefix;

		actionPrefix = Audio460030_PlaylistManager.getActionPrefix();

		if (intent != null) {
			action = intent.getAction();

			if ((actionPrefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit is 86400000 ms. createLoadIntent passes 0,
				// which turns the age check off.
				maxAge = intent.getLongExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default 24 hours

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, since a cancelled load also
					// returns null and must go out as ERROR rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before sending, so a receiver that calls
								// getCurrentPlaylist gets the new one.
								Audio460030_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								this.broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// A null result carries the status loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							broadcast = new Intent();
							broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);

							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((actionPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				playlist = Audio460030_PlaylistManager.currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId;
					final Playlist originalPlaylist;

					// The ID is kept because playlist may be set to null below, and the error
					// broadcasts still need it.
					playlistId = playlist.id;
					originalPlaylist = playlist;

					final int filesResId;

					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;

					saveAfterExpanding = false;
					// Each of the four resource ID extras defaults to 0, which names no resource,
					// so getStringArray would throw Resources.NotFoundException. Callers must pass
					// all four.
					filesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID", 0);

					titlesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) saveAfterExpanding = true;

					// Checked before building, so a CANCEL that arrived earlier skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {

						if ((res = getResources()) != null) {

							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (this.playlistExpander != null) {
								files = res.getStringArray(filesResId);

								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								// the expander's settings are copied from the playlist before expanding
								this.playlistExpander.annotation = playlist.annotation;
								this.playlistExpander.key = playlist.folder;
								this.playlistExpander.creator = playlist.creator;
								this.playlistExpander.info = playlist.info;
								this.playlistExpander.image = playlist.image;

								// The built playlist replaces only the local reference.
								// currentPlaylist keeps the original until the success branch
								// below.
								playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else playlist = null;
						}
						else playlist = null;
					}

					// A cancel during the build is reported as CANCELLED_EXPANDING, whatever build
					// returned.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Status is set before AudioService and receivers are told, so a getStatus
						// call from them reads EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio460030_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							this.broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the broadcast, so the stored status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((actionPrefix + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever currentPlaylist holds. If nothing has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				playlist = Audio460030_PlaylistManager.currentPlaylist;
				filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ((actionPrefix + "action.CANCEL").equals(action)) {
				// no need to handle this action here. this action is already handled in onStartCommand()
			}
		}
	}

	/**
	 * Keeps the field used by this instance and the preference read by other components in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatus("STATUS", status);
	}

	public static String getActionPrefix() {
		return "com.cyrezo.mp3.Audio460030.PlaylistManager.";
	}

	/**
	 * MAX_AGE 0 makes loadPlaylist skip the age check, so any readable file is returned whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent; // generate load intent, with no max age, i.e. force load the playlist

		intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio460030_PlaylistManager.class);

		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio460030_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. It leaves the cause in status,
	 * except on cancel, which onHandleIntent reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) // maxAgeMillisecs: if zero or negative then load the playlist regardless
	{
		long currentTimeMillis;
		long ageMillisecs;
		Playlist playlist;

		playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				// The time is taken before load, so the time the load takes does not count towards
				// the playlist's age.
				currentTimeMillis = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);

				// A failed load records ERROR_LOADING. A cancelled load is reported by the caller.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					if (!this.playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				ageMillisecs = currentTimeMillis - this.playlistLoader.timestamp;

				// With maxAge 86400000 and a timestamp 25 hours back, the age is 90000000, so the
				// playlist is STALE. A timestamp in the future gives a negative age and is STALE
				// too.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					// didn't load a playlist because the previous one was too old

					setStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = this.playlistLoader.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences sharedPreferences;

		status = PlaylistStatus.UNKNOWN;

		sharedPreferences = context.getSharedPreferences("com.cyrezo.mp3.Audio460030.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// putStatus is the only writer in this code, and it stores enum names, which valueOf
			// turns back. Any other string would make valueOf throw IllegalArgumentException.
			if (sharedPreferences.contains("STATUS")) status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;

		sharedPreferences = getSharedPreferences("com.cyrezo.mp3.Audio460030.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(name, status.name());

				// commit writes synchronously, so the status is stored before the caller's next
				// step or broadcast.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return Audio460030_PlaylistManager.currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Reusing the loader field lets CANCEL reach the save. onDestroy leaves it alone while
			// status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) return;

			try {
				this.playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		String actionPrefix;
		Intent broadcast;

		actionPrefix = Audio460030_PlaylistManager.getActionPrefix();

		broadcast = new Intent();
		broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		String actionPrefix;
		Intent broadcast;

		actionPrefix = Audio460030_PlaylistManager.getActionPrefix();

		broadcast = new Intent();
		broadcast.setAction(actionPrefix + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS names the status at send time, which is how receivers tell the kinds of error
		// apart.
		broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * These helpers read the stored preference, not the field, so they work without a service
	 * instance and still show the last stage after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio460030_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;

		status = Audio460030_PlaylistManager.getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status;

		status = Audio460030_PlaylistManager.getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
