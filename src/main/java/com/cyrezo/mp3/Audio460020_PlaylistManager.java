/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, handling one queued
 * intent at a time and reporting each outcome through local broadcasts. Every step records a
 * PlaylistStatus twice: in the volatile field, which broadcasts and onDestroy read, and in private
 * shared preferences, which the static isLoading, isSaving and isExpanding queries read from any
 * context. A successfully loaded or expanded playlist goes to AudioService and into a static field
 * that outlives the instance, and SAVE and EXPAND read it from there. Cancel requests skip the
 * queue: onStartCommand marks the loader and expander cancelled on the calling thread, and
 * onHandleIntent checks them when its work returns.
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

/**
 * An {@link IntentService} subclass for managing playlists.
 * <br />
 * <p>
 * This service supports the following actions:
 * <ul>
 * <li><code>com.cyrezo.mp3.Audio460020.PlaylistManager.action.LOAD</code>: load the specified playlist file.</li>
 * <li><code>com.cyrezo.mp3.Audio460020.PlaylistManager.action.EXPAND</code>: expand the current playlist in order to
 * generate a "full" playlist (containing all tracks), by using the string-array resources given in the intent, and
 * optionally save it afterwards.</li>
 * <li><code>com.cyrezo.mp3.Audio460020.PlaylistManager.action.SAVE</code>: save the current playlist to the specified file.</li>
 * <li><code>com.cyrezo.mp3.Audio460020.PlaylistManager.action.CANCEL</code>: cancel the loading or expanding of a playlist.</li>
 * </ul>
 * </p>
 */
public class Audio460020_PlaylistManager extends IntentService {

    /* Instance variables */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader used for the most recent load or save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /** Keep a reference to the broadcast manager to broadcast intents */
    private LocalBroadcastManager broadcaster;
    /**
     * The expander built by the most recent EXPAND. It is kept in a field so that onStartCommand
     * and onDestroy can cancel it while onHandleIntent is still building.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance and survives the service being destroyed. It is
     * written by setCurrentPlaylist and by the loaded and expanded broadcasts, and read by EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio460020_PlaylistManager() {
        super("Audio460020_PlaylistManager");
    }

    /**
     * The action strings use the prefix returned by getActionPrefix. Extra keys use the shorter
     * "com.cyrezo.mp3.PlaylistManager.extra." prefix, so senders must use exactly those keys.
     */
    private static final String ACTION_LOAD = "com.cyrezo.mp3.Audio460020.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyrezo.mp3.Audio460020.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.cyrezo.mp3.Audio460020.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.cyrezo.mp3.Audio460020.PlaylistManager.action.SAVE";

    /**
     * Creates an intent that makes this service load the given playlist file, regardless of its age. If the service
     * is already performing a task this action will be queued.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460020_PlaylistManager.class);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 fails the maxAgeMillis > 0L test in loadPlaylist, so the age check is
    	// skipped. Without this extra, onHandleIntent falls back to 86400000 ms.
    	intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if it is stale or can't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // The loader is stored in the field before load runs so that a cancel arriving on another
        // thread can set its state mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
        	// The time is taken before loading, so the age is measured from when the load began,
        	// not from when it finished.
        	final long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader that was cancelled but did not fail matches neither branch. The status
            // stays LOADING and null is returned, and onHandleIntent then reports the
            // cancellation.
            if (!loader.isCancelled() && !loader.hasFailed()) {
            	long ageMillis = nowMillis - loader.timestamp;
            	// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
            	// exceeds the limit and the result is STALE. A timestamp in the future gives a
            	// negative age and is also STALE. A max age of zero or less skips both tests.
            	if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
            		setStatus(PlaylistStatus.STALE);
            	} else {
	                // AudioService receives the playlist here, but currentPlaylist is only set
	                // later, in broadcastPlaylistLoaded.
	                result = loader.toPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                // Hand the loaded playlist to the audio service
	                AudioService.onPlaylistLoaded(result);
            	}
            } else if (loader.hasFailed()) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fe) {
        	// FileNotFoundException is a subclass of IOException, so this catch must come before
        	// the next one or the NOT_FOUND status could never be set.
        	setStatus(PlaylistStatus.NOT_FOUND);
            // don't call e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns the status last stored in the shared preferences.
     */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN is returned when the preferences are unavailable or no status has been stored
    	// yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences sharedPref = context.getSharedPreferences("com.cyrezo.mp3.Audio460020.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sharedPref != null && sharedPref.contains("STATUS")) {
    		// A stored string that names no PlaylistStatus constant makes valueOf throw
    		// IllegalArgumentException.
    		status = PlaylistStatus.valueOf(
    				sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
        return status;
    }

    public static String getActionPrefix() {
        // This prefix begins every ACTION_* string, though not the extra keys or the broadcast
        // actions.
        return "com.cyrezo.mp3.Audio460020.PlaylistManager.";
    }

    /**
     * Set this application's global current playlist variable to the specified playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Only replaces the static reference. No status is stored and no broadcast is sent.
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// For a null filename, broadcastError leaves out the FILENAME extra and the error
    	// broadcast carries only the status.
    	if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, which lets onDestroy see a save in progress
        // and leave the loader running.
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces any load loader in the field, so a later cancel or onDestroy acts on this save
        // loader instead.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Generic method for setting and saving the service's status.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// Both copies are needed. The field feeds the STATUS extra of broadcasts and the onDestroy
    	// check, and the preference feeds the static queries.
    	status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcasts that the playlist has been saved to the specified filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrezo.mp3.Audio460020.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic method to save key-value pairs in the shared preferences
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences("com.cyrezo.mp3.Audio460020.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
	            editor.putString(key, value.name());
	            // commit writes synchronously, so a getStatus call made right after setStatus
	            // returns sees the new value. This runs on the worker thread.
	            editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyrezo.mp3.Audio460020.PlaylistManager" + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field at send time, so every caller sets the status before calling this.
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Return a Playlist object that represents this playlist manager's current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works without a reference to a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Stop a running load unless a save is in progress
    	boolean mustStop = (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning()));
    	if (mustStop) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so an invalid request still
            	// records LOADING briefly before ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 86400000 ms, which is 24 hours.
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancellation signals overrides whatever status loadPlaylist
                // stored, such as FRESH or STALE, with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                		|| (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result can mean stale, not found or a load error. The not-loaded
                // broadcast carries the status so receivers can tell which.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so the rest of this expansion works on one
                // playlist even if another thread calls setCurrentPlaylist.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlaylistId = basePlaylist.id;
                final int filesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a null filename passes this test, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist playlist = null;
                // The cancelled flag is checked only once, before the expander is built. A cancel
                // that arrives later is caught through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field before the arrays are read, so a cancel issued
                        // during addTracks or build reaches this expander.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the base playlist's metadata.
                            expander.key = basePlaylist.folder;
                            expander.creator = basePlaylist.creator;
                            expander.info = basePlaylist.info;
                            expander.annotation = basePlaylist.annotation;
                            expander.image = basePlaylist.image;
                            // The four string arrays are passed as parallel lists of file, title,
                            // description and track type.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins even if build returned a playlist, and that playlist
                // is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (playlist != null) {
                    // The order is: status EXPANDED, then AudioService, then the broadcast, which
                    // also sets currentPlaylist, then the optional save. The save moves the status
                    // on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // SAVING is set here and again inside savePlaylist, except when savePlaylist
                // rejects a null playlist or a bad filename straight away.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Broadcast customized intent upon asynchronously loading a playlist.
     *
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrezo.mp3.Audio460020.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static current playlist is replaced before the broadcast is sent, so receivers can
        // call getCurrentPlaylist and get this playlist.
        currentPlaylist = playlist;
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrezo.mp3.Audio460020.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra tells receivers why the load failed, for example STALE or NOT_FOUND.
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast customized intent upon asynchronously expanding a loaded playlist.
     *
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.cyrezo.mp3.Audio460020.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, currentPlaylist is updated before receivers are notified.
        currentPlaylist = playlist;
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread when the intent arrives, before IntentService queues it, so a
    	// cancel can reach work that is already running on the worker thread.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// Stop any loading or expanding right away, without waiting in the queue
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
    			this.stopSelf();
    		}
    	}
        // Every intent, CANCEL included, is still handed to IntentService for queuing.
        // onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
