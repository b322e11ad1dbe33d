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

/**
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio460036_PlaylistManager extends IntentService
{
	/**
	 * Both the action names and the broadcast names start with this prefix, and receivers match on
	 * the full strings.
	 */
	protected static final String ACTION_PREFIX = "com.cyrezo.mp3.Audio460036.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.cyrezo.mp3.Audio460036.PlaylistManager";
	
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// for when errors occur during a background operation, e.g. loading, saving or expanding
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.cyrezo.mp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.cyrezo.mp3.PlaylistManager.extra.STATUS";

	// Keep track of the latest playlist registered with this manager. It represents the
	// state of the latest changes made to a playlist.
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// volatile, to prevent one thread from successfully writing to, and then another thread
	// to successfully read from, what looks like the same object as the first
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	// Note: use android support version of manager for local events
	private LocalBroadcastManager broadcaster;
	
	public Audio460036_PlaylistManager() {
		super("Audio460036_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform action ACTION_LOAD with the
	 * given parameters. If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460036_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(Audio460036_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loaded = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// Taken before the read, so the time spent reading is not added to the file's age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					
					long age = (now - playlistFile.timestamp);
	
					// A max age of 0 or less turns the check off. A negative age, meaning a
					// timestamp later than now, counts as stale. With the default 86400000 ms (24
					// h), a file stamped 25 h ago has an age of 90000000 ms and is STALE, so null
					// is returned.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						loaded = playlistFile.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loaded);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not an exact
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
	
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		boolean ok = false;
				
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			// Do the actual saving
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					ok = true;

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

				} catch (IOException e) {
					// This is for non-files: directory, corruption, etc.
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		// Also reached when write throws IOException, because ok is set only after a successful
		// write.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Persisted as well, so the static status queries can read it without a service instance.
		// commit() writes synchronously, so the new value is visible once this returns.
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) { 
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) { 
				prefsEditor.putString(key, status.name());
		
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the current value of the status field, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last setStatus of any instance, even
	 * one that has already been destroyed.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
	
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
	
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
	
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		// use android support version of manager for local events
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	
        // A write in progress is left to finish, while a pending or running read is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
        
		if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        }

        if (playlistBuilder != null &&
        		(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			
        	playlistBuilder.cancel();
        }

		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to 86400000 ms (24 * 60 * 60 * 1000) when the extra is absent.
				// createLoadIntent always sends 0, which skips the staleness check.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Checked after loading, because a cancel from onStartCommand can land at any
					// point during the read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);

				        broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
													
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Ensure this new playlist referred to latest current playlist and causing
							// it to now be the current playlist
							currentPlaylist = playlist;
							
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(localIntent);
						}

					} else {
						Intent localIntent = new Intent();
												
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Receivers learn the reason from the status: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(localIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				
				// Notice expanded playlist is built up from scratch from resources
				Playlist expanded = null;

				if (playlist != null) {

					String sourceId = playlist.id;
					
					Intent localIntent = null;

					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// TODO check for valid arrays and that each contains the same number of elements
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// TODO Check for distinct, existing, non-directory filename
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
				        broadcastError(null, playlist.id);

					} else if (playlist != null) {
					
						Resources resources = this.getResources();
						
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					
							if (playlistBuilder != null) {
								String[] fileArray = resources.getStringArray(files);
								String[] titleArray = resources.getStringArray(titles);
								String[] descriptionArray = resources.getStringArray(descriptions);
								String[] trackTypeArray = resources.getStringArray(trackTypes);

								Playlist.PlaylistExpander builder = playlistBuilder;
								// Copies the playback state from the source playlist, so the
								// expanded playlist keeps its metadata and modes.
								builder.key = playlist.folder;
								builder.creator = playlist.creator;
								builder.repeatMode = playlist.repeatMode;
								builder.info = playlist.info;
								builder.shuffleMode = playlist.shuffleMode;

								expanded = builder
										.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray)
										.build();
							}
						}
					}

					// Checked after build, because onStartCommand may cancel the builder while
					// tracks are being added.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel has already been reported above.
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, sourceId);

					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							localIntent = new Intent();
													
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Ensure this new playlist referred to latest current playlist, so that any
							// future references to updating or saving correct playlist
							currentPlaylist = expanded;

							localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcaster.sendBroadcast(localIntent);
						}

						if (save) {
							savePlaylist(expanded, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, sourceId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Saves the static current playlist as it stands now, which may be the result of
				// the latest load or expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	/**
	 * Receiving any irrelevant intent will not interrupt this IntentService.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent runs queued intents one at a time, so a cancel must act here to reach
			// a load or expand that is already running. The intent is still queued afterwards, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {

				// Only ever set to true in this class, so once set it stays set for the life of
				// this service instance, and any later load or expand in the same instance reports
				// a cancel.
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}	
}
