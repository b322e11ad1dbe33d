/*
 * Loads, expands and saves a playlist on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, while CANCEL is acted on at once in onStartCommand on the main thread.
 * Each step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is… helpers.
 * Results are reported as local broadcasts. The static loadedPlaylist links the steps: LOAD or
 * setLoadedPlaylist fills it, and EXPAND and SAVE read it, so either of those must come first.
 */
package com.cyrezo.mp3;

import static com.cyrezo.mp3.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrezo.mp3.Playlist.PlaylistExpander;
import com.cyrezo.mp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460027_PlaylistManager extends IntentService {
    /**
     * Key under which setStatus stores the status name. It is package-visible so other classes can
     * use the same key.
     */
    static final String PREF_STATUS = "STATUS";

    /**
     * Name of the private preferences file. saveStatus writes it and readStatus reads it, so both
     * must use this same name.
     */
    private static final String PREFERENCES_NAME = "com.cyrezo.mp3.Audio460027.PlaylistManager";

    /**
     * Actions handled by onHandleIntent. CANCEL is acted on in onStartCommand before the intent is
     * queued.
     */
    private static final String ACTION_LOAD = "com.cyrezo.mp3.Audio460027.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyrezo.mp3.Audio460027.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyrezo.mp3.Audio460027.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyrezo.mp3.Audio460027.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions that report results. The NOT_LOADED and ERROR broadcasts carry the
     * current status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio460027 segment, unlike the action strings, so they
     * do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.cyrezo.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cyrezo.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so a later instance of the service started for EXPAND or SAVE still sees the
     * playlist from an earlier LOAD.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set in onCreate, which runs before any intent is delivered; every broadcast helper depends
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio460027_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio460027_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * accepted whatever its timestamp. The literal keys equal EXTRA_FILENAME and
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460027_PlaylistManager.class);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable (ERROR_LOADING, also for a failed
     * loader), or when the loader was cancelled, which leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in a field so that a CANCEL handled in onStartCommand, or onDestroy, can mark this
        // loader cancelled while it runs.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load starts, so the age is measured from the start of loading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.hasFailed() && !loader.isCancelled()) {

                    // Example: with maxAge 86400000 and a loader timestamp 90000000 ms before now,
                    // age exceeds maxAge, so the status becomes STALE and null is returned. A
                    // timestamp later than now gives a negative age, which is also treated as
                    // stale.
                    long age = now - loader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(STALE);

                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(FRESH);

                        // AudioService is told before onHandleIntent sets loadedPlaylist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component. It
     * returns UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            stat = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * Matches the start of every ACTION_ constant but not of the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.cyrezo.mp3.Audio460027.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Invalid input gives ERROR_SAVING and an error broadcast; a null filename is simply left out
     * of that broadcast. The loader field is replaced by one wrapping the playlist, so a later
     * cancel targets this saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(SAVED);
            sendSavedBroadcast(filename);
            return;

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }

    }

    /**
     * Updates the field, which the broadcasts read, and the preferences, which the static query
     * methods read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, here the worker thread; its boolean
     * result is ignored.
     */
    private void saveStatus(String key, PlaylistStatus stat) {

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this to report the
     * right reason.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These read persisted status, not the instance field. isLoading counts EXPANDING as loading,
     * and isSavingOrExpanding counts it as well.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == LOADING || stat == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return (stat == SAVING || stat == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so broadcastManager is set
        // before any use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is left running while the status is SAVING, so a save in progress is not marked
        // cancelled. A running or pending expander is cancelled in every case.
        if (status != SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // IntentService delivers intents here one at a time, in arrival order, on a single
            // worker thread.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives DEFAULT_MAX_AGE. Intents from createLoadIntent pass 0,
                // which disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // LOADING is already stored, so an empty or null filename moves the status from
                // LOADING to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked before the null-playlist branch, so a cancel reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. A cancelled expander left
                // from an earlier EXPAND also leads here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // The status sent is STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                // tell why nothing loaded.
                if (playlist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;

                }

                // Always true here, because the null case returned above.
                if (playlist != null) {
                    // found a playlist file
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers that call getLoadedPlaylist get the
                    // new playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four extras must name a string-array resource. An absent one
                    // defaults to 0, and getStringArray then throws Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty filename. A null filename passes
                    // this test, because "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    // A CANCEL that arrived before this intent stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);

                                // Copies the source playlist's metadata onto the expander so the
                                // built playlist keeps its folder, creator, annotation and info.
                                expander.key = playlist.folder;
                                expander.creator = playlist.creator;
                                expander.annotation = playlist.annotation;
                                expander.info = playlist.info;

                                // The four arrays are passed in matching order: files, titles,
                                // descriptions, types.
                                newPlaylist = expander.
                                        addTracks(files, titles, descriptions, types).
                                        build();
                            }
                        }
                    }

                    // Catches a cancel that arrived on the main thread during the build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(EXPANDED);

                        // AudioService is told before loadedPlaylist is replaced and before the
                        // EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a SAVE writes the expanded playlist, not the one that
                            // was loaded.
                            loadedPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // save playlist
                        if (save) {
                            // savePlaylist moves the status to SAVING and then to SAVED or
                            // ERROR_SAVING, so after expand plus save the stored status is not
                            // EXPANDED.
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        setStatus(ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }

                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist replaces this status with ERROR_SAVING on invalid input, or sets
                // SAVING again before writing.
                setStatus(SAVING);
                final String filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Runs on the main thread, so it can flag the loader and expander while the worker
            // thread is busy with them. stopSelf without a start id stops the service even if
            // other intents are still queued.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // cancel running loader and expander
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
