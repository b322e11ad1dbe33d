/*
 * Drives one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * turns play, pause, stop, skip, seek, shuffle and repeat into intents for a bound AudioService.
 * onStart binds the player and cache services and registers three local broadcast receivers, which
 * update the seek bar, buttons, title and list as playback and playlist-manager events arrive;
 * onStop undoes each of these. Controls act on the service only while it holds this screen's
 * playlist (isSameAs); otherwise prev and next just move this screen's own cursor. A per-track
 * context menu offers track info, caching, sharing and setting the track as ringtone, notification
 * or alarm sound through a chain of permission steps. Shuffle and repeat modes are stored in
 * shared preferences, and the stored values win over the playlist's own.
 */
package com.cyrezo.mp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio460031 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Menu ids double as context-menu group ids; for the three sound types (1 to 3) the same value
     * is also the permission request code, so onRequestPermissionsResult can map a result back to
     * a sound type. Groups 11, 12, 13, 16 and 17 are used as bare literals below.
     */
    private static final int ALARM_SOUND_MENU_ID = 3;
    private static final int CACHE_ITEM_PLAY_MENU_ID = 15;
    private static final int DELETE_CACHED_ITEM_MENU_ID = 19;
    private static final int DELETE_DOWNLOADED_ITEM_MENU_ID = 18;
    private static final int DOWNLOADED_ITEM_PLAY_MENU_ID = 14;
    /**
     * Dialog ids for showDialog and onCreateDialog. They live in a separate id space from menu
     * groups, so GET_TRACK_INFO_ASYNC sharing the value 3 with ALARM_SOUND_MENU_ID causes no
     * clash.
     */
    private static final int GET_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO_ASYNC = 3;
    private static final int NOTIFICATION_SOUND_MENU_ID = 2;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the sound-type codes 1 to 3 that go through requestPermissions.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the track-info keys
     * let an open info dialog, or a lookup still running, be rebuilt after the activity is
     * recreated.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final int RINGTONE_MENU_ID = 1;
    private static final int SHARE_ITEM_ID = 4;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STORE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STORE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STORE_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final int TRACK_INFO_MENU_ID = 6;
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static boolean defaultEnabled = true;

    /**
     * Static, so one instance serves every Audio460031; it is consulted only by isParentReachable,
     * with the key "material".
     */
    private static AndromoActivity.ParentLookup helper = new AndromoActivity.ParentLookup();
    private int toolbarColor;
    private String statusText;
    /**
     * Filled from the binder in playerConnection and set to null in onDestroy. Binding is
     * asynchronous, so nearly every control checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, before the connection callback runs, and
     * used to guard the unbind in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh sync task starts each time the cache service connects; onStop cancels it.
     */
    private PlaylistCacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog: showTrackInfo fills them, onPrepareDialog reads them, and
     * onSaveInstanceState stores them so the dialog survives recreation. They are package-private,
     * so other classes in the package can set them too.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(GET_TRACK_INFO_ASYNC), read in
     * onPrepareDialog, and cleared when the lookup ends or is cancelled; a non-null value is
     * saved, so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    TrackInfoLoader pendingTask;
    /**
     * Declared volatile, so a write from another thread is seen by the main thread. isNewHtml
     * compares a live-stream URI with it, and a match skips the metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager service; the playlist
     * is then loaded, refreshed and saved through that service rather than built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are ready;
     * refreshList and onServiceConnected check it and clear it after use.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and the value is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; OK or cancel clears it, and onCreate
     * restores it from the Bundle.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. onServiceConnected may swap in the service's own object, so
     * both can end up sharing one instance.
     */
    private Playlist playlist;
    private CacheBinding cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId = -1;
    /**
     * Remember which sound type (menu id 1 to 3) and which track a permission flow is for while
     * dialogs, the permission prompt or the settings screen are up. -1 means nothing is pending,
     * and the branches that end the flow, whether granted or refused, reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast object is reused by showToast, so a new message replaces the text of the toast on
     * screen.
     */
    private Toast toast = null;
    /**
     * Placeholder values until applyThemeColors runs at the end of onCreate and again from
     * onToolbarSwatchReady. normalColor tints the controls and any active shuffle or repeat
     * indicator; accentColor tints those indicators when they are off.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceStarting is set when a bind is issued and serviceBound when the connection arrives.
     * onStart skips binding while either is true, and onStop unbinds if either is true, so a bind
     * still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies to the elapsed-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo relies on this to move lookup results off background threads.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once, when
     * the service connects or the list refreshes, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef; later code still checks
            // audioService for null.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // Seek bar, times, title and buttons are refreshed now that the service's state can be
            // read.
            updatePlaybackUi();
            // A playlist left paused while the screen was away resumes the blinking time display.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, its object is adopted, so both share one instance with its current
            // index and state. If the service holds none or an empty one, ours is handed over. A
            // different non-empty service playlist is left alone, and this screen then counts as
            // not playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The start index is reset to 0 and autoplay is turned off whenever the
                        // playlist is attached here; playback from this path is asked for only by
                        // the playTrack calls below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An autoplay index from the intent takes precedence over startPlaybackPending.
                // Both are cleared, so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators read the preference-backed modes and are refreshed after the playlist may
            // have been replaced.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service instance comes from the same LocalBinder pattern as the player.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is set, and this screen's own cache file merged into it, as soon
            // as the cache service connects.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460031_cache.dat");
            // The task gets this activity through its field before execute, since it reads the
            // playlist and both services directly from its background thread.
            cacheTask = new PlaylistCacheSyncTask();
            cacheTask.activity = Audio460031.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the elapsed time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the stored visibility and then flips it, so the time text
            // alternates between visible and invisible; stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second. It reposts itself only while isPlaying is true, so it
     * stops on its own after pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 from getPosition means there is none. The bar still
                    // receives -1, which a ProgressBar clamps to its minimum, and the label shows
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrezo.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reads this activity's playlist and services
         * straight from the background thread.
         */
        Audio460031 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Returns whether any cache entry changed, as a Boolean that onPostExecute unboxes.
            // Without both a playlist and a bound cache service it does nothing and returns false.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Auto-cache decides whether cached files may stay marked as cached; auto-download
                // decides whether queued items are started.
                boolean enableAutoCache = AutoCachePrefs.isAutoCacheEnabled();
                boolean enableAutoDownload = AutoCachePrefs.isAutoDownloadEnabled();
                // With the player bound, cache states are also aligned with what the player is
                // doing. Without it, only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // If the service is not playing this list, the current item is
                    // AudioItem.empty(), so no track here is treated as the playing one.
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each step, so the cancel from onStop ends the loop
                    // between tracks.
                    for (int trackId = 0; trackId < trackCount && !isCancelled(); trackId++) {
                        AudioItem item = activity.playlist.getItem(trackId);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // A cached flag stays only if auto-caching is on and the cached
                                // file still exists. Example: auto-cache off with the file
                                // present, so the flag is cleared and changed becomes true.
                                if (cacheItem.cached) {
                                    if (!(enableAutoCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableAutoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading when auto-download is on, but
                                // not if it is a live stream or not cacheable.
                                if (enableAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !matchesCurrent)) {
                                    activity.cacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its live state, whether or not it
                            // already had a cache entry: STREAMING or PLAYING while playing,
                            // PAUSED while paused. Any other player state leaves it unchanged
                            // through continue.
                            if (playlistIsActive && matchesCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(fileName, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Player not bound: the same file checks as above, without the queued-download
                    // and playback-state steps. continue skips entries that need no change, so
                    // changed is not set for them.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int trackId = 0; trackId < trackCount && !isCancelled(); trackId++) {
                        AudioItem item = activity.playlist.getItem(trackId);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    if (enableAutoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableAutoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The adapter redraws only if something changed and the task
            // was not cancelled in the meantime.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player service's local broadcasts. Every event is ignored unless the service
     * holds this screen's playlist, so playback of another playlist never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            } else if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
                intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; any other text makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, stops any blinking and rewinds the
                    // displayed position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again. The title is
                        // blanked unless it already shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh here sets the duration and restarts the one-second progress
                    // poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list redraws, so each row's playback marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyrezo.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.cyrezo.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title in the same slot.
                String error = intent.getStringExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager service: a loaded or expanded playlist replaces the current
     * one, a failed load triggers expansion from resources, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // list: true when the service has no playlist or holds the old one, false without
                // a service.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read before the swap and copied onto the new playlist, so a reload
                // keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist newPlaylist = Audio460031_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back through the manager. The expanded branch
                    // below does not save here, since the request from expandPlaylist carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resource arrays;
                // this also starts the refresh animation.
                expandPlaylist();
            } else if ("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460031_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager hands back no playlist.
                stopRefreshAnimation();
            } else if ("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name for valueOf; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds share text from an item: the title, then in parentheses only the non-empty artist,
     * album and year joined by commas, then a space and the URI when the item has one. Example:
     * title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)" plus the URI.
     * Without a title the URI alone is used, and a null item gives empty text. The result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean foundArtist = (artist != null) && (artist.length() > 0);
                boolean foundAlbum = (album != null) && (album.length() > 0);
                boolean foundYear = (year != null) && (year.length() > 0);
                if ((foundArtist) || (foundAlbum) || (foundYear)) {
                    String descriptionLabel = title + " (";
                    if (foundArtist) {
                        descriptionLabel = descriptionLabel + artist;
                        if (foundAlbum) {
                            descriptionLabel = descriptionLabel + ", " + album;
                        }
                        if (foundYear) {
                            descriptionLabel = descriptionLabel + ", " + year;
                        }
                    } else if (!foundAlbum) {
                        if (foundYear) {
                            descriptionLabel = descriptionLabel + year;
                        }
                    } else {
                        descriptionLabel = descriptionLabel + album;
                        if (foundYear) {
                            descriptionLabel = descriptionLabel + ", " + year;
                        }
                    }
                    title = descriptionLabel + ")";
                }
                if (item.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String itemUrl = item.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound. When write-storage permission is already granted (0 is
     * PERMISSION_GRANTED), the sound is set at once; otherwise the system prompt appears, preceded
     * by an explanation dialog when the platform asks for a rationale. permissionCode is the menu
     * id and is also the request code.
     */
    private void requestStoragePermission(int permissionCode, int trackIndex) {
        permissionRequestCode = permissionCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; any answer other than
                        // OK drops the pending request.
                        switch (which) {
                            case -2:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The field is used because it still holds the code stored on
                                // entry.
                                ActivityCompat.requestPermissions(Audio460031.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            }
        } else {
            // Permission already held: the menu id picks the RingtoneManager type, and the pending
            // values are cleared at once since no callback will follow.
            switch (permissionCode) {
                case RINGTONE_MENU_ID:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_MENU_ID:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_MENU_ID:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not change system settings. After confirmation it opens the
     * system screen for this package under request code 50; the menu id and track stay stored
     * until onActivityResult.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        permissionRequestCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open for this app only.
                        intent.setData(Uri.parse("package:com.cyrezo.mp3"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; back or an
     * outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Hands the freshly loaded playlist to the service, keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.init();
                // When the service's playlist is not the old one but isSameAs the new one, the
                // service's track index is carried over: the stored index if its item still equals
                // the service's current item, else the item's position in the new list found by
                // equality and then by URI.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but its item at 4 is not the current item;
                    // the current item is not found by equality but its URI sits at 6, so index 6
                    // is used.
                    if ((currentTrackIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An invalid result such as -1 leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the player's state whenever the service held any
                // playlist. Only the early return above keeps a different service playlist in
                // place.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False for a null or empty name or an unbound cache service; otherwise true only if a
        // file exists at the path the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the playlist into it, then scrolls back to
     * the saved position. Once the service is bound it also honours a pending autoplay index or
     * startPlaybackPending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460031));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts if the service is stopped, or if it
                // is paused on a different playlist; a paused same playlist stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !wasPlaying) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fallback order: stored preference, then the playlist's mode, then the service's, then OFF.
     * getSharedPreferences does not return null and the stored value defaults to OFF, so the
     * preference normally decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // setRepeatMode stores the enum's name(), which valueOf reads back; any other stored
            // text makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // Stored under PLAYLIST_MODE by setShuffleMode; missing means SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences(0) is this activity's private preference file (0 is MODE_PRIVATE); a
        // missing value scrolls to the top.
        SharedPreferences appPrefs = getPreferences(0);
        if (appPrefs != null) {
            int listIndex = appPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 (no fully visible row, such as an empty list) is stored as 0. The playlist's
            // state name and current index are written alongside it, and commit writes
            // synchronously.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences appPrefs = getPreferences(0);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
                if (item.isCacheable()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
                    menu.add(DELETE_CACHED_ITEM_MENU_ID, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ITEM_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460031_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // lookup for pendingItem.
                case TRACK_INFO_MENU_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO_ASYNC);
                        }
                    }
                    break;
                // Without write-settings permission the settings screen comes first, and the
                // storage step follows from onActivityResult.
                case RINGTONE_MENU_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_MENU_ID, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_MENU_ID, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_MENU_ID, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU_ID, position);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND_MENU_ID, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_MENU_ID, position);
                        }
                    }
                    break;
                case SHARE_ITEM_ID:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // describeItem's text is used unless it is empty, in which case a
                                // generic listening message with the app name is sent.
                                String itemText = describeItem(audioItem);
                                String shareText = itemText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : itemText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Cache-and-play builds a PendingIntent asking AudioService to play this position,
                // with the playlist id, the manager's action prefix and a second PendingIntent
                // that reloads the saved playlist file. Each gets its own code from
                // RequestCodes.next(). The bound cache service downloads with that intent
                // attached; otherwise a DOWNLOAD intent with AUTOPLAY true goes to the service.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.cyrezo.mp3.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio460031_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cyrezo.mp3.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio460031_PlaylistManager.createLoadIntent(this, "Audio460031_playlist.json");
                            playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Caches without playing: the bound cache service downloads directly, or a
                // DOWNLOAD intent with AUTOPLAY false is sent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case DOWNLOADED_ITEM_PLAY_MENU_ID:
                case CACHE_ITEM_PLAY_MENU_ID:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds.
                case 16:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the playing row the player is first rewound to 0. The cache entry's size is
                // set to 0 when the cache service is bound, and the list redraws whenever anything
                // was done.
                case DELETE_DOWNLOADED_ITEM_MENU_ID:
                    if ((audioService != null) && (playlist != null)) {
                        boolean stopped = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            stopped = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            stopped = true;
                        }
                        if (stopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case DELETE_CACHED_ITEM_MENU_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and plays its current index, so pressing
            // play switches the service to this list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if needed; playerConnection finishes the setup
            // when the binder arrives.
            Intent serviceIntent = new Intent("com.cyrezo.mp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Takes bindService's return value, so a failed bind leaves it false and is tried
            // again on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter();
            audioServiceFilter.addAction("com.cyrezo.mp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.cyrezo.mp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.cyrezo.mp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.cyrezo.mp3.broadcast.ERROR");
            // Intent matching requires every category an intent carries to be in the filter, so
            // DEFAULT is added to accept intents sent with it.
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter();
            setRingtoneFilter.addAction("com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.cyrezo.mp3.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter();
            playlistManagerFilter.addAction("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Shows pause and hides play only when asked for the playing state while the service holds
     * this playlist; otherwise play is shown. The buttons are found on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playOrPause) {
        boolean playing = false;
        if ((playOrPause) && (isPlaylistPlaying())) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when a lookup ends, possibly on a background thread. It clears the pending lookup at
     * once and posts the dialog work to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {

                        @Override
                        public final void run() {
                            // The progress dialog is removed rather than dismissed, so the next
                            // lookup builds it afresh.
                            removeDialog(GET_TRACK_INFO_ASYNC);
                            String shoutcastText = "";
                            // Compares by identity, so only the shared empty instance counts as no
                            // info. With info, the stream's song title goes under the item title,
                            // separated by a blank line, and a five-line status block is built.
                            if ((info != null) && (info != ShoutcastInfo.empty())) {
                                String lineSeparator = System.getProperty("line.separator");
                                String titleString;
                                if (info.getSongTitle().length() > 0) {
                                    titleString = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                                } else {
                                    titleString = audioItem.title;
                                }
                                trackInfoTitle = titleString;
                                // online != 0 picks the online or offline text; listener counts
                                // and bitrate fill the formatted lines.
                                shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator +
                                        getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            trackInfoShoutcast = shoutcastText;
                            // Streams and this path carry no artist, album or year, so those
                            // sections are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog triggers onPrepareDialog, which copies these fields into
                            // the dialog's views.
                            showDialog(GET_TRACK_INFO);
                            isNewHtml(audioItem.uri);
                        }
                    }
            );
        }
    }

    /**
     * Applies the mode to this playlist and separately to the service's, since they may be
     * different objects. On SHUFFLE the service's list is reshuffled unless hasSameOrder reports
     * it already matches ours. The mode is then committed to preferences, and a toast is shown
     * only for a non-empty message; menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in accentColor and SHUFFLE tints it normalColor; any other
     * value falls back to the SEQUENTIAL look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in accentColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the indicator and commits it under
     * REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GET_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(null)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears the flag, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_ASYNC:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running lookup and removes the dialog; with no
                        // task recorded, nothing is done.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_ASYNC);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Shows the no-current-track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first, so refreshList can restore it after expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, excluding the no-track string, plus the
                // current item's URL. Without a service track it uses describeItem on the
                // playlist's current item, and with no text at all a generic listening message
                // with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // After the mode is applied, these return false, so the item also reaches the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == GET_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post, because the ScrollView can scroll
                        // only after layout has measured the text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_ASYNC) {
            // Starts the lookup for pendingItem. Live streams fetch Shoutcast metadata unless the
            // URI matches lastBadHtml, assets are read through an AssetFileDescriptor, and
            // everything else goes through FileMetadataTask. Each path records its task in
            // pendingTask, so cancelling the progress dialog can stop it.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataFetchTask.ItemListener shoutcastCallback = new Audio460031PlaylistListener(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(shoutcastCallback);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A live stream whose URI last failed gets empty info straight away, without a
                    // new fetch.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoCallback metadataCallback = new Audio460031LoadCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(metadataCallback);
                    pendingTask = task;
                    try {
                        String fileName = audioItem.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio460031ShowDefaultInfo(this, audioItem));
                        }
                        return;
                    }
                }
                FileMetadataTask task2 = new FileMetadataTask(metadataCallback);
                pendingTask = task2;
                task2.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item (for example after a restore with nothing pending): the progress
            // dialog is dismissed with a toast that the info could not be had.
            if (handler != null) {
                handler.post(new Audio460031TrackInfoFailure(this));
            }
        }
    }

    private boolean isNewHtml(String newHtml) {
        // False for null or for the URI in lastBadHtml; equals(null) is false, so with no recorded
        // failure any non-null URI counts as new.
        return (newHtml != null) && (!newHtml.equals(lastBadHtml));
    }

    /**
     * The lookup behind the progress dialog is over, so it is neither saved nor cancelled again.
     */
    void finishTrackInfoFetch() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A new item's info opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog left from an earlier item, so the next showDialog builds it afresh.
     */
    void dismissTrackInfoDialog() {
        removeDialog(GET_TRACK_INFO);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the age limit in milliseconds
     * goes with the request.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.cyrezo.mp3.Audio460031.PlaylistManager.action.LOAD", null, this, Audio460031_PlaylistManager.class);
        loadIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460031_playlist.json");
        loadIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A value of -1 leaves the controls bar's background unchanged, but the text color is
        // still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio460031_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated layout keep its own root id.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getDefaultColor(this);
        }
        boolean hasTrackInfo;
        if (savedInstanceState != null) {
            // A saved pending item means a lookup must resume, so it counts as having track info.
            hasTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString(STORE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STORE_PENDING_ITEM);
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STORE_SCROLL_POSITION, 0);
            // The restored title text goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            hasTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        if (!Audio460031_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460031_track_types, R.array.Audio460031_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start reloads the saved playlist only if it is older than 24 hours
                // (86400000 ms = 24 × 60 × 60 × 1000); when track info is shown or pending, the
                // limit passed is 0.
                loadPlaylistIfStale(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built here from the files, titles, descriptions and
                // types arrays, with the stored modes and the class name as id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio460031/playlist_6";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio460031_track_files, R.array.Audio460031_track_titles, R.array.Audio460031_track_descriptions, R.array.Audio460031_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the saved flags
            // stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio460031_track_types, R.array.Audio460031_track_files);
            }
            if (Audio460031_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The playlist goes through the manager's static current-playlist slot, which is set just
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyrezo.mp3.Audio460031.PlaylistManager.action.SAVE", null, this, Audio460031_PlaylistManager.class);
        saveIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460031_playlist.json");
        Audio460031_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * -1 means the text color comes from the toolbar theme; any other value is used as is.
     * accentColor falls back to normalColor when no toolbar theme resolves.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                normalColor = textColor;
            }
        } else {
            normalColor = textColor;
        }
        accentColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Final step of setting a sound. It checks external storage, a valid track, that the track is
     * not a live stream and, for the phone ringtone, a phone radio, then sends the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService. Each failed check shows
     * a toast instead.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then hands the playlist to the service and sends PLAY for the
     * index. Nothing is sent without a service or if the adapter has no item at that index. If the
     * service is not bound, the play intent is also used to bind, and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private void setTrackTitle(String title) {
        // Also kept in statusText, so the title is saved and restored across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager's current playlist with one built from this screen's key and stored modes,
     * then sends an EXPAND request carrying the four track resource array ids and the file name,
     * with a save after expanding. The result arrives as PLAYLIST_EXPANDED; the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cyrezo.mp3.Audio460031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460031_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio460031/playlist_6";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio460031_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460031_track_files);
        expandIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460031_track_titles);
        expandIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460031_track_descriptions);
        expandIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460031_track_types);
        expandIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460031_playlist.json");
        expandIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds this screen's playlist, in any playback state; this decides
        // whether controls and broadcasts apply to this screen.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, a device
        // without a phone radio, means no.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item in each submenu that matches the stored shuffle and repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            int itemId;
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            int itemId;
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults[0] == 0 is PERMISSION_GRANTED; an empty array, as after an interrupted
        // request, counts as denied. The track comes from pendingTrackIndex, stored by
        // requestStoragePermission, and both pending values are cleared afterwards.
        switch (requestCode) {
            case RINGTONE_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_MENU_ID:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status decides: EXPANDED expands again,
        // SAVED reloads if older than 24 hours.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio460031_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress view; if the menu is not
        // built yet, the request is remembered.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        // Stops the timer and forces the time visible, since the last tick may have hidden it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the seek bar each call, since onStop drops it. While the service holds this
     * playlist it enables seeking, sets the maximum to the duration, refreshes the title and
     * times, and restarts the one-second poll when playing; otherwise it resets everything to 0:00
     * with the no-track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it is the placeholder, so
                    // text already set by broadcasts stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String posStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posStr = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTimeText(posStr);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. It seeks only on user drags, and only
                // while the service still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and stops blinking; the service reference is dropped so no
        // later callback uses it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause, so refreshList can scroll back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio460031_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped; setTrackTitle and updatePlaybackUi look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // The pending item is saved only when a lookup is running; onCreate restarts it from this
        // key.
        if (pendingItem != null) {
            saveState.putParcelable(STORE_PENDING_ITEM, pendingItem);
        }
        saveState.putString(STORE_LAST_BAD_HTML, lastBadHtml);
        saveState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists; otherwise the key is left out and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt(STORE_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        saveState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        saveState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        saveState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        saveState.putString(TRACK_INFO_YEAR, trackInfoYear);
        saveState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
