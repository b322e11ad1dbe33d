package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * App {@link IntentService} that handles load, save, expand, and cancel
 * {@link Playlist} actions using a worker thread.
 *
 * <p>Broadcasts status events when it completes processing of a Playlist. The cancel action is
 * handled immediately in {@link #onStartCommand(Intent, int, int)}; the other actions are processed
 * on the worker thread.
 */
public class Audio460031_PlaylistManager extends IntentService {
	public Audio460031_PlaylistManager() {
		super("Audio460031_PlaylistManager");
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Status is saved to SharedPreferences so that
	// other application components can read it.

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this. It is volatile because the worker thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the last playlist outlives a single service instance and is shared by LOAD,
	 * EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist; // Persist the last loaded Playlist
	private LocalBroadcastManager broadcastManager;

	// Intent extras:
	private static final String EXTRA_FILENAME = "com.cyrezo.mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyrezo.mp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Intent actions:
	private static String ACTION_PREFIX() {
		return getActionPrefix();
	}

	private static String ACTION_LOAD() {
		return ACTION_PREFIX() + "action.LOAD";
	}

	private static String ACTION_SAVE() {
		return ACTION_PREFIX() + "action.SAVE";
	}

	private static String ACTION_EXPAND() {
		return ACTION_PREFIX() + "action.EXPAND";
	}

	private static String ACTION_CANCEL() {
		return ACTION_PREFIX() + "action.CANCEL";
	}

	/**
	 * Creates a new {@link Intent} that will trigger a load behavior in a new
	 * instance of {@link Audio460031_PlaylistManager}. The maximum age is set to zero,
	 * so the age of the file is not checked.
	 *
	 * @param context the context that this {@link Intent} was created in
	 * @param filename the name of the playlist file to load
	 * @return the newly created {@link Intent}.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent refreshIntent = new Intent(ACTION_LOAD(), null, context, Audio460031_PlaylistManager.class);
		refreshIntent.putExtra(EXTRA_FILENAME, filename); // Filename of file to load
		refreshIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // Max age of file being loaded before its considered
		// "stale". Zero means file age is not checked.
		return refreshIntent;
	}

	/**
	 * Loads a playlist from a file.
	 *
	 * <p>Each call to loadPlaylist will discard and recreate the loader, so state cannot be preserved between calls.
	 *
	 * @param filename the name of the playlist file to load
	 * @param maxAgeMillis the maximum age in milliseconds of a file that will be used before it is considered stale. 
	 *                     If stale, return null. A value of 0 means the file can be indefinitely old.
	 * @return Playlist object loaded from the file, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Start processing the file
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
        
		try {
	    	// Captured before open() so time spent opening the file does not add to the measured
	    	// age.
	    	final long now = System.currentTimeMillis(); // now in millisecs since 1970
			loader.load(Audio460031_PlaylistManager.this, filename);
			
        	// A failure sets ERROR_LOADING. A cancel returns null without changing status; the
        	// caller's cancellation check decides what gets reported.
        	if (loader.isCancelled() || loader.hasFailed()) {
        		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        		return null;
        	}
			
			// Check age of file before processing the file. If older than max age, return null so no processing will occur.
			long deltaMillis = now - loader.timestamp; // delta in millisecs between now and when the file was last modified
			// The age check applies only when maxAgeMillis is positive. A modification time in the
			// future (negative delta) also counts as stale. Example: max age 86,400,000 (one day)
			// and a file changed 25 hours ago gives delta 90,000,000, so STALE.
			if (maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis)) {	
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Parse the file and form the object.
			final Playlist playlist = loader.toPlaylist(Audio460031_PlaylistManager.this);

			// Success!
			setStatus(PlaylistStatus.FRESH);

	        // Pass the loaded playlist to the audio service.
	        AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException e) {
			// Must stay before the IOException catch, its superclass, or Java rejects the later
			// catch as unreachable and NOT_FOUND is never reported.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	// Get persisted status
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS(), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHAREDPREFS_STATUS())) {
				// saveStatus stores Enum.name(), which valueOf maps back; any other stored string
				// makes valueOf throw.
				status = PlaylistStatus.valueOf(prefs.getString(SHAREDPREFS_STATUS(), PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    	    
    @Override
    public void onDestroy() {
    	// Set the loader state to "Cancelled" when the service is finishing up to stop its thread from processing the file.
    	if (status != PlaylistStatus.SAVING) { // But not for the SAVING state - always continue processing in that case
    		// Only a loader still loading or saving is flagged; a finished loader keeps its state.
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	    	
    	// Cancel the expander worker thread
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); 
		}
        
        super.onDestroy();
    }
    
	/**
	 * Used for both action and broadcast names; senders and receivers must build them from this
	 * exact prefix.
	 */
	public static String getActionPrefix() {
		return "com.cyrezo.mp3.Audio460031.PlaylistManager.";
	}

	private static String SHARED_PREFS() {
		return "com.cyrezo.mp3.Audio460031.PlaylistManager";
	}

	private static String SHAREDPREFS_STATUS() {
		return "STATUS";
	}

	// Get action constants
	private String PLAYLIST_NOT_LOADED() {
		return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	}
	
	private String PLAYLIST_SAVED() {
		return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	}

	private String PLAYLIST_LOADED() {
		return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	}

	private String PLAYLIST_EXPANDED() {
		return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	}

	private String ACTION_ERROR() {
		return getActionPrefix() + "broadcast.ERROR";
	}

	/*
	 * Parse out intent extra data values.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD().equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent always sends 0,
				// which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				// Load the file as a Playlist object. Returns null if it was not loaded
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Bail if cancelled. Can be cancelled on OnDestroy or within Loader or Expander.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				// If playlist is null then we failed to load
				if (playlist == null) { 
					// Broadcast that the load didn't happen (no need for a description - the Status is enough
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED());
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
					// receivers why nothing was loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
		            
					return;
				}

	            // Broadcast to interested app components, passing in the loaded playlist's id.
	            if (playlist != null) {
		            Intent broadcast = new Intent();
		            broadcast.setAction(PLAYLIST_LOADED());
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // Stored before broadcasting so receivers that call getCurrentPlaylist see the
		            // new playlist.
		            setCurrentPlaylist(playlist);
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
	            }
			}
			else if (ACTION_EXPAND().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the Playlist to expand. This is the one last loaded.
				final String playlistId;
				// EXPAND works only on the playlist in the static field, which is the last one
				// loaded or expanded, even by an earlier service instance.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				else {
					playlistId = playlist.id;
				}
		    	// All four ids must be supplied; the default 0 is never a valid resource id.
		    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// An empty filename turns saving off. A missing one does not, and savePlaylist
		    	// then reports ERROR_SAVING.
		    	final boolean savePlaylist = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);

					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
				    	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				    	
				    	if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the loaded playlist's settings to the expander before expanding.
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.info = playlist.info; // From loaded playlist
							playlistExpander.key = playlist.folder;
							playlistExpander.creator = playlist.creator;
							playlistExpander.annotation = playlist.annotation;
							playlistExpander.image = playlist.image;
							
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				    	}
					}
				}
				
				// Bail if cancelled
				if (expander != null && expander.isCancelled()) { // Can be cancelled on OnDestroy
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 

					return;
				}

				// If expandedPlaylist is null then we failed to expand
				if (expandedPlaylist == null) { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId); 

					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);

				// Pass the playlist to the audio service.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Broadcast to interested app components.
				if (expandedPlaylist != null) {
		            Intent broadcast = new Intent();
		            broadcast.setAction(PLAYLIST_EXPANDED());
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // From here on SAVE writes the expanded playlist, not the one originally
		            // loaded.
		            setCurrentPlaylist(expandedPlaylist);
		            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
	            }
				
				// Now that the playlist is fully expanded save it if that option is set
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE().equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current, which is null if nothing has been loaded yet;
				// savePlaylist then reports ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL().equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Saves a playlist to the given file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Bail on bad data
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 

			return;
		}

		// Must come before the write, because onDestroy leaves the loader alone only while status
		// is SAVING.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from an earlier load, so a cancel now targets this save.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            
			// Broadcast to interested app components which file was saved.
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel the service if requested.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL().equals(action)) {
				// This runs on the main thread as soon as the intent arrives, so it can stop a
				// load or expand the worker is still processing. Nothing here resets the flag, so
				// it stays set for the rest of this instance's life.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel(); 
				}
				
				// Stop the service
				stopSelf();
			}
		}

		// CANCEL is still queued for the worker, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the status and saves it to {@link SharedPreferences}.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// Kept in the field for onDestroy and broadcasts, and in preferences for other components.
		status = newStatus;
		saveStatus(SHAREDPREFS_STATUS(), status); 
	}

	/**
	 * Broadcasts a message to let other application components know a playlist was saved successfully. 
	 * 
	 * @param filename the name of the file that was saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename); // The name of the file that has been saved.
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save the status to {@link SharedPreferences} whenever it changes. This is so that application
	 * components can obtain the status even if the service is processing other requests when the
	 * status updates.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS(), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a message to let other application components know an error occurred. 
	 * 
	 * @param filename the name of the file that was being processed, might be null.
	 * @param playlistId the playlist id, might be null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These read the persisted status, so any component can call them without talking to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
