/*
 * Runs an Android service that manages a per-file audio download cache. A current AudioCacheMap,
 * named by currentFileName, records each item's state, local path and downloaded flag; each item
 * is keyed by its source URI. The service hands downloads, saves, loads and merges to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through
 * Intents. Their results come back as local broadcasts to four inner receivers, which update the
 * map and send AudioCache broadcasts to the rest of the app. Maps travel between components by
 * name through the static caches registry. The timestamps lastChangeTime, savingChangeTime and
 * lastSavedTime decide whether a save is needed. pendingDownloads and foregroundCount keep the
 * download notification in the foreground until the last outstanding download ends; at that point
 * unsaved changes are written.
 */
package com.cyrezo.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyrezo.mp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this object through the binder from onBind and call the CacheBinding methods on it
 * directly. Other callers drive it with start Intents, which onStartCommand dispatches by action.
 */
public class AudioCacheService
        extends Service
        implements CacheBinding {

    /**
     * In-process broadcast hub, set in onCreate. Every receiver registration and every outgoing
     * AudioCache broadcast goes through it, so these events stay inside the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set back to
     * null in onDestroy. Because of the null checks in onCreate, a receiver that already exists is
     * not registered a second time.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused. Foreground starts and progress
     * updates therefore edit the same builder, and each caller sets the content text it needs
     * before building.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to every map the service adopts. A file removal done inside a map is reported as a
     * DELETED broadcast carrying the key and path. A failed removal is reported as an ERROR
     * broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onFileDeleted(final String key,
                                                final String path,
                                                final boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Java runs field initializers in declaration order. deleteCallback must therefore stay
     * declared above this field; if it were moved below, this first map would be built with a null
     * delete listener. The status listener is attached to this map later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxEntries(),
                                                    deleteCallback);
    /**
     * Holds keys whose downloads were queued or reported as DOWNLOADING and have not finished yet.
     * The set is created on the first add and set back to null once it is emptied, which is why
     * isPending checks for null. Being a set, it holds a key queued twice only once.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file the current map belongs to, empty until setActiveFile picks one.
     * download stamps it into each download as AUDIO_CACHE_FILENAME, so a result can later be
     * matched back to the map that was current when the download started.
     */
    private String currentFileName = "";
    /**
     * Name whose save is in progress, or empty. startSaver refuses a second save of the same name
     * until a SAVED, CANCELLED or ERROR broadcast for that name clears this field.
     */
    private String savingFileName;
    /**
     * Name whose normal load is in progress, or empty. loadCache refuses to start the same load
     * twice. A LOADED result for the active file, a CANCELLED result or a failure result for this
     * name clears it.
     */
    private String loadingFileName;
    /**
     * Name waiting to be loaded once the current save finishes. The saver receiver loads it and
     * then clears it; loadCache also clears it when that name is loaded directly.
     */
    private String pendingFileName = "";
    /**
     * Millisecond clock values. lastChangeTime moves on every status change, load or merge.
     * savingChangeTime copies lastChangeTime when a save starts. lastSavedTime takes
     * savingChangeTime when that save succeeds.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    private long savingChangeTime;
    /**
     * Number of downloads started under the foreground notification. startForegroundNotification
     * raises it and each finishing result lowers it; it is never left below zero. Reaching zero
     * triggers a conditional save and stopForeground.
     */
    private int foregroundCount;
    /**
     * Optional extra observer. When non-null, it receives each status change after the broadcast
     * has been sent.
     */
    private StatusListener listener;
    /**
     * Installed as the status listener of whichever map is current. Setting lastChangeTime first
     * is what makes hasUnsavedChanges true, so the next saveIfChanged writes the map. The state
     * travels in the broadcast as its enum constant name.
     */
    private StatusListener statusListener  =
            new StatusListener() {
                @Override
                public final void onStatusChanged(final String key,
                                                  final CacheState state) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.cyrezo.mp3.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.cyrezo.mp3.extra.STATUS", state.name())
                    .putExtra("com.cyrezo.mp3.extra.FILE", key));
                    if (listener != null) {
                        listener.onStatusChanged(key, state);
                    }
                }
            };
    /**
     * Maximum entry count passed to every AudioCacheMap this service creates, fixed at 1024.
     */
    static int getMaxEntries() {
        return 1024;
    }

    /**
     * Each queued download calls this once, so foregroundCount counts those downloads. Every call
     * reuses the same notification id, so repeated calls replace the one notification instead of
     * adding more.
     */
    private void startForegroundNotification(final Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide registry from cache file name to map, created on the first put. Code that
     * receives only a file name in an Intent can reach the same map object through getCache. A
     * ConcurrentHashMap allows access from several threads.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Registers a map under a name, or removes that name when the map is null. Null or empty names
     * are ignored, so nothing is ever stored under an empty key.
     */
    static public void putCache(final String fileName,
                                final AudioCacheMap   cache) {
        if (fileName != null &&
            fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name has no
     * map.
     */
    static public AudioCacheMap getCache(final String fileName) {
        return (fileName != null &&
                fileName.length() > 0 &&
                caches != null?
                caches.get(fileName):null);
    }

    /**
     * Reads a persistent flag from the service's private preferences. The key is notfound_
     * followed by the name; for example, cache_a is looked up as notfound_cache_a. Returns false
     * when the name is null or empty or when the flag was never set.
     */
    private static boolean isMarkedNotFound(final Context context,
                                            final String  fileName) {
        boolean ret = false;
        if (fileName != null &&
            fileName.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_"+fileName, false);
            }
        }
        return ret;
    }

    /**
     * Sets that flag to true, and apply writes it in the background. This class only ever sets the
     * flag, so once a name is marked, mergeAndDelete skips it from then on, across restarts.
     */
    private static void markNotFound(final Context context,
                                     final String  fileName) {
        if (fileName != null &&
            fileName.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_"+fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one name. The map is first put in the registry under the same
     * name the Intent carries, and savingChangeTime freezes the change time that this save covers.
     * Nothing happens for an empty name, a null map or a name already being saved. ContextCompat
     * uses startForegroundService on Android O and later, and startService before that.
     */
    private void startSaver(final String fileName,
                            final AudioCacheMap    cache) {
        if (fileName != null &&
            fileName.length() > 0) {
            if (cache != null &&
                !fileName.equals(savingFileName)) {
                final Intent saver = new Intent(this, AudioCacheSaver.class);
                putCache(fileName, cache);
                saver.putExtra("com.cyrezo.mp3.extra.FILENAME", fileName);
                savingFileName = fileName;
                savingChangeTime = lastChangeTime;
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Makes the map registered under fileName current. With no registered map, a fresh empty map
     * is registered and a load from storage is requested; the loader's LOADED result for the
     * active file later comes back through here with merge set. With a registered map, that map
     * takes over this service's listeners. When merge is set, it also first absorbs the entries of
     * the map it replaces.
     */
    private void switchCache(final String  fileName,
                             final boolean merge) {
        AudioCacheMap aCache = getCache(fileName);
        if (aCache == null) {
            cache = new AudioCacheMap(AudioCacheService.getMaxEntries(), deleteCallback);
            cache.statusListener = statusListener;
            putCache(fileName, cache);
            loadCache(fileName);
        } else {
            aCache.deleteListener = deleteCallback;
            aCache.statusListener = statusListener;
            if (merge &&
                cache  != null &&
                aCache != cache) {
                aCache.merge(cache);
            }
            cache = aCache;
        }
        currentFileName = fileName;
    }

    /**
     * Saves the current map under its name only when a change is newer than the last completed
     * save. It is called when the last counted download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Tells listeners that a download request was answered from an existing local copy at path, so
     * no download was started.
     */
    private void broadcastAlreadyInCache(final String  fileName,
                                         final String  path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.cyrezo.mp3.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrezo.mp3.extra.FROM_URI", fileName)
                .putExtra("com.cyrezo.mp3.extra.TO_PATH", path));
    }

    /**
     * Registers the current map under its name before saving it. The saver can then reach that map
     * even after switchCache has replaced the cache field.
     */
    private void saveCurrent() {
        putCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Example: a change at 1000 starts a save, so savingChangeTime is 1000. Another change at 1500
     * arrives while the save runs. When SAVED comes, lastSavedTime becomes 1000, and 1500 > 1000
     * keeps this true, so the later change is not lost. Equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Always passes the current map, whatever name is given. A SAVE_CACHE Intent naming another
     * file therefore writes the current entries under that name.
     */
    private void saveCache(final String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Creates the set on first use; adding a key that is already present changes nothing.
     */
    private void addPending(final String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading. Unlike the saver,
     * the loader is started with plain startService. Loading a name also clears it as the pending
     * name, since that wait is over.
     */
    final void loadCache(final String  fileName) {
        if (fileName != null &&
            fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.cyrezo.mp3.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loader);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Builds the notification once, on the audio_cache channel that onCreate creates. The result
     * is an ongoing notification that alerts only on its first showing, hides its timestamp and
     * uses the system download icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each bind returns a new LocalBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and there every notification must
        // name one. audio_cache is therefore created here, before any download can post a
        // notification. Low importance with lights, vibration and the badge turned off keeps it
        // quiet, and secret visibility keeps it off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                                            getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared EMPTY map, with a fresh one. This keeps the
        // listener set on the next line from being attached to the shared EMPTY instance.
        if (cache == null ||
            cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxEntries(), deleteCallback);
        }
        cache.statusListener = statusListener;

        // An Intent matches a filter only if the filter holds every category the Intent carries.
        // Adding CATEGORY_DEFAULT here lets through broadcasts that carry that category, as the
        // ones this service sends do.
        if (downloaderReceiver == null) {
            final IntentFilter filters = new IntentFilter();
            filters.addAction("com.cyrezo.mp3.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.cyrezo.mp3.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.cyrezo.mp3.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.cyrezo.mp3.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.cyrezo.mp3.FileDownloader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filters);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filters = new IntentFilter();
            filters.addAction("com.cyrezo.mp3.AudioCacheSaver.broadcast.SAVED");
            filters.addAction("com.cyrezo.mp3.AudioCacheSaver.broadcast.CANCELLED");
            filters.addAction("com.cyrezo.mp3.AudioCacheSaver.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filters);
                // The save guard starts empty, so the first startSaver call for any real name goes
                // ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filters = new IntentFilter();
            filters.addAction("com.cyrezo.mp3.AudioCacheLoader.broadcast.LOADED");
            filters.addAction("com.cyrezo.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filters.addAction("com.cyrezo.mp3.AudioCacheLoader.broadcast.CANCELLED");
            filters.addAction("com.cyrezo.mp3.AudioCacheLoader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filters);
                // The load guard starts empty for the same reason, so the first loadCache call
                // proceeds.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filters = new IntentFilter();
            filters.addAction("com.cyrezo.mp3.AudioCacheUpdater.broadcast.SAVED");
            filters.addAction("com.cyrezo.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filters.addAction("com.cyrezo.mp3.AudioCacheUpdater.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filters);
            }
        }
    }

    /**
     * Receivers are removed first so that late results no longer change state. saveIfChanged runs
     * while cache is still set; startSaver registers the map in the static registry, so the map
     * outlives the null assignment below. Detaching the listeners stops the map from broadcasting
     * or moving timestamps through a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver  = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver  = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start Intents by action. START and SET_ITEM are accepted but change nothing, and
     * unknown actions are ignored. START_NOT_STICKY means the system does not recreate the service
     * just to deliver a null Intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        switch (intent.getAction()) {
            case "com.cyrezo.mp3.AudioCache.action.START":
                break;
            case "com.cyrezo.mp3.AudioCache.action.SAVE_CACHE": {
                String fileName =  intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                // A missing FILENAME falls back to the active file. If there is no active file
                // either, the empty name is dropped later by startSaver.
                if (fileName == null ||
                    fileName.length() == 0) {
                    if (currentFileName != null &&
                        currentFileName.length() > 0) {
                        fileName = currentFileName;
                    }
                }
                // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
                // hasUnsavedChanges is true.
                if (!intent.getBooleanExtra("com.cyrezo.mp3.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            }
                break;
            case "com.cyrezo.mp3.AudioCache.action.LOAD_CACHE": {
                String fileName =  intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                // Uses the same fallback; a name that is still empty makes loadCache do nothing.
                if (fileName == null ||
                    fileName.length() == 0) {
                    if (currentFileName != null &&
                        currentFileName.length() > 0) {
                        fileName = currentFileName;
                    }
                }
                loadCache(fileName);
            }
                break;
            case "com.cyrezo.mp3.AudioCache.action.SET_ITEM":
                break;
            case "com.cyrezo.mp3.AudioCache.action.DOWNLOAD":
                // The autoplay PendingIntent is optional, and download copies it into the
                // downloader Intent only when it is present.
                download(intent.getStringExtra("com.cyrezo.mp3.extra.FROM_URI"),
                         intent.getBooleanExtra("com.cyrezo.mp3.extra.OVERWRITE", false),
                         intent.getBooleanExtra("com.cyrezo.mp3.extra.AUTOPLAY", false),
                         (PendingIntent) intent.getParcelableExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT"));
                break;
            case "com.cyrezo.mp3.AudioCache.action.DELETE":
                deleteCached(intent.getStringExtra("com.cyrezo.mp3.extra.FROM_URI"));
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each item setter edits only the current map. After onDestroy, cache is null and the call is
     * silently ignored.
     */
    @Override
    public final void setItemSize(final String fileName,
                                  final int    size) {
        if (cache != null) {
            cache.setSize(fileName, size);
        }
    }

    @Override
    public final void setItemStateAndSize(final String     fileName,
                                          final int        size,
                                          final CacheState state) {
        if (cache != null) {
            cache.setStateAndSize(fileName, size, state);
        }
    }

    @Override
    public final void setItemState(final String     fileName,
                                   final CacheState state) {
        if (cache != null) {
            cache.setState(fileName, state);
        }
    }

    /**
     * The flag set here is the map's downloaded flag, the same one isItemDownloaded and
     * deleteCached read.
     */
    @Override
    public final void setItemFlag(final String  fileName,
                                  final boolean flag) {
        if (cache != null) {
            cache.setDownloaded(fileName, flag);
        }
    }

    /**
     * Returns true when the item is already pending, already present locally, or newly queued; it
     * returns false for an empty key or a missing map.
     */
    @Override
    public final boolean download(final String        fileName,
                                  final boolean       overwrite,
                                  final boolean       autoPlay,
                                  final PendingIntent intent) {
        boolean ret = false;

        // An already pending key returns true at once, without starting a second downloader or
        // raising foregroundCount again.
        if (isPending(fileName)) {
            ret = true;
        } else {
            if (cache != null &&
                fileName != null &&
                fileName.length() > 0) {
                // Without overwrite, an item marked downloaded whose file still exists is reused:
                // its state goes to READY and ALREADY_IN_CACHE is broadcast. If that file has
                // vanished, the code falls through and downloads again into a new path.
                if (!overwrite &&
                    cache.isDownloaded(fileName)) {
                    String path = cache.getPath(fileName);
                    File cached = new File(path);
                    if (cached.exists()) {
                        cache.setState(fileName, CacheState.READY);
                        broadcastAlreadyInCache(fileName, path);
                        return true;
                    }
                }
                // With automatic caching off, nothing is queued and the method returns false.
                if (AutoCachePrefs.isAutoCacheEnabled()) {
                    // The service enters the foreground, and foregroundCount grows by one, before
                    // the downloader starts. The content text is cleared until a PROGRESS
                    // broadcast fills in the file title.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    cache.setState(fileName, CacheState.QUEUED);
                    // mkdirs creates the cache directory and any missing parents. It returns false
                    // when the directory already exists, and that result is not needed.
                    new File(cache.getDirectory()).mkdirs();
                    // A fresh path is created and stored in the map before the Intent reads it
                    // back through getPath.
                    String newPath = cache.createPath(fileName);
                    cache.setPath(fileName, newPath);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.cyrezo.mp3.extra.FROM_URI", fileName);
                    downloader.putExtra("com.cyrezo.mp3.extra.TO_PATH", cache.getPath(fileName));
                    downloader.putExtra("com.cyrezo.mp3.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", autoPlay);
                    // The active cache name is stamped here so the receiver can later tell whether
                    // the result belongs to the map that is current at that time.
                    downloader.putExtra("com.cyrezo.mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloader.putExtra("com.cyrezo.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        downloader.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT", intent);
                    }
                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides, above, whether an existing copy is reused.
                    downloader.putExtra("com.cyrezo.mp3.extra.OVERWRITE", false);
                    // The Accept header asks for any audio type, and text/html responses are
                    // listed as unacceptable.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloader.putStringArrayListExtra("com.cyrezo.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(downloader);
                    // The key is marked pending only after the downloader has started. A repeat
                    // call before the result arrives is absorbed by the isPending check.
                    addPending(fileName);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Sends a CANCEL to FileDownloader only for QUEUED or DOWNLOADING items and ignores other
     * states. The outcome comes back as a CANCELLED broadcast, which updates the state and the
     * foreground count.
     */
    @Override
    public final void cancelDownload(final String fileName) {
        if (cache != null &&
            fileName != null &&
            fileName.length() > 0) {
            CacheState state = cache.getState(fileName);
            if (state == CacheState.QUEUED ||
                state == CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.cyrezo.mp3.FileDownloader.action.CANCEL",
                                           null,
                                           getApplicationContext(),
                                           FileDownloader.class)
                        .putExtra("com.cyrezo.mp3.extra.FROM_URI", fileName)
                        .putExtra("com.cyrezo.mp3.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.cyrezo.mp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    /**
     * Convenience form of download: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean downloadFile(final String fileName) {
        return download(fileName, false, false, null);
    }

    /**
     * Returns true as soon as the item qualifies, before the asynchronous delete finishes. Success
     * or failure is reported later by a DELETED or ERROR broadcast. The item qualifies only when
     * auto caching is on and the item is marked downloaded.
     */
    @Override
    public final boolean deleteCached(final String fileName) {
        boolean ret = false;
        if (cache != null &&
            fileName != null &&
            fileName.length() > 0 &&
            AutoCachePrefs.isAutoCacheEnabled() &&
            cache.isDownloaded(fileName)) {
            ret = true;
            final String path = cache.getPath(fileName);
            // A null or empty path gives nothing to delete, and the flags are left unchanged.
            if (path != null && path.length() > 0) {
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(final boolean status) {
                            // On success the item stays in the map, no longer marked downloaded
                            // and set to READY.
                            if (status) {
                                cache.setDownloaded(fileName, false);
                                cache.setState(fileName, CacheState.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorMessage(fileName,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }

                    }).execute(path);
                } else {
                    // A file already gone from disk only resets the flags, and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fileName, false);
                    cache.setState(fileName, CacheState.READY);
                }
            }
        }
        return ret;
    }

    /**
     * The query methods fall back to an empty item, false or an empty string when no map is
     * current, as after onDestroy.
     */
    @Override
    public final CacheItem getItem(String fileName) {
        return cache != null?
               cache.getItem(fileName):
               CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fileName) {
        return cache != null &&
               cache.contains(fileName);
    }

    @Override
    public final boolean isItemDownloaded(String fileName) {
        return cache != null &&
               cache.isDownloaded(fileName);
    }

    @Override
    public final String getItemPath(String fileName) {
        return cache != null?
               cache.getPath(fileName):
               "";
    }

    @Override
    public final String getItemName(String fileName) {
        return cache != null?
               cache.getName(fileName):
               "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null?
               cache.getDirectory():
               "";
    }

    /**
     * Switches the current map to another cache file; the name must be non-null, an empty name is
     * ignored, and the same name does nothing. A named current file is saved before the switch,
     * and its entries stay with it. When the current map has no name yet, its entries are merged
     * into the new file's map, so nothing gathered before a file was chosen is lost.
     */
    public final void setActiveFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache == null) {
                switchCache(fileName, false);
            } else if (!fileName.equals(currentFileName)) {
                if (currentFileName != null &&
                    currentFileName.length() > 0) {
                    saveCurrent();
                    switchCache(fileName, false);
                } else {
                    switchCache(fileName, true);
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file so that it can be merged into the current
     * map and then deleted; the work finishes in the loader receiver's LOADED branch. The current
     * file and names flagged not found are skipped. The loadingFileName guard is not used, so this
     * can run alongside a normal load.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 &&
            !isMarkedNotFound(this, fileName) &&
            (!fileName.equals(currentFileName))) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.cyrezo.mp3.extra.FILENAME", fileName);
            loader.putExtra("com.cyrezo.mp3.extra.MERGE_AND_DELETE", true);
            startService(loader);
        }
    }

    /**
     * Turns FileDownloader broadcasts into map updates, AudioCache broadcasts and notification
     * changes. A result is applied to the current map when its download was started for the
     * current file, or when the current map already holds the key.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent  intent) {
            final String action = intent.getAction();
            final String cachedFileName = intent.getStringExtra("com.cyrezo.mp3.extra.AUDIO_CACHE_FILENAME");
            // forCached is true only while the file active when the download started is still the
            // active file.
            final boolean forCached = (cachedFileName != null &&
                                       cachedFileName.equals(currentFileName));

            if ("com.cyrezo.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FROM_URI");
                if (fileName != null &&
                    fileName.length() > 0) {
                    // A download started for another file still updates the current map when that
                    // map holds the same key. Such a download is also counted as pending again.
                    if (forCached ||
                        cache.contains(fileName)) {
                        final String path = intent.getStringExtra("com.cyrezo.mp3.extra.TO_PATH");
                        cache.setState(fileName, CacheState.DOWNLOADING);
                        addPending(fileName);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.cyrezo.mp3.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.cyrezo.mp3.extra.FROM_URI", fileName)
                                .putExtra("com.cyrezo.mp3.extra.TO_PATH", path));
                    }
                }
            }
            // This is a separate if rather than else if; the actions are distinct, so at most one
            // branch runs for a broadcast.
            if ("com.cyrezo.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FROM_URI");
                if (fileName != null &&
                    fileName.length() > 0) {
                    if (forCached ||
                        cache.contains(fileName)) {
                        final String path = intent.getStringExtra("com.cyrezo.mp3.extra.TO_PATH");
                        cache.setDownloaded(fileName, true);
                        cache.setState(fileName, CacheState.DOWNLOADED);
                        // Autoplay fires only for downloads started with AUTOPLAY. A PendingIntent
                        // that its owner has cancelled is skipped without error.
                        if (intent.getBooleanExtra("com.cyrezo.mp3.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // pending is read before the key is removed below, because isPending would
                        // be false afterwards.
                        final boolean pending = (forCached ||
                                                 isPending(fileName));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileName, path);
                        if (pending) {
                            // The notification stays until the last counted download ends. For
                            // example, with two downloads queued the count is 2; the first result
                            // leaves 1, and the second reaches 0, writes unsaved changes and calls
                            // stopForeground(true), which also removes the notification.
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map held the key above, so such a download
                    // updates both the current map and the file it was started for.
                    if (!forCached) {
                        // The download belongs to another cache file, let the updater record it there
                        final String path = intent.getStringExtra("com.cyrezo.mp3.extra.TO_PATH");
                        if (cachedFileName != null && cachedFileName.length() > 0 &&
                            fileName != null && fileName.length() > 0 &&
                            path != null && path.length() > 0) {
                            final Intent update =
                                    new Intent("com.cyrezo.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheUpdater.class);
                            if (intent != null) {
                                // All download extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The explicit puts after them win on any shared
                                // key.
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.cyrezo.mp3.extra.AUDIO_CACHE_FILENAME", cachedFileName);
                            update.putExtra("com.cyrezo.mp3.extra.KEY", fileName);
                            update.putExtra("com.cyrezo.mp3.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            else if ("com.cyrezo.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FROM_URI");
                if (fileName != null &&
                    fileName.length() > 0) {
                    if (forCached ||
                        cache.contains(fileName)) {
                        final long progress = intent.getLongExtra("com.cyrezo.mp3.extra.PROGRESS_BYTES", 0);
                        final long total    = intent.getLongExtra("com.cyrezo.mp3.extra.TOTAL_BYTES", 0);
                        // Only the last path segment is shown: /a/b/song.mp3 gives song.mp3, and a
                        // backslash-separated path is cut at its last backslash. A name with
                        // neither separator is kept whole, because lastIndexOf returns -1 and the
                        // substring then starts at 0.
                        String title = intent.getStringExtra("com.cyrezo.mp3.extra.TO_PATH");
                        if (title != null) {
                            final int index = title.lastIndexOf('/');
                            if (index < 0) {
                                title = title.substring(title.lastIndexOf('\\')+1);
                            } else {
                                title = title.substring(index+1);
                            }
                        } else {
                            title = "";
                        }
                        // The byte counts are cast to int for setProgress; for example, 1250000 of
                        // 5000000 bytes draws a quarter-full bar. A total of 0 shows no bar. The
                        // same id as the foreground notification updates that notification in
                        // place.
                        final Notification notification =
                                getNotificationBuilder()
                                        .setContentText(title)
                                        .setProgress((int)total, (int)progress, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.cyrezo.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FROM_URI");
                if (fileName != null &&
                    fileName.length() > 0) {
                    if (forCached ||
                        cache.contains(fileName)) {
                        // A cancelled item keeps its map entry in CANCELLED state, and the pending
                        // and foreground bookkeeping follows the same steps as for a finished
                        // download.
                        cache.setState(fileName, CacheState.CANCELLED);
                        final boolean pending = (forCached ||
                                                 isPending(fileName));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (pending) {
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.cyrezo.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FROM_URI");
                if (fileName != null &&
                    fileName.length() > 0) {
                    if (forCached ||
                        cache.contains(fileName)) {
                        cache.setState(fileName, CacheState.ERROR);
                        // A message from the downloader is passed on together with the key.
                        // Without one, a bare ERROR broadcast with an empty FILE extra is sent.
                        String error = intent.getStringExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE");
                        if (error != null &&
                            error.length() > 0) {
                            broadcastErrorMessage(fileName, error);
                        } else {
                            broadcastError();
                        }
                        final boolean pending = (forCached ||
                                                 isPending(fileName));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (pending) {
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the name in savingFileName. Any outcome clears the guard and
     * starts the pending load, if there is one. Only SAVED moves lastSavedTime, so after a
     * cancelled or failed save the changes still count as unsaved and the next saveIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent  intent) {
            final String action = intent.getAction();
            if ("com.cyrezo.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                if (fileName != null &&
                    fileName.equals(savingFileName)) {
                    // Only changes made before the save began count as saved.
                    lastSavedTime = savingChangeTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.cyrezo.mp3.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.cyrezo.mp3.extra.FILENAME", fileName));
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.cyrezo.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                if (fileName != null &&
                    fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.cyrezo.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                if (fileName != null &&
                    fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Used for both saver and loader cancellations; listeners can tell them apart only by the
     * FILENAME they carry.
     */
    final void broadcastCancelled(final String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.cyrezo.mp3.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrezo.mp3.extra.FILENAME", fileName));
    }

    /**
     * Sent after a normal load of the active file and after a successful merge-and-delete, each
     * time naming the file that was read.
     */
    final void broadcastLoaded(final String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.cyrezo.mp3.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrezo.mp3.extra.FILENAME", fileName));
    }

    /**
     * Completes loads started by loadCache and by mergeAndDelete. The MERGE_AND_DELETE extra on
     * each result tells the two apart, and the loaded map is looked up in the static registry by
     * file name.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cyrezo.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.cyrezo.mp3.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fileName != null &&
                            fileName.length() > 0 &&
                            (!fileName.equals(currentFileName))) {
                            final AudioCacheMap mergeCache =
                                    getCache(fileName);
                            if (mergeCache != null) {
                                if (mergeCache != null) {
                                    // The loaded map takes over this service's listeners, absorbs
                                    // the current entries, becomes current and is registered under
                                    // the current name. The other file's entries now live in the
                                    // current file's map.
                                    mergeCache.deleteListener = deleteCallback;
                                    mergeCache.statusListener = statusListener;
                                    if (mergeCache != cache &&
                                            cache != null) {
                                        mergeCache.merge(cache);
                                    }
                                    cache = mergeCache;
                                    putCache(currentFileName, cache);
                                }
                                // The merged file is then removed from the app's private files
                                // directory, asynchronously, with the result ignored.
                                File cachedFile = getFileStreamPath(fileName);
                                final String path = cachedFile.getAbsolutePath();
                                if (cachedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(final boolean status) {
                                        }
                                    }).execute(path);
                                }
                                // The name is marked not found and dropped from the registry so
                                // that mergeAndDelete will not process it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        // Only a real merge moves lastChangeTime, which makes the merged entries
                        // count as unsaved.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.cyrezo.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.cyrezo.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                // For merge-and-delete, a missing file is only flagged so it is never requested
                // again. For a normal load of the name in progress, a bare ERROR broadcast is sent
                // and the guard is released.
                if (intent.getBooleanExtra("com.cyrezo.mp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.cyrezo.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
                // Merge-and-delete errors are dropped. A failed normal load of the name in
                // progress gets a bare ERROR broadcast.
                if (!intent.getBooleanExtra("com.cyrezo.mp3.extra.MERGE_AND_DELETE", false) &&
                    fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures that carry no key or
     * text.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.cyrezo.mp3.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrezo.mp3.extra.FILE", ""));
    }

    /**
     * Sends an ERROR that names the key and carries a readable message, used by the download and
     * delete paths.
     */
    final void broadcastErrorMessage(final String fileName,
                                     final String message) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.cyrezo.mp3.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE", message)
                .putExtra("com.cyrezo.mp3.extra.FILE", fileName));
    }

    /**
     * Reports a removed local copy with the same FROM_URI and TO_PATH extras the download
     * broadcasts use.
     */
    final void broadcastDeleted(final String fileName,
                                final String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.cyrezo.mp3.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrezo.mp3.extra.FROM_URI", fileName)
                .putExtra("com.cyrezo.mp3.extra.TO_PATH", path));
    }

    /**
     * Sent both for downloads recorded in the current map and for those the updater recorded in
     * another file.
     */
    final void broadcastDownloaded(final String fileName,
                                   final String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.cyrezo.mp3.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.cyrezo.mp3.extra.FROM_URI", fileName)
                .putExtra("com.cyrezo.mp3.extra.TO_PATH", path));
    }

    /**
     * False for a null key and whenever no download is outstanding, since the set is null then.
     */
    final boolean isPending(final String fileName) {
        return (pendingDownloads != null &&
                fileName != null &&
                pendingDownloads.contains(fileName));
    }

    /**
     * Completes downloads whose results AudioCacheUpdater wrote into another cache file, reading
     * the key and path from the KEY and PATH extras. The AUTOPLAY extras forwarded with the update
     * request are checked here, just as they are on a direct download.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    final String path = intent.getStringExtra("com.cyrezo.mp3.extra.PATH");
                    if (intent.getBooleanExtra("com.cyrezo.mp3.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both cases. Only a key this service still counts
                    // as pending also lowers foregroundCount, which can end the foreground state.
                    final boolean pending = isPending(fileName);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileName, path);
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileName, path);
                    }
                }
            }
            else if ("com.cyrezo.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending entry and the foreground count, and
                // no broadcast is sent.
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.KEY");
                if (fileName != null &&
                    fileName.length() > 0) {
                    final boolean pending = isPending(fileName);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.cyrezo.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled the same way, with no broadcast; the key's entry in
                // the current map is not changed.
                final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    final boolean pending = isPending(fileName);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
