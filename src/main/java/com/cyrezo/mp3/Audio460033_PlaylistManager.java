/*
 * Runs playlist jobs on a background worker: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file. Each job
 * moves through PlaylistStatus values via setStatus, which stores them in a private preferences
 * file so the static query methods can read them without a service instance. Each job ends with a
 * local broadcast, either its own success broadcast or BROADCAST_ERROR or
 * BROADCAST_PLAYLIST_NOT_LOADED. The last loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE read. A CANCEL intent is caught in onStartCommand, which flags the running
 * loader or expander.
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

public class Audio460033_PlaylistManager extends IntentService {
    
    /**
     * Returns the prefix of this manager's actions and broadcasts,
     * "com.cyrezo.mp3.Audio460033.PlaylistManager.": the preferences name with a trailing dot.
     * getStatus and saveStatus use the name without the dot.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }
    
    // Intent actions
    private static final String
        ACTION_LOAD = "com.cyrezo.mp3.Audio460033.PlaylistManager.action.LOAD",
        ACTION_EXPAND = "com.cyrezo.mp3.Audio460033.PlaylistManager.action.EXPAND",
        ACTION_SAVE = "com.cyrezo.mp3.Audio460033.PlaylistManager.action.SAVE",
        ACTION_CANCEL = "com.cyrezo.mp3.Audio460033.PlaylistManager.action.CANCEL",
        
        // broadcast Intent actions
        BROADCAST_ERROR = "com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.ERROR",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_LOADED = "com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = "com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = "com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_SAVED",
        
        // other Intent extra names
        EXTRA_FILENAME = "com.cyrezo.mp3.PlaylistManager.extra.FILENAME",
        EXTRA_FILES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_MAX_AGE_MILLISECS = "com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_SAVE_AFTER_EXPANDING = "com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = "com.cyrezo.mp3.PlaylistManager.extra.STATUS",
        EXTRA_PLAYLIST_ID = "com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used as the preferences file name by getStatus and saveStatus, and with a trailing dot as
     * the action prefix.
     */
    private static final String PREFS_NAME = "com.cyrezo.mp3.Audio460033.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Static so it outlives each service instance. It is set after a successful load or expand,
     * and it is the input to every EXPAND and SAVE job.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status that setStatus also writes to preferences. The error and
     * not-loaded broadcasts copy its name at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Audio460033_PlaylistManager() {
        super("Audio460033_PlaylistManager");
    }
    
    /** creates and returns an Intent to load the specified playlist file, regardless of its age */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460033_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent uses 86400000 ms (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
    Loads the playlist identified by filename:
    - if maxAge is > 0 and the difference between the playlist file's timestamp
      and the current time is negative or greater than maxAge, the playlist is not loaded
    - the outcome is stored as the current status
    - returns the loaded playlist, or null if it was not loaded
    */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        try {
            // The time is taken before reading, so the time spent reading does not count toward
            // the file's age.
            long utcNow = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled read sets no status here and returns null; a failed read sets
            // ERROR_LOADING and returns null.
            if (!playlistFile.isCancelled() &&
                !playlistFile.hasFailed()) {
                long diff = utcNow - playlistFile.timestamp;
                // Example: utcNow 1,000,000 and timestamp 900,000 give diff 100,000. With maxAge
                // 50,000 that is STALE, and with maxAge 0 it is FRESH. A timestamp later than now
                // gives a negative diff, which is STALE whenever maxAge > 0.
                if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh loads. Stale, failed and cancelled
                    // loads return null without notifying it.
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException exc) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the persisted status rather than the instance field, so callers outside the
        // service get the status of the last job even after the service has stopped.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Null and empty filenames are both rejected before any file work, and the error broadcast
        // then carries no filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is built from the playlist for writing. It is also kept in playlistFile, so
        // onDestroy sees the SAVING status and leaves it alone.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null)
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus value) {
        status = value;
        // The field is updated first, then persisted, so a broadcast sent right after this call
        // already carries the new status.
        saveStatus(PREFS_KEY_STATUS, value);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    // stores the name of the specified status in the prefs file, using the specified key
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // usually follows. The call runs on the worker thread.
                editor.commit();
            }
        }
    }
    
    // boadcasts an error message
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Like the two checks below, this reads the stored status, so it stays true until some
        // later job calls setStatus.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method needs this, so none may run before onCreate. The broadcasts stay
        // inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // a file that is being saved is left alone; otherwise pending work is cancelled
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled through its own method, while the loader above is cancelled by
        // setting its state field directly.
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so jobs never
        // overlap. Cancellation has to come from onStartCommand on the main thread.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancelled read becomes
                // CANCELLED_LOADING even though loadPlaylist left the status at LOADING.
                if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    
                } else if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before sending, so a receiver calling
                    // getCurrentPlaylist sees the newly loaded one.
                    setCurrentPlaylist(loadedPlaylist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // loadedPlaylist == null:
                    // the file is missing, stale, or loading it failed for some reason
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test (!"".equals(null) is true), so with the flag
                // set, savePlaylist gets null and reports ERROR_SAVING. An empty name skips saving
                // entirely.
                boolean saveExpandedPlaylist = !"".equals(filename) &&
                                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // the current playlist is the one that gets expanded
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null)
                    expand: {
                    String playlistId = playlist.id;
                    // cancelled before expanding started
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        break expand;
                        
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                // The four arrays are passed together to addTracks. The playlist's
                                // folder, creator, image, annotation and info are copied so the
                                // expanded playlist keeps them.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.key = playlist.folder;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.image = playlist.image;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.info = playlist.info;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    
                    // Checked after build, so a cancel that arrives during addTracks overrides any
                    // built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // we got cancelled, so we broadcast an error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        break expand;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, although currentPlaylist is
                        // replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the expanded playlist replaces the current one before
                        // the broadcast goes out.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        
                    } else {
                        // expanding was cancelled or failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If no load or expand has succeeded yet it is
                // null, and savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a job
        // already running on the worker. The CANCEL intent is still queued afterwards and does
        // nothing in onHandleIntent.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping leads to onDestroy, which again cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
