/*
 * Shows a playlist of audio tracks and controls playback through AudioService, which it binds to,
 * while AudioCacheService tracks the download and cache state of each track. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio460032_PlaylistManager, which hands it back through its shared playlist slot and a local
 * broadcast. The seek bar, times, title, play/pause buttons and the shuffle and repeat icons are
 * refreshed from the bound service and from its state broadcasts. Each row's context menu offers
 * track info, caching, sharing, or setting the track as a ringtone, notification or alarm sound
 * after permission checks.
 */
package com.cyrezo.mp3;

import android.Manifest;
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
import android.content.pm.PackageManager;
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
import android.text.format.DateUtils;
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

/**
 * Serves as its own click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so a row tap arrives in onItemClick and a long press builds its menu in
 * onCreateContextMenu.
 */
public class Audio460032 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; preparing
     * DIALOG_PROGRESS starts the info fetch, whose result removes that dialog and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group while each item's id
     * carries the playlist position, so every group id must stay distinct for the switch to tell
     * actions apart.
     */
    private static final int MENU_GROUP_DEFAULT_RINGTONE = 1;
    private static final int MENU_GROUP_DEFAULT_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_DEFAULT_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_UPDATE = 12;
    private static final int MENU_GROUP_EVICT = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME_PLAYBACK = 15;
    private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int MENU_GROUP_PLAY_POSITION_ZERO = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Request codes used both for the storage permission request and for the pending action kept
     * while the write-settings screen is open; each code selects the RingtoneManager type set once
     * access is granted. PERMISSION_REQUEST_WRITE_SETTINGS identifies the settings-screen result
     * in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_ACCESS_PHONE_STATE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_ACCESS_PHONE_STATE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ACCESS_PHONE_STATE_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this screen shares it; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
    private static boolean defaultEnabled = true;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getDefaultColor, and both share
     * paths pass it to AppInfo.getAppName when building the fallback share text.
     */
    int defaultTitleRes = -1;
    /**
     * Together these hold a pending set-sound request across the rationale dialog, the settings
     * screen and the permission callbacks; -1 means none is pending, and each grant, refusal and
     * cancel path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether the service's now-playing text may overwrite the title.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * A new task starts each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask syncTask;
    private int toolbarColor;
    /**
     * activeColor tints the transport buttons and texts, inactiveColor the shuffle and repeat
     * indicators when those modes are off; both start as white with alpha 0xdf (223 of 255) until
     * applyThemeColors replaces them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true once the connection is live, bindRequested as soon as bindService is
     * called, so onStart does not bind twice while a connection is pending and onStop still
     * unbinds a bind that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Holds the return of bindService, so true means the bind was accepted; onStop unbinds only
     * when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Switches for the context-menu entries and the share action; onContextItemSelected checks
     * them again before acting on a choice.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Local broadcasts from the audio service, the ringtone service and the playlist manager
     * arrive through it; each receiver field is null whenever that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheBinding cacheBinder;
    /**
     * Visibility to apply on the blinker's next tick, flipped after each one.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted from the fetch callbacks
     * run on the main thread after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Content of the track-info dialog; onPrepareDialog binds these fields, onSaveInstanceState
     * stores them and onCreate restores them, so after recreation the dialog reappears with the
     * same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; it is set before the progress dialog shows and cleared
     * once a result or failure arrives, and it is saved so a recreated activity can run the fetch
     * again.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Text of the last failed info lookup; isNewHtml compares a stream's uri with it to choose
     * between fetching and showing default info. It is volatile, so writes from one thread are
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Rotation of the default display as read in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * True when the playlist must come from the playlist manager rather than be built in place; it
     * drives saving in onStop, reloading in onRestart and whether the refresh menu entry exists.
     */
    private boolean playlistExpandable = false;
    /**
     * Deferred play requests: autoPlayTrackIndex comes from the AutoPlayTrack intent extra with -1
     * for none, and each request is consumed once both the service and a playlist are present.
     */
    private boolean playFirstTrack = false;
    private int autoPlayTrackIndex = -1;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingConfigFlag;
    /**
     * Refresh menu item whose action view shows progress; null before the menu is built or when
     * the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should show once the menu exists: showRefreshAction sets it when
     * refreshItem is still null, and onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Keeps the refresh entry in the options menu; saved and restored with the instance state.
     */
    private boolean needRefreshAction = false;
    /**
     * True while the track-info dialog should be on screen; its two buttons clear it.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so they are
     * found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when both describe the same list, after which changes here act on the object the
     * service plays.
     */
    private Playlist playlist;
    /**
     * Runs each time the playback service binds: it refreshes the controls, reconciles this
     * playlist with the service's, then consumes any deferred play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder and its serviceRef gives the service; the checks
            // that follow also allow for a null result.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is already paused on this playlist, the time display resumes
            // blinking so the paused look survives rebinding.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service holds a non-empty list that is the same as this one, that instance is
            // adopted; if the service holds another non-empty list it is left untouched; only a
            // null or empty service list is replaced by this one.
            if (playlist != null && audioService != null) {
                Playlist apl = audioService.getPlaylist();
                if (apl != null && apl.size() != 0) {
                    if (playlist.isSameAs(apl)) {
                        // Adopting the service's instance shares its current index and state, and
                        // the adapter is pointed at it so rows show that state.
                        playlist = apl;
                        // startIndex is reset to 0 and auto-play turned off here, as at every
                        // point where this screen hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(apl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play index wins over playFirstTrack, and both are cleared so
                // the request runs once; e.g. AutoPlayTrack 3 plays position 3 and leaves
                // autoPlayTrackIndex at -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Icons are redrawn after connecting because getShuffleMode and getRepeatMode may fall
            // back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is resolved the same way as the audio service through
            // LocalBinder.serviceRef.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is pointed at audio_cache.dat, then mergeAndDelete is called with this
            // screen's own cache file name; the sync task is started only after both calls.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460032_" + "cache.dat");
            // A fresh CacheSyncTask reconciles cache records with the playlist on every connect;
            // onStop cancels it.
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {

                @Override
                public void run() {
                    // Each tick flips the time view's visibility; with blinkOn starting false the
                    // first tick hides the time, the next shows it, and so on. stopBlinking stops
                    // the timer and makes the view visible again.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn
                                ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Polls the service's position once a second; it reschedules itself only while isPlaying() is
     * true, so polling ends on pause or stop and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the bar is still given -1, which
                    // SeekBar clamps to its minimum, and the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar ties the next tick to that view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared parentLookup.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The screen's layout; onCreate inflates the control bar into its ViewStub afterwards.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics, alongside the title from
        // getActivityTitleForAnalytics.
        return "Audio";
    }


    /**
     * Builds the controls and list, restores dialog and playlist state, then either asks the
     * playlist manager for the list or builds it from resources. Services are bound later in
     * onStart, so a playlist built here reaches the service only when onServiceConnected runs.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio460032_activity_title);
        // The control bar lives in a ViewStub; setInflatedId(-1) is View.NO_ID, so the inflated
        // root keeps the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Each control present gets this activity as click listener, and onClick dispatches by
        // view id; the play and pause buttons are cached for updatePlayPauseButtons.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout of itself on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as unset.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getDefaultColor(this);
        }

        // The local flag also turns true when a fetch was in flight, so that case counts as an
        // open dialog when choosing the load age below; the field keeps only the saved flag.
        boolean showingTrackInfo = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Restores the text of the last failed lookup so isNewHtml keeps comparing against it.
            this.lastBadHtml = savedState.getString("LastBad7Html");
            // If the managed progress dialog is restored by the framework, onPrepareDialog runs
            // again and restarts the fetch for this track.
            pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // A saved status is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores whether progress was waiting for the menu, whether the refresh entry is
            // needed, and whether the list is expandable.
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack index can start playback from a fresh start.
        playFirstTrack = false;

        // When the manager is idle, this screen decides how to get the list; when it is already
        // loading or expanding, its broadcast will deliver the list, so only flags and progress
        // are set here.
        if (!Audio460032_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460032_track_types, R.array.Audio460032_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, unless track info was
                // showing or being fetched, in which case 0 is passed.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays, using the
                // saved shuffle and repeat modes and this class's name as the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio460032/playlist_7";
                expander = expander.withResources(this,
                        R.array.Audio460032_track_files,
                        R.array.Audio460032_track_titles,
                        R.array.Audio460032_track_descriptions,
                        R.array.Audio460032_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();
                // The adapter is created now; the service is not bound yet, so any auto-play waits
                // for onServiceConnected.
                refreshPlaylistView();
            }

        } else {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460032_track_types, R.array.Audio460032_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion runs, progress is shown, or deferred until the menu exists.
            if (Audio460032_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display of the window service.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Binds both services and registers the three local receivers; each step is guarded so
     * repeated calls do not bind or register twice, and onStop undoes each of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 0 is sent as the binding intent; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.cyrezo.mp3.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A refused bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // One receiver covers state, now-playing text, position, track and error broadcasts
            // from the audio service.
            IntentFilter filter = new IntentFilter("com.cyrezo.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrezo.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrezo.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrezo.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService, the service started by setRingtoneOrSound.
            IntentFilter filter = new IntentFilter("com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrezo.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Results of load, save and expand requests sent to the playlist manager, plus its
            // errors.
            IntentFilter filter = new IntentFilter("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the state from whatever service reference is held; onServiceConnected refreshes
        // again once the bind completes.
        refreshPlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable list is brought up to date: an EXPANDED
     * status triggers a new expansion and a SAVED status a reload with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio460032_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Each managed dialog is built once per id and reused by showDialog until removeDialog
     * discards it, while onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Inflated without a parent and kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll offset from.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(null).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    // Both the OK button and a cancel clear the flag, so the dialog is not
                    // reopened after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_PROGRESS:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch and forgets the pending track, so neither a late result
            // nor a recreation reopens the info; removeDialog makes the next request build a fresh
            // progress dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_PROGRESS);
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

    /**
     * For DIALOG_TRACK_INFO it binds the trackInfo fields and hides each section whose value is
     * null or empty; for DIALOG_PROGRESS it starts the fetch whose result closes the progress and
     * opens the info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text, all shown or hidden
                // together, so an empty field leaves no orphan heading; the album, year, stats and
                // description sections follow the same pattern.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Only showTrackInfo fills this field, for streams with stats; the other paths set
                // it to the empty string, which hides the section.
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_PROGRESS:
            // pendingTrack is read once into a final local so the posted runnables below can use
            // it.
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams and stored tracks take different fetchers: streams ask the server
                // for stats, others read the file's metadata.
                if (track.type.isLiveStream()) {
                    // A stream whose uri differs from lastBadHtml is fetched; one matching it gets
                    // default info posted at once instead.
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        // The listener reports back to this activity; the task is stored so a
                        // cancel of the progress dialog or onDestroy can stop it.
                        MetadataFetchTask.ItemListener listener = new Audio460032PlaylistListener(this, track);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(track.uri);
                    } else {
                        handler.post(new Audio460032ShowDefaultInfo(this, track));
                    }
                } else {
                    this.pendingTrack = track;
                    TrackInfoCallback listener = new Audio460032LoadCallback(this, track);
                    // Bundled assets are opened through AssetManager, prefixed with the playlist
                    // folder when one is set; e.g. folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String source = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                source = folder + "/" + source;
                            }
                            // openFd throws an IOException when the asset is missing or cannot be
                            // opened as a descriptor, which the catch below turns into an error
                            // notice.
                            AssetFileDescriptor fd = getAssets().openFd(source);
                            assetTask.execute(fd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            // The fetch is abandoned, so nothing is cancelled or restarted for it
                            // later.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                // Posting defers removeDialog and showDialog until this
                                // onPrepareDialog call has returned.
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS);
                                                String msg1 = getString(R.string.could_not_get_track_data_no_link);
                                                String delim = System.getProperty("line.separator");
                                                // The notice puts the message and the uri on
                                                // separate lines with a blank line between them, and
                                                // it becomes both lastBadHtml and the dialog
                                                // description.
                                                String html = delim + msg1 + delim + delim + track.uri + delim;
                                                lastBadHtml = html;
                                                trackInfoTitle = track.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = html;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Non-asset tracks are read by FileMetadataTask from their uri.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(track.uri);
                    }
                }
            } else {
                // With no pending track, e.g. a progress dialog restored after its track was
                // cleared, an unknown-track notice is shown instead.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    String html = getString(R.string.getting_track_data_no_data, getString(R.string.unknown_track));
                                    lastBadHtml = html;
                                    trackInfoTitle = getString(R.string.unknown_track);
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = html;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                    );
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * The fetch behind the progress dialog is over, so it is neither cancelled nor restarted
     * after a recreation.
     */
    static void hideProgress(Audio460032 activity) {
        // Only the task and pending track are cleared here; the progress dialog itself is closed
        // separately through removeDialog.
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
    }

    /**
     * onPrepareDialog binds the trackInfo fields to the dialog's views when showDialog runs; new
     * info is shown from its top.
     */
    static void bindTrackInfo(Audio460032 activity) {
        // Only the scroll offset is reset; the trackInfo text fields are left as they are.
        activity.trackInfoScrollY = 0;
    }

    /**
     * A track-info dialog left from an earlier track is dropped, so showDialog builds it afresh
     * and onPrepareDialog sets each section's visibility from the new fields.
     */
    static void updateInfoVisibility(Audio460032 activity) {
        // onCreateDialog inflates a new trackInfoView the next time the info dialog is shown.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Takes the fetched track and optional stream stats; the fetch state is cleared at once and
     * the switch from progress to info dialog is posted to the main thread.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            // != compares identity, so a stats object counts as empty only when it
                            // is the very instance empty() returns.
                            if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                                String delim = System.getProperty("line.separator");
                                // With a reported song title, the dialog title is the track title,
                                // a blank line, then the song title; otherwise it is the track
                                // title alone.
                                trackInfoTitle = (shoutcast.getSongTitle().length() > 0 ? track.title + delim + delim + shoutcast.getSongTitle() : track.title);
                                // A non-zero online value selects the online status text.
                                String status = getString(shoutcast.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                // The stats text is the status line, then listener counts, peak,
                                // maximum and bitrate, one per line.
                                trackInfoShoutcast = status + delim
                                        + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners)
                                        + delim
                                        + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)
                                        + delim
                                        + getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
                                        + delim
                                        + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                            } else {
                                trackInfoTitle = track.title;
                                trackInfoShoutcast = "";
                            }
                            // Stream info carries no artist, album or year, so those sections are
                            // hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(track.uri);
                        }
                    }
            );
        }
    }

    /**
     * The share item becomes an always-visible action when enabled and is removed otherwise; the
     * refresh item is kept only while needRefreshAction holds, and a progress request that came
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Handled items return true; the shuffle cases leave handled false, so those selections also
     * reach super.onOptionsItemSelected, and the repeat cases count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            handled = true;
            // The scroll position is saved before expanding so the list returns to it when the
            // expanded playlist arrives.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                // Playback is stopped by sending the service's stop action to its own class.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.share:
            handled = true;
            String text = "";
            // The share text prefers what the service plays: listening_to with the now-playing
            // text, then a space and the track uri; e.g. text "Song" and uri u give
            // listening_to("Song") followed by " u".
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem track = playlist.getCurrentItem();
                text = describeTrack(track);
            }
            // The app name is the last resort when nothing else produced text.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(shareIntent);
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and stores the mode's
     * name under REPEAT_MODE, which getRepeatMode reads first; commit writes the preference
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMesg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMesg != null && toastMesg.length() > 0) {
            showToast(toastMesg);
        }
    }

    /**
     * The local list is shuffled first; the service's list is shuffled only when its order differs
     * from the local one, so a shared instance is not shuffled twice. Without a local playlist the
     * service's list is not reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMesg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist apl = null;
        if (audioService != null) {
            apl = audioService.getPlaylist();
        }
        if (apl != null) {
            apl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // hasSameOrder is true after the local shuffle when both references are the same
                // object, which skips a second shuffle.
                boolean same = playlist == null ? true : apl.hasSameOrder(playlist);
                if (!same) {
                    apl.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMesg != null && toastMesg.length() > 0) {
            showToast(toastMesg);
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; a repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result code is not used; canWriteSettings is asked directly, and a granted access with a
     * pending request moves on to the storage check, while a refusal drops the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionPosition != -1) {
                    setAsWithPermissionCheck(permissionRequestCode, permissionPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant resumes the pending set-sound for the stored position; an empty results array, which
     * the platform gives when the request is interrupted, counts as denied. Every outcome clears
     * the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
        case PERMISSION_REQUEST_ACCESS_PHONE_STATE_RINGTONE:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                int position = permissionPosition;
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_ACCESS_PHONE_STATE_NOTIFICATION:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                int position = permissionPosition;
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ACCESS_PHONE_STATE_ALARM:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                int position = permissionPosition;
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
            break;
        }
        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    /**
     * Second gate after write-settings: WRITE_EXTERNAL_STORAGE. If granted, the request code
     * chooses the sound type and runs at once; otherwise a rationale comes first when the platform
     * asks for one, and the answer arrives in onRequestPermissionsResult.
     */
    private void setAsWithPermissionCheck(final int requestCode, int position) {
        this.permissionRequestCode = requestCode;
        this.permissionPosition = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored permissionRequestCode equals requestCode here, set at the
                            // top of this method.
                            ActivityCompat.requestPermissions(Audio460032.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        default:
                            // denied, cancelled or bad choice
                            permissionRequestCode = -1;
                            permissionPosition = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // cancelled
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, listener, canceller);

            } else {
                ActivityCompat.requestPermissions(Audio460032.this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // A code outside the three cases does nothing, but the pending pair is still cleared.
            switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_PHONE_STATE_RINGTONE:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_ACCESS_PHONE_STATE_NOTIFICATION:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ACCESS_PHONE_STATE_ALARM:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionPosition = -1;
        }
    }

    /**
     * From Android M on, writing system settings needs a user toggle in a settings screen; OK
     * opens that screen for this package, and onActivityResult resumes with the stored code and
     * position.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        this.permissionRequestCode = requestCode;
        this.permissionPosition = position;
        DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri names this app so the settings screen opens on its own
                    // toggle.
                    Uri uri = Uri.parse("package:com.cyrezo.mp3");
                    intent.setData(uri);
                    startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    // denied, cancelled or bad choice
                    permissionRequestCode = -1;
                    permissionPosition = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                // cancelled
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, listener, canceller);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE versus BUTTON_NEGATIVE; back or an outside touch goes to the canceller.
     */
    private void showChoiceDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener canceller) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(canceller).create().show();
    }

    /**
     * One Toast is reused and its text replaced, so quick toggles update the same toast.
     */
    private void showToast(String toastMesg) {
        if (toastMesg != null && toastMesg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMesg);
                toast.show();
            }
        }
    }

    /**
     * -1 means the active color comes from the toolbar theme's text color, left unchanged when no
     * toolbar theme resolves; any other value is used as is. inactiveColor starts equal to
     * activeColor and becomes the theme's accent when a toolbar theme exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int tbrThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbrThemeId != 0) {
                int tbrColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbrThemeId));
                activeColor = tbrColor;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int tbrThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbrThemeId != 0) {
            Context icolor = ThemeUtils.getThemedContext(this, tbrThemeId);
            inactiveColor = ThemeUtils.getAccentColor(icolor, activeColor);
        }
        // Transport buttons and texts take activeColor, the shuffle and repeat indicators
        // inactiveColor; SRC_IN keeps each icon's shape and replaces its color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
           iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * A -1 swatch keeps the current bar background; color is passed on, so -1 there also falls
     * back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout tbc = (LinearLayout) findViewById(R.id.music_controls);
            if (tbc != null) {
                tbc.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for a track; e.g. title "T", artist "A" and year "Y" give "T (A, Y)",
     * and a track with a URL gets " " plus its uri appended. With no title only the uri is used,
     * and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem info) {
        String result = "";
        if (info != null) {
            String title = info.title;
            if (title != null && title.length() > 0) {
                String artist = info.artist;
                String album = info.album;
                String year = info.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String temp = title + " (";
                    if (haveArtist) {
                        temp += artist;
                        if (haveAlbum) {
                            temp += ", " + album;
                        }
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    } else if (haveAlbum) {
                        temp += album;
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    } else if (haveYear) {
                        temp += year;
                    }
                    temp += ")";
                    title = temp;
                }
                if (info.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += info.uri;
                }
                result = title;
            } else {
                String url = info.uri;
                if (url != null && url.length() > 0) {
                    result = info.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or 0 with no
     * playlist; prev and next move the service only when it plays this list, otherwise just the
     * local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, only the local selection moves and
                // the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and announces the new state
                // in a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every item's id is the row position, which onContextItemSelected reads back; cache actions
     * appear only for cacheable tracks, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                if (track.isCacheable()) {
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD_UPDATE, position, 0, R.string.audio_context_menu_add_to_cache);
                    menu.add(MENU_GROUP_EVICT, position, 0, R.string.audio_context_menu_cancel_caching);
                    menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(MENU_GROUP_DEFAULT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_DEFAULT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_DEFAULT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a row position from this menu, so the superclass handles it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track = null;
        Intent intent;
        Intent cacheIntent;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean handled = true;
        Intent result = null;
        switch (groupId) {
        // Setting pendingTrack before showDialog lets onPrepareDialog start the fetch for this
        // track.
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                track = playlist.getItem(position);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;
        // Setting a sound needs write-settings access first and storage permission second; the
        // position is carried through both steps.
        case MENU_GROUP_DEFAULT_RINGTONE:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setAsWithPermissionCheck(PERMISSION_REQUEST_ACCESS_PHONE_STATE_RINGTONE, position);
                } else {
                    requestWriteSettings(PERMISSION_REQUEST_ACCESS_PHONE_STATE_RINGTONE, position);
                }
            }
            break;
        case MENU_GROUP_DEFAULT_NOTIFICATION_SOUND:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setAsWithPermissionCheck(PERMISSION_REQUEST_ACCESS_PHONE_STATE_NOTIFICATION, position);
                } else {
                    requestWriteSettings(PERMISSION_REQUEST_ACCESS_PHONE_STATE_NOTIFICATION, position);
                }
            }
            break;
        case MENU_GROUP_DEFAULT_ALARM_SOUND:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setAsWithPermissionCheck(PERMISSION_REQUEST_ACCESS_PHONE_STATE_ALARM, position);
                } else {
                    requestWriteSettings(PERMISSION_REQUEST_ACCESS_PHONE_STATE_ALARM, position);
                }
            }
            break;
        // Shares describeTrack's text for the chosen row through a plain-text ACTION_SEND.
        case MENU_GROUP_SHARE:
            if (shareMenuEnabled) {
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        String text = describeTrack(track);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                        }
                        result = new Intent(android.content.Intent.ACTION_SEND);
                        result.setType("text/plain");
                        result.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (result != null) {
                    this.startActivity(result);
                }
            }
            break;
        // Starts playback at the chosen position.
        case MENU_GROUP_PLAY:
        case MENU_GROUP_RESUME_PLAYBACK:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause, stop and restart act only when this list is the service's and the chosen row is
        // its current track.
        case MENU_GROUP_PAUSE_PLAYBACK:
            if (audioService != null && playlist != null) {
                boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (sameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case MENU_GROUP_STOP_PLAYBACK:
            if (audioService != null && playlist != null) {
                boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (sameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // On the current track the service seeks to 0; in both cases the cache service's size for
        // that uri is set to 0, and the rows are redrawn when anything changed.
        case MENU_GROUP_PLAY_POSITION_ZERO:
            if (audioService != null && playlist != null) {
                boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                boolean changed = false;
                if (sameTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Builds a PendingIntent that plays this position through the service once the download
        // ends, carrying the playlist id, manager prefix, title and a second PendingIntent that
        // reloads the saved playlist file. Fresh request codes from RequestCodes.next keep these
        // PendingIntents from matching and replacing earlier ones.
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
               track = playlist.getItem(position);
                if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist apl = playlist;
                    String title = track.title;
                    intent = new Intent("com.cyrezo.mp3.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", position);
                    intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                    if (apl != null) {
                        intent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID", apl.id);
                    }
                    intent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio460032_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                         intent.putExtra("com.cyrezo.mp3.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio460032_PlaylistManager.createLoadIntent(this, "Audio460032_playlist.json");
                    PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    intent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT", load);
                    PendingIntent play = PendingIntent.getService(this, requestCode, intent, 0);
                    if (play != null) {
                        // Without a bound cache service the download is requested through a
                        // DOWNLOAD intent to AudioCacheService with auto-play on.
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true, play);
                        } else {
                            cacheIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT", play);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Caches the track without playing it afterwards, directly or by intent when the cache
        // service is not bound.
        case MENU_GROUP_DOWNLOAD_UPDATE:
            if (playlist != null) {
                track = playlist.getItem(position);
                if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(track.uri);
                    } else {
                        cacheIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        // Needs a bound cache service; otherwise nothing happens.
        case MENU_GROUP_EVICT:
            if (playlist != null && cacheService != null) {
                track = playlist.getItem(position);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            break;
        // Deletes the cached copy, directly or through a DELETE intent when the cache service is
        // not bound.
        case MENU_GROUP_DELETE:
            if (playlist != null) {
                track = playlist.getItem(position);
                if (track != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(track.uri);
                    } else {
                        cacheIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", track.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onContextItemSelected(item);
    }


    /**
     * Saves the scroll position and playback index on every pause so restoreListScroll can return
     * to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfigFlag = false;
    }

    /**
     * Undoes onStart in order: saves an expandable list while the manager is idle, cancels the
     * sync task, unbinds both services, unregisters the receivers, drops cached views and hides
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio460032_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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
        // Cleared so the next refresh looks these views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Retries loading the ad into the same container once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info fetch is cancelled and the blinker stopped before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingConfigFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the live view only while it is showing;
     * otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Seeds the manager's shared slot with a playlist built without the resource arrays, carrying
     * the key, modes and id, then asks the manager to expand from those arrays and save the result
     * to the JSON file; PLAYLIST_EXPANDED delivers the list back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrezo.mp3.Audio460032.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460032_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The key and playlistId match the values used in onCreate, so an expanded list and a
        // locally built one compare the same way.
        expander.key = "Audio460032/playlist_7";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio460032_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460032_track_files);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460032_track_titles);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460032_track_descriptions);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460032_track_types);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME",
                "Audio460032_playlist.json");
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The first call creates the adapter and later calls swap its playlist; the scroll is
     * restored, then a deferred play request is consumed if the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460032));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
                // An auto-play request plays only if the service is stopped, or paused on a
                // different playlist. The index is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (playFirstTrack) {
                // playFirstTrack plays position 0 under the same rule and is cleared below; with
                // neither request the method returns before that.
                boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstTrack = false;
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track when it is the same playlist.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service plays a list that neither matches the current one nor is the same as the
        // new one, the service is left alone; otherwise the new list's index is aligned with the
        // service's current item and the service takes the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist apl = audioService.getPlaylist();
            if (apl != null) {
                Playlist.init();
                if (!apl.matches(playlist)) {
                    if (!apl.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = apl.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise that item is searched in the new list, first
                    // as an item and then by its uri.
                    if (index == -1 || !AudioItem.areSame(apl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, whether or not the index
                // was aligned.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the local index, then starts the play action for that position; the track is read
     * through the adapter, so without an adapter, a track or a service nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so setTrackTitle looks the view up again after the switch.
            trackTitleView = null;
            // An unbound service is bound with the same play intent so onServiceConnected
            // refreshes the controls; a bound one is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same list as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Sends the maximum age as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cyrezo.mp3.Audio460032.PlaylistManager.action.LOAD",
            null, this, Audio460032_PlaylistManager.class);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME",
            "Audio460032_playlist.json");
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, 0 when none was saved;
     * getPreferences uses this activity's own preference file.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The playlist is placed in the manager's shared slot before SAVE is sent, so the manager
     * saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrezo.mp3.Audio460032.PlaylistManager.action.SAVE",
                null, this, Audio460032_PlaylistManager.class);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME",
                "Audio460032_playlist.json");
        Audio460032_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0 is
     * stored instead; the playback state and current index are saved with it.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * When the service plays this list, the seek bar gets the duration as max, the current
     * position, times and title, polling starts if playing, and a touch listener seeks; otherwise
     * every control returns to the idle look.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when the view is not cached, no
                    // status is set or the status is the no_track text, so an error message shown
                    // earlier survives the refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    pos = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    String totalTime = pos != -1 ? TimeFormat.format(pos) : "0:00";
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                                // Only touches seek, so the service is not sent back positions
                                // that this code itself set on the bar.
                                if (fromTouch && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {}
                        }
                );
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                boolean isPlaying = false;
                updatePlayPauseButtons(isPlaying);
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

    /**
     * Exactly one of play and pause is visible; pause shows only while the service plays this
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean usePausePlay = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePausePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePausePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blinker is stopped only when the time view has been looked up; the view is then left
     * visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the text as statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Expanding the refresh item's action view shows progress; without the item,
     * startProgressWhenReady stays true until onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        boolean waiting = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waiting = false;
        }
        startProgressWhenReady = waiting;
    }

    /**
     * Collapses the progress view and drops any deferred request for it.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shared preference file holding the shuffle and repeat modes, separate from this activity's
     * getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the local playlist, then the service, then SEQUENTIAL are used
     * only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The stored string defaults to SEQUENTIAL's name, and valueOf needs it to be an exact
     * ShuffleMode constant name or it throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * The stored string defaults to OFF's name and must be an exact RepeatMode constant name for
     * valueOf.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the inactive color; SHUFFLE keeps the current icon
     * and uses the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color = inactiveColor;
            switch (mode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon ending in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = inactiveColor;
            switch (mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below Android M there is no separate write-settings grant, so access counts as given.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE, as on a device without a phone radio, gives false; a missing
     * TelephonyManager gives true.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio for ringtones; each failure shows a toast. A passing request goes to
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setRingtoneOrSound(int position, final int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem info = null;
                if (playlist.isValidIndex(position)) {
                    info = playlist.getItem(position);
                }
                if (info != null) {
                    if (info.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM", info);
                    intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other type.
     */
    private String getSoundTypeName(int type) {
        String result = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    private static boolean isStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ignores every service broadcast unless the service plays this list, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
                intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to hold the exact name of a PlaybackState
                // constant.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                // Preparing already shows the pause button and a zeroed time, so the controls look
                // active while the track loads.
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
                // A stopped service resets the bar and times, and a real title is blanked while
                // the no_track text is left in place.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // A full refresh also restarts the once-a-second position polling.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows play and starts blinking the time until playback resumes or stops.
                case Paused:
                    boolean isPlaying = false;
                    updatePlayPauseButtons(isPlaying);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, 0 when absent.
                    int pos = intent.getIntExtra(
                            "com.cyrezo.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; while the service is stopped and a real
                // title is shown, the title is blanked instead.
                String text = intent.getStringExtra("com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.cyrezo.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next now-playing update.
                String msg = intent.getStringExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyrezo.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results: a loaded or expanded list is adopted, given the saved
     * modes, attached to the service and shown; a missing saved list starts an expansion; an
     * expansion error hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or its
                // list is the same as the current one, false without a service.
                boolean sameInstance = audioService != null
                        ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true) : false;
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist apl = Audio460032_PlaylistManager.getSharedPlaylist();
                if (apl != null) {
                    // The shared list replaces the current one, with the saved repeat and shuffle
                    // modes applied over whatever it carried.
                    playlist = apl;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is sent back to the manager for saving right away.
                    savePlaylist();
                    if (sameInstance) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is sent here, since expandPlaylist asked
                // the manager to save after expanding.
                boolean sameInstance = audioService != null
                        ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist) : true) : false;
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist apl = Audio460032_PlaylistManager.getSharedPlaylist();
                if (apl != null) {
                    playlist = apl;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameInstance) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a list came back.
                hideRefreshAction();
            } else if ("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrezo.mp3.Audio460032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf requires the STATUS extra to be an exact PlaylistStatus name; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files and playback for each playlist item known to the cache,
     * and reports whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460032 activity = Audio460032.this;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            Playlist apl = activity.playlist;
            final AudioCacheService cacheService = activity.cacheService;
            // Without a playlist or a cache service there is nothing to reconcile, and false means
            // no redraw.
            if (apl == null || cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return result;
            }
            // A cached file counts as valid only when auto-cache is enabled and the file exists,
            // so with auto-cache off every cached flag is cleared and DOWNLOADED entries fall back
            // to NONE.
            boolean autoCache = AutoCachePrefs.isAutoCacheEnabled();
            boolean delete = AutoCachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // With another list playing, AudioItem.empty() is compared instead of a current
                // item.
                boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem track = null;
                if (isPlaylist) {
                    track = activity.audioService.getCurrentItem();
                } else {
                    track = AudioItem.empty();
                }
                int limit = activity.playlist.size();
                result = false;
                // The loop also stops early once the task is cancelled.
                for (int i = 0; i < limit && !isCancelled(); i++) {
                    AudioItem info = activity.playlist.getItem(i);
                    if (info == null) {
                        continue;
                    }
                    String url = info.uri;
                    boolean isCurrent = info.matches(track);
                    if (cacheService.hasItem(url)) {
                        CacheItem cacheItem = cacheService.getItem(url);
                        // A cached flag whose file is no longer valid is cleared; a DOWNLOADED
                        // entry is flagged cached when its file is valid, and reset to NONE
                        // otherwise.
                        if (cacheItem.cached) {
                            boolean valid = (autoCache && cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists());
                            if (!valid) {
                                cacheService.setItemFlag(url, false);
                                result = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = (autoCache && cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (valid) {
                                    cacheService.setItemFlag(url, true);
                                } else {
                                    cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // QUEUED items are downloaded only when isAutoDownloadEnabled is on and
                        // the track is cacheable and not a live stream.
                        if (delete && state == CacheItem.CacheState.QUEUED) {
                            if (info.isCacheable() && !info.type.isLiveStream()) {
                                cacheService.downloadFile(info.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark left on any item other than the
                            // service's current track becomes STOPPED.
                            if (!isPlaylist || !isCurrent) {
                                cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }
                    // The service's current track is marked STREAMING or PLAYING while it plays
                    // and PAUSED while paused, whether or not the cache already knew it.
                    if (isPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                            }
                            result = true;
                        } else if (activity.audioService.isPaused()) {
                            cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; no playback marks are set or
                // cleared.
                int limit = activity.playlist.size();
                result = false;
                for (int i = 0; i < limit && !isCancelled(); i++) {
                    AudioItem info = activity.playlist.getItem(i);
                    if (info == null) {
                        continue;
                    }
                    String url = info.uri;
                    if (cacheService.hasItem(url)) {
                        CacheItem cacheItem = cacheService.getItem(url);
                        if (cacheItem.cached) {
                            boolean valid = autoCache && cacheService != null && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                            if (!valid) {
                                cacheService.setItemFlag(url, false);
                                result = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean valid = autoCache && cacheService != null && cacheItem.fileName != null
                                && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                            if (valid) {
                                cacheService.setItemFlag(url, true);
                            } else {
                                cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
