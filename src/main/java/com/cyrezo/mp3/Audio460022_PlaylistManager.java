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

public class Audio460022_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.cyrezo.mp3.Audio460022.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyrezo.mp3.Audio460022.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyrezo.mp3.Audio460022.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cyrezo.mp3.Audio460022.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.cyrezo.mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyrezo.mp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.cyrezo.mp3.Audio460022.PlaylistManager";
	private static final String PROPERTY_STATUS = "STATUS";

	/** Maximum playlist age used when a load request gives none (one day). */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/** Set when a cancel request arrives; checked by the loading and expanding work. */
	private volatile boolean cancelled;
	
	/** A playlist already loaded into memory. */
	private static Playlist loadedPlaylist;

	/** Objects doing the loading/saving and expanding work. */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Both are replaced per request on the worker thread and cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status;

	public Audio460022_PlaylistManager() {
		super("Audio460022_PlaylistManager");
		// Only the in-memory value; the stored status keeps its previous value until setStatus
		// runs.
		status = PlaylistStatus.UNKNOWN;
	}

	
	/**
	 * Creates an Intent used to initiate the loading of a playlist.  
	 * <p/>
	 * The filePath of the playlist is added to the Intent as an extra.
	 * The loading will be initiated by calling startService(Intent)
	 * with the Intent result from this method.
	 * <p/>
	 * @param filePath Path to the playlist file.
	 * @return Intent to be passed to startService(Intent)
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio460022_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filePath);
		// Zero turns off the age check in loadPlaylist, so a saved playlist is accepted however
		// old; the one-day default applies only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// only used on load
		return i;
	}
	
	
	/**
	 * Loads a playlist into memory.
	 * <p/>
	 * If the saved playlist is older than minFreshness (when minFreshness is positive),
	 * the status is set to STALE and no playlist is returned.
	 * 
	 * @param filePath The path of the playlist
	 * @param minFreshness The maximum age in milliseconds for a playlist to count as "fresh"
	 * @return The loaded Playlist instance or null if it was stale or could not be loaded.
	 */
	private Playlist loadPlaylist(String filePath, long minFreshness) {
		long now = 0;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
	
				// Taken before the read, so time spent reading does not add to the playlist's age.
				now = System.currentTimeMillis();
				
				loader.load(this, filePath);
				
				// A cancelled read sets no status here, leaving whatever the caller set
				// (LOADING).
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long age = (now  - lastModified);
					// With minFreshness of one day (86400000), a file saved two hours ago has age
					// 7200000 and is fresh; a negative age, from a timestamp ahead of the clock,
					// counts as stale.
					if ((minFreshness<=0) || (age>=0 && age<=minFreshness)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// the saved playlist is "stale"
						setStatus(PlaylistStatus.STALE);					
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Reads the most recent PlaylistStatus value from the shared preferences.
	 * @return The last saved status or PlaylistStatus.UNKNOWN if none found.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		
		// Status lives in shared preferences so the static helpers can answer from any component
		// without a reference to the service.
		SharedPreferences sharedPref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref!=null) {
			// see whether something has been saved yet?
			if (sharedPref.contains(PROPERTY_STATUS)) {
				String statusStr = sharedPref.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name());		
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				rc =  PlaylistStatus.valueOf(statusStr);			
			}
		}
		return rc;
	}
	
	
	/**
	 * Same text as PREFS_NAME plus a dot, and the prefix of the action and broadcast names; the
	 * extra keys use a different prefix.
	 */
	public static String getKeyPrefix() {
		return "com.cyrezo.mp3.Audio460022.PlaylistManager.";
	}
	
	
	/**
	 * Sets the static object that acts as a cache for storing the most recently
	 * loaded playlist.  
	 * <p/>
	 * @param lastPlaylist The playlist to store in the cache.
	 */
	static void setLoadedPlaylist(Playlist lastPlaylist) {		
		loadedPlaylist = lastPlaylist;		
	}
	
	
	/**
	 * Saves a playlist to the specified file path.
	 * @param playlist The playlist to save.
	 * @param filePath The path to which to save the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		boolean saved = false;
		if (playlist!=null && filePath!=null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, filePath);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Any path other than a completed save, including a null playlist or empty path, ends
		// here; filePath may be null, and broadcastError then leaves out the filename extra.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
		return;
	}
	
	
	/**
	 * Sets the PlaylistStatus member variable to the given value and persists
	 * it to shared preferences.
	 * @param newStatus The status value to set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PROPERTY_STATUS, status);
	}
	
	
	/**
	 * Sends broadcast notification that the given file path has been saved.
	 * @param filePath
	 */
	private void broadcastPlaylistSaved(String filePath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filePath);
		broadcaster.sendBroadcast(i);
	}
	
	
	/**
	 * Puts a status value into the shared preferences.
	 * @param key Name of string value to put.
	 * @param status The value to set the status property to.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref!=null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				// commit writes synchronously; setStatus is only reached from onHandleIntent, so
				// this blocks the worker thread, not the main thread.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error notification with the current PlaylistStatus.
	 * <p/>
	 * Adds filePath if provided and playlistObjectId if provided to the Intent.
	 */
	private void broadcastError(String filePath, String playlistObjectId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers learn which failure occurred from the status name at send time.
		i.putExtra(EXTRA_STATUS,status.name());
		if (filePath!=null) {
			i.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistObjectId!=null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistObjectId);
		}
		broadcaster.sendBroadcast(i);
	}

	
	/**
	 * Returns the static object that acts as a cache for storing a playlist.
	 * @return The loaded playlist or null if none has been stored.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Reads the stored status, which outlives the service, so it reflects the last status set even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so the file write can complete; the
		// expander is cancelled either way.
		if (status!=PlaylistStatus.SAVING) {
			if (loader!=null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander!=null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				long minFreshnessMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filePath != null && !"".equals(filePath)) {
					Playlist playlist = loadPlaylist(filePath, minFreshnessMillis);

					// check for premature exit
					if (!cancelled 
						&& (loader==null || !loader.isCancelled()) 
						&& (expander==null || !expander.isCancelled()) 
						) {
						
						if (playlist != null) {
							
							// broadcast the loaded playlist and cache it
							if (playlist!=null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Cached before the broadcast so receivers calling
								// getLoadedPlaylist see this playlist.
								loadedPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(playlistLoadedIntent);
							}				
						} else {
							// Sent for a stale, missing or unreadable file; EXTRA_STATUS tells
							// which: STALE, NOT_FOUND or ERROR_LOADING.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());		// broadcast internal state
							i.putExtra(EXTRA_FILENAME, filePath);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Reached when the flag from onStartCommand, the loader's state or the
						// expander shows a cancel, even if the playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
				} else {
					// Null or empty path; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion only works on the playlist cached by an earlier load; with none,
				// ERROR_EXPANDING is broadcast without a playlist id.
				Playlist toExpand = loadedPlaylist;
				if (toExpand!=null) {
					String playlistObjectId = toExpand.id;
					Playlist expanded = null;		
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);			
					int track_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);			
					int track_descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);			
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);			
					String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) still passes this test, so savePlaylist is then
					// called with null and reports ERROR_SAVING.
					boolean doSave = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Catches a cancel that arrived before expansion began, so no expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								// Resource ids default to 0 when absent, and getStringArray throws
								// Resources.NotFoundException for an id that does not exist, so
								// callers must supply all four.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(track_titles_res_id);
								String[] descriptions = resources.getStringArray(track_descriptions_res_id);
								String[] trackTypes = resources.getStringArray(track_types_res_id);

								// carry the current playlist's settings over to the expanded one
								expander.key = toExpand.folder;
								expander.creator = toExpand.creator;
								expander.shuffleMode = toExpand.shuffleMode;
								expander.info = toExpand.info;
								expander.repeatMode = toExpand.repeatMode;
								
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}						
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancel was seen before expansion began
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistObjectId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expanded);

						// broadcast the expanded playlist and cache it
						if (expanded!=null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before broadcasting so receivers calling
							// getLoadedPlaylist get the expanded playlist.
							loadedPlaylist = expanded;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcaster.sendBroadcast(playlistExpandedIntent);
						}

						if (doSave) {
							savePlaylist(expanded, saveAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistObjectId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when playlist and path are valid; with no
				// cached playlist or path it goes straight to ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));	// null if not provided
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread as soon as a request arrives, before IntentService queues it, so a
	 * cancel can reach a load or expansion already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Only ever set to true, so it stays set for the rest of this service instance's
				// life.
				cancelled = true;
	
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
		 			expander.cancel();
				}
				// Asks the system to stop the service; onDestroy then cancels whatever loader or
				// expander is still active.
				stopSelf();
			} 
		}
		
		int rc = super.onStartCommand(intent, flags, startId);
		return rc;
	}
	
}
