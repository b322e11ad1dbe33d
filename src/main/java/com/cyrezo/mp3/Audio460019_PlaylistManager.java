/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and, through setStatus, in private SharedPreferences under "STATUS", which the
 * static getStatus helpers read from any context. Successful loads and expansions replace the
 * static currentPlaylist, which later EXPAND and SAVE requests read, and AudioService is told of
 * the new playlist before the broadcast goes out. CANCEL is intercepted in onStartCommand on the
 * main thread, which flags the service and cancels the active loader or expander so the worker
 * sees it after its current step.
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

public class Audio460019_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance and is shared with the static accessors;
     * written only by successful loads and expansions and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so a CANCEL or onDestroy can reach whichever loader or expander is working.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN in memory only; nothing reaches preferences until the first setStatus.
     */
    private volatile PlaylistStatus status;

    public Audio460019_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio460019_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.cyrezo.mp3.Audio460019.PlaylistManager.action.LOAD", null, context, Audio460019_PlaylistManager.class);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so loads started by
        // this intent accept the file whatever its timestamp.
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return null;
        PlaylistStatus playliststatus;
        try
        {
            // Sampled before load runs, so time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader is cancelled, null is returned and the status stays as it was; a
            // failure sets ERROR_LOADING.
            if(!loader.isCancelled() && !loader.hasFailed())
            {
                // A positive maximum age marks older (or future-dated) files as stale
                long age = now - loader.timestamp;
                // Example: now 10,000, timestamp 4,000, max age 5,000 gives age 6,000 > 5,000, so
                // STALE and null; a timestamp of 11,000 gives age -1,000, also stale.
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent stores it in
                // currentPlaylist or broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else
            if(!loader.isCancelled())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; a
            // missing file maps to NOT_FOUND, any other I/O failure to ERROR_LOADING, and both
            // return null.
            playliststatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            playliststatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playliststatus);
        return playlist;
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name lets receivers tell which failure occurred; filename and playlist id are
        // added only when known.
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playliststatus)
    {
        // commit() writes synchronously, so a getStatus call made right after setStatus sees the
        // new value.
        SharedPreferences sharedpreferences = getSharedPreferences("com.cyrezo.mp3.Audio460019.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, as from SAVE with nothing loaded, or a missing filename ends as
        // ERROR_SAVING with an error broadcast, without creating a loader.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so a CANCEL during the save reaches it, while
        // onDestroy leaves it alone because status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
            return;
        try
        {
            // Success sets SAVED and broadcasts PLAYLIST_SAVED; an IOException falls through to
            // ERROR_SAVING and an error broadcast.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // Memory and preferences are updated together so the worker and the static readers agree.
        status = playliststatus;
        putStatus("STATUS", playliststatus);
    }

    public static String getActionPrefix()
    {
        return "com.cyrezo.mp3.Audio460019.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.cyrezo.mp3.Audio460019.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not marked cancelled; only a pending or running load is.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.cyrezo.mp3.Audio460019.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is recorded before validation, so observers see work start even when the
            // filename then proves empty.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age defaults to 0x5265c00 ms, which is 86,400,000 ms
            // or 24 hours; createLoadIntent always passes 0 instead.
            long maxAgeMillis = intent.getLongExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation overrides the load result: even a loaded playlist is neither stored nor
            // broadcast, and CANCELLED_LOADING replaces the status.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Replaced only on success, so a failed or stale load keeps the previous
                    // playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            } else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // The status tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if("com.cyrezo.mp3.Audio460019.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist;
            // otherwise it ends as ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist;
            String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            boolean saveAfterExpanding;
            playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is missing; the four string arrays are
            // read by these ids.
            filesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
            // An empty filename forces saving off; a null filename leaves the flag in charge, and
            // savePlaylist then reports ERROR_SAVING.
            if("".equals(filename))
                saveAfterExpanding = false;
            else
                saveAfterExpanding = intent.getBooleanExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else
            if(playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // Stored in the field before the arrays are read, so a CANCEL arriving during
                    // addTracks can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if(expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes over the source's folder and metadata.
                        expander.key = playlist.folder;
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
            } else
            {
                expandedPlaylist = null;
            }
            // Checked after build, so a cancel during expansion discards the result even when one
            // was produced.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist before currentPlaylist switches to
                // it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // Switching here makes later SAVE and EXPAND requests work on the expanded
                    // playlist.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // Saving runs within this request, so SAVING and then SAVED or ERROR_SAVING
                // overwrite EXPANDED in the stored status.
                if(saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
                return;
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        if("com.cyrezo.mp3.Audio460019.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment, under the filename from the
            // extra.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancelling is handled in onStartCommand
        if("com.cyrezo.mp3.Audio460019.PlaylistManager.action.CANCEL".equals(action));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so cancelling takes
        // effect while the worker is still busy with an earlier request.
        if(intent != null && "com.cyrezo.mp3.Audio460019.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // The CANCEL intent still goes to super, which queues it; onHandleIntent does nothing
            // for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
