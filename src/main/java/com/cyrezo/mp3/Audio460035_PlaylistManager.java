/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a stored playlist and accepts
 * it only if it is recent enough, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. The accepted or expanded playlist is
 * kept in the static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND
 * or setCurrentPlaylist left there. Each step records its PlaylistStatus both in memory and in
 * shared preferences, which the static status helpers read. Results go out as local broadcasts. A
 * CANCEL intent is caught in onStartCommand on the main thread and reaches the worker through
 * volatile fields.
 */
package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio460035_PlaylistManager
        extends IntentService{

    /**
     * Preferences file that holds only the last status, under PREF_STATUS. It outlives the
     * service, so getStatus can still answer after the service stops.
     */
    private static final String PREFS_NAME = "com.cyrezo.mp3.Audio460035.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String LOAD = "com.cyrezo.mp3.Audio460035.PlaylistManager.action.LOAD";
    private static final String SAVE = "com.cyrezo.mp3.Audio460035.PlaylistManager.action.SAVE";
    private static final String EXPAND = "com.cyrezo.mp3.Audio460035.PlaylistManager.action.EXPAND";
    private static final String CANCEL = "com.cyrezo.mp3.Audio460035.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions and do not begin with ACTION_PREFIX. The
     * FILENAME, STATUS and PLAYLIST_ID keys appear both in incoming intents and in outgoing
     * broadcasts.
     */
    private static final String EXTENDED_DATA_FILENAME = "com.cyrezo.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTENDED_DATA_FILES_RES_ID =
            "com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTENDED_DATA_TITLES_RES_ID =
            "com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTENDED_DATA_DESCRIPTIONS_RES_ID =
            "com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTENDED_DATA_TRACK_TYPES_RES_ID =
            "com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTENDED_DATA_SAVE_AFTER_EXPANDING =
            "com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTENDED_DATA_MAX_AGE_MILLISECS =
            "com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTENDED_DATA_STATUS =
            "com.cyrezo.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTENDED_DATA_PLAYLIST_ID =
            "com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * In-memory copy of the last status for this instance. broadcastError reads it, so each error
     * path sets it first. It is volatile because onDestroy reads it on the main thread while the
     * worker writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by onStartCommand on the main thread and read by the worker. It is never reset, so once
     * it is set, every later LOAD and EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the job in progress, kept so that CANCEL and onDestroy can mark
     * them cancelled from the main thread. savePlaylist also replaces loader with a loader that
     * does the saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives individual service instances within the process. EXPAND and SAVE read
     * it. LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Every action string and broadcast action string in this class starts with this prefix, so a
     * receiver can match them all by prefix.
     */
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }
    private static final String ACTION_PREFIX =
            "com.cyrezo.mp3.Audio460035.PlaylistManager.";
    private static final String BROADCAST_VALUE_PREFIX =
            "com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.";
    private static final String PLAYLIST_NOT_LOADED =
            BROADCAST_VALUE_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED =
            BROADCAST_VALUE_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED =
            BROADCAST_VALUE_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            BROADCAST_VALUE_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR =
            BROADCAST_VALUE_PREFIX + "ERROR";

    /**
     * UNKNOWN is set only in memory here. The preferences keep whatever the last instance wrote
     * until the first setStatus.
     */
    public Audio460035_PlaylistManager(){
        super("Audio460035_PlaylistManager");
        // Set the initial status to unknown.
        this.status = PlaylistStatus.UNKNOWN;
    }


    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age. A null or
     * empty filename ends the LOAD with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename){
        final Intent intent = new Intent(LOAD, null, context, Audio460035_PlaylistManager.class);
        intent.putExtra(EXTENDED_DATA_FILENAME, filename);
        intent.putExtra(EXTENDED_DATA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onCreate(){
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast methods can assume
        // broadcastManager is set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy(){
        // The loader field also holds the saving loader during a save, so it is not marked
        // cancelled while the status is SAVING. An expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING){
            if(loader != null) if(loader.isPending() || loader.isRunning()) loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null){
            if(expander.isPending() || expander.isRunning()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    /*
     * When calling startService, pass only one argument: the intent.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent){
        if(intent != null){
            final String action = intent.getAction();
            if(LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                Playlist pl = null;
                // If the extra is missing, the limit defaults to one day, which is 86,400,000 ms.
                // createLoadIntent always supplies 0.
                long timeToWait = intent.getLongExtra(EXTENDED_DATA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if(filename != null && !"".equals(filename)){
                    pl = loadPlaylist(filename, timeToWait);
                }
                else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null on cancellation without moving the status off LOADING,
                // so this check is what reports CANCELLED_LOADING. Because it runs before the null
                // check, a cancelled load is not reported as PLAYLIST_NOT_LOADED. An expander left
                // cancelled by an earlier EXPAND also trips this check, since the field is not
                // cleared.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(pl != null){
                    if(pl != null){
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current before receivers are told, so an
                        // EXPAND or SAVE that a receiver sends in response finds it.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else{
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTENDED_DATA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if(EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current. Without a prior successful LOAD or
                // setCurrentPlaylist, it ends in ERROR_EXPANDING with neither a filename nor an id
                // in the broadcast.
                final Playlist pl = currentPlaylist;
                if(pl == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String plId = "";
                Playlist expanded = null;
                if(pl != null) plId = pl.id;
                // Each res-id extra must name a string-array resource. A missing extra reads as 0.
                final int filesResId = intent.getIntExtra(EXTENDED_DATA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTENDED_DATA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTENDED_DATA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTENDED_DATA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                // Only an empty filename turns saving off here. A null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfter =
                        !"".equals(filename) && intent.getBooleanExtra(EXTENDED_DATA_SAVE_AFTER_EXPANDING, false);
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }
                else{
                    if(pl != null){
                        final Resources rsrc = getResources();
                        if(rsrc != null){
                            // The expander starts from the current playlist's id and name and
                            // copies its other metadata, with pl.folder going into key. The four
                            // resource arrays are then added as tracks.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if(expander != null){
                                final String[] files = rsrc.getStringArray(filesResId);
                                final String[] titles = rsrc.getStringArray(titlesResId);
                                final String[] descriptions = rsrc.getStringArray(descriptionsResId);
                                final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                                expander.info = pl.info;
                                expander.key = pl.folder;
                                expander.creator = pl.creator;
                                expander.annotation = pl.annotation;
                                expander.image = pl.image;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // If the expander reports itself cancelled, any playlist it built is dropped, and
                // currentPlaylist keeps the unexpanded one.
                if(expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                }
                else{
                    if(expanded != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist becomes
                        // the expanded one only below.
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null){
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if(saveAfter){
                            savePlaylist(expanded, filename);
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                        return;
                    }
                }
            }
            else if(SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes currentPlaylist, not a playlist carried in the intent. A null
                // current playlist or a missing filename yields ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTENDED_DATA_FILENAME);
                savePlaylist(pl, filename);
            }
            else if(CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued. This lets CANCEL take effect while the
     * worker is still busy with an earlier intent. It only sets flags that the worker checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        final String action;
        if(intent != null){
            action = intent.getAction();
            if(CANCEL.equals(action)){
                cancelled = true;
                // The loader is marked cancelled by writing its state field directly, while the
                // expander is stopped through its cancel method. Both fields are volatile, so the
                // objects the worker is currently using are the ones reached.
                if(loader != null) loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                this.stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, and onHandleIntent does nothing with it if
        // it runs.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns the stored playlist only if it loads, is not cancelled and is recent enough; in that
     * case it sets FRESH and tells AudioService. Otherwise it returns null, with the status STALE,
     * NOT_FOUND or ERROR_LOADING, or still LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long timeToWait){
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            // The current time is taken before load, so time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            long age = 0L;
            boolean loadNewPlaylist = false;
            try{
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()){
                    if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return pl;
                }

                age = now - loader.timestamp;

                // Here loadNewPlaylist true means the stored playlist is accepted. With a one-day
                // limit of 86,400,000 ms, a timestamp 2 hours old gives an age of 7,200,000 and is
                // accepted, while one 2 days old gives 172,800,000 and is STALE. A timestamp later
                // than now gives a negative age and is also STALE. A limit of 0 or less accepts
                // any age.
                if(timeToWait <= 0){
                    loadNewPlaylist = true;
                }
                else{
                    if(age >= 0 && age <= timeToWait){
                        // The stored playlist is recent enough to be used.
                        loadNewPlaylist = true;
                    }
                    else{
                        loadNewPlaylist = false;
                    }
                }

                if(!loadNewPlaylist){
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
                else{
                    pl = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                }
            }
            catch(FileNotFoundException fnfe){
                // FileNotFoundException is an IOException, so it is caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex){
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }


    /**
     * Wraps the playlist in a new loader for writing, which also makes CANCEL and onDestroy see
     * this loader. Success broadcasts PLAYLIST_SAVED. An IOException, or a missing playlist or
     * filename, broadcasts ERROR with ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename){
        if(pl == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else{
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if(loader != null){
                try{
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException ex){
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * Reads the persisted status, so it reflects the last step any instance recorded, even after
     * the service has stopped. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        // Return the last value.
        PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
            if(prefs.contains(PREF_STATUS)){
                final String preference = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf needs an exact constant name. saveStatus always writes value.name(), so
                // values written by this class round-trip.
                plStatus = PlaylistStatus.valueOf(preference);
            }
        }
        return plStatus;
    }


    static boolean isExpanding(ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Reads the persisted status, so the answer reflects the latest setStatus from any instance
     * rather than whether the service is running now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = getStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING){
            return true;
        }
        else{
            return false;
        }
    }


    static boolean isSavingOrExpanding(ContextWrapper context){
        final PlaylistStatus status = getStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING){
            return true;
        }
        else{
            return false;
        }
    }


    /**
     * Sets the playlist that EXPAND and SAVE will use. No status is recorded or broadcast.
     */
    static void setCurrentPlaylist(Playlist pl){
        currentPlaylist = pl;
    }


    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }


    /**
     * Every status change goes through here, so the in-memory field used by broadcastError and the
     * persisted copy read by getStatus stay the same.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        // Save the status for later reference.
        saveStatus(PREF_STATUS, status);
    }


    private void saveStatus(String key, PlaylistStatus value){
        // We need an editor object to make changes.
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastPlaylistSaved(String filename){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Carries the in-memory status, so callers set the specific error status first. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String plId){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTENDED_DATA_STATUS, status.name());
        if(filename != null) broadcastIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
        if(plId != null) broadcastIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, plId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
