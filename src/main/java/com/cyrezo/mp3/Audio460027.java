/*
 * Drives a music player screen: a RecyclerView of playlist tracks plus a control panel that
 * mirrors a bound AudioService, with caching, sharing, track info and set-as-sound actions. The
 * playlist is built straight from resource arrays, or, for expandable lists, requested from
 * Audio460027_PlaylistManager through service intents and returned through that class's static
 * loaded-playlist slot and local broadcasts caught by PlaylistManagerReceiver. onStart binds the
 * audio and cache services and registers the receivers, onStop reverses all of it, and the
 * connection callbacks sync playlists and launch CacheSyncTask. Setting a sound chains
 * write-settings and storage permission steps, carrying the request code and track index in
 * fields.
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
import android.content.pm.PackageManager;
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
import android.support.v7.app.AlertDialog;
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
import java.util.Locale;

/**
 * Audio activity.
 */
public class Audio460027 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, View.OnClickListener,
            PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one lookup helper is shared by every instance of this activity; isParentReachable
     * asks it about this activity with the fixed key "material".
     */
    private static ParentLookup parentChecker = new ParentLookup();
    /**
     * -1 marks the accent as not yet resolved; onCreate replaces it with AppInfo.getDefaultColor,
     * and the share actions pass it to AppInfo.getAppName when no track text is available.
     */
    int accentColor = -1;
    
    /**
     * Request code of the set-as-sound action in flight: 1 is ringtone, 2 notification, 3 alarm,
     * and -1 means none. It lives in a field because the answer arrives later, in a dialog
     * listener, onRequestPermissionsResult or onActivityResult.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index the pending set-as-sound request applies to, paired with
     * permissionRequestCode and reset to -1 together with it whenever the request ends or is
     * refused.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a real title may replace it or should be cleared.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Default colours for control text and indicator icons until applyToolbarColors replaces them;
     * the shuffle and repeat indicators pick between the two to show whether a mode is on.
     */
    private int textColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is raised as soon as
     * bindService is issued, so a second onStart or playTrack does not bind again while a
     * connection is still pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * These flags decide which context menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;    
    /**
     * When true, onCreateOptionsMenu forces the share item into the toolbar with its icon; when
     * false the item is removed from the menu.
     */
    private boolean shareActionVisible = true;
    /**
     * True when the track list has to be loaded or expanded through the playlist manager. It is
     * saved in the instance state and decides whether onStop saves the list and onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first refreshList or service connection with a playlist plays track 0; it is
     * cleared after that one attempt.
     */
    private boolean autoStartPending;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed and reset to -1 by the first path that acts on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Raised when the activity hands over its non-configuration instance and lowered again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that the refresh animation was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and saved in the
     * instance state so a recreated menu matches.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view only when it is set.
     */
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The local playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance of the same list, after which both sides share one object and its current index and
     * modes.
     */
    private Playlist playlist;
    
    /**
     * Visibility the blinker gives the current-time label on its next tick; it flips on every
     * tick.
     */
    private boolean blinkState = false;
    
    // Service connections
    private AudioService audioService;
    /**
     * The three receivers are non-null only between onStart and onStop; onStart registers each
     * with the local broadcast manager and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;    
    private AudioCacheService cacheService;
    private CacheBinding pendingLoad;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds bindService's return value for the cache service, so onStop only unbinds a binding
     * that was actually requested.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Views looked up lazily on first use; onStop clears titleView and seekBar so the next start
     * finds them again in the current layout.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    
    /**
     * Background cache reconciliation started by the cache service connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Each tick toggles the current-time label; blinkState starts false, so the first tick hides
     * the label and the next shows it. It runs while the player is paused on this playlist, and
     * stopBlink leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons looks them up on
     * first use and swaps them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Polls the service once a second to move the seek bar and current-time label. It reposts
     * itself only while the service is playing, so it stops by itself on pause or stop and must be
     * restarted by refreshPlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = -1;
                position = audioService.getPosition();
                // -1 means the service has no position yet; the label then shows 0:00 instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Rescheduling from inside run keeps a single chain going; once playback stops the
                // chain ends because nothing reposts it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

        }
    };
    
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True only when the service is bound, a local playlist exists, and the service's list
     * isSameAs it. Most UI updates and every AudioServiceReceiver broadcast are gated on this, so
     * another screen's playback leaves this one untouched.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * setAsSound checks this before anything else and reports that external storage is unavailable
     * when it is not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS permission is settled at install, so true is returned;
     * from M on, Settings.System.canWrite reports whether the user has granted it.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveWriteSettings = Settings.System.canWrite(this);
        }
        return haveWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on a device
     * without telephony, returns false. That hides the ringtone menu entry and makes setAsSound
     * refuse ringtones.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "Audio", lowercases it and appends the suffix, so the result is "audio_event".
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    private static String getEventName() {
        return new StringBuilder().append("Audio").toString().toLowerCase()
                + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of the activities that may act as this one's parent, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the static parentChecker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps a RingtoneManager sound type to its localized label for toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException. setAsSound calls it only with one of the three.
     */
    private String getSoundTypeName(int soundType) {
        final int resourceID;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceID);
    }

    /**
     * Second step of setting a sound, reached once write-settings access is confirmed. If storage
     * write permission is missing it asks for it and the work finishes in
     * onRequestPermissionsResult; if it is granted the sound is set right away.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        boolean handled = false;
        // Stored before branching, so the dialog listener and the permission callback can still
        // find the request code and track after this method returns.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean appCompatHandling = false;
            // When the platform says a rationale should be shown, a confirm dialog explains why
            // first; OK requests the permission, while Cancel, any other button or dismissing
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Uses the field rather than the argument because the
                                        // listener runs later; both hold the same code unless
                                        // another request replaced it in between.
                                        ActivityCompat.requestPermissions(
                                                Audio460027.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                handled = true;
                appCompatHandling = true;
            }
            // No rationale needed: the system permission prompt is shown directly and its answer
            // lands in onRequestPermissionsResult under the same request code.
            if (!appCompatHandling) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                handled = true;
            }
        }

        // Permission already held, so the sound is set now. Example: requestCode 2 with trackIndex
        // 5 calls setAsSound(5, TYPE_NOTIFICATION). Any code other than 1, 2 or 3 does nothing but
        // still clears the pending request.
        if (!handled) {
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service plays this playlist the controls are enabled and filled from it; otherwise
     * everything is reset to the no-track state. Called on start, on connection, after loads and
     * on every Playing broadcast.
     */
    private void refreshPlayerUi() {
        // Looked up again on every call because onStop clears the field, so a view from an earlier
        // layout is never written to.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // The seek bar range is the service's duration, in the same units as getPosition, so
            // progress and seeking need no conversion.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet or the placeholder is showing,
                // so a now-playing or error text already set by a broadcast stays.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTime = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                // The position variable is reused for the duration; -1 again means unknown and
                // shows 0:00 as the total time.
                position = audioService.getDuration();
                currentTime = "0:00";
                if (position != -1) {
                    currentTime = TimeFormat.format(position);
                }
                setTotalTime(currentTime);
                // Restarts the once-a-second progress chain, which ends by itself whenever
                // playback is not running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener is attached on every refresh. Only user drags act: the service is
            // asked to seek only while it still plays this playlist, but the time label follows
            // the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // Not playing this list: controls are disabled and reset, any blink is stopped, and
            // the list is redrawn so its rows are rebuilt against the current service state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The pause button is shown only when the caller says playback runs and the service is playing
     * this playlist; in every other case the play button is shown. Example: playing true on
     * another screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean iPlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            iPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (iPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (iPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the total-time label up on first use and writes the text only when the layout has that
     * view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup for the current-time label; progressUpdater, the seek listener and state
     * broadcasts all write through here.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stops the blinker and forces the label visible, since a blink can end on a hidden tick.
     * Nothing happens if the label was never looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is recorded in statusText even when the title view is missing, so it is still saved
     * in the instance state and checked by later placeholder tests.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file when it is no older than
     * the given age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter starts expandPlaylist. Callers pass 86400000 ms, 24 hours, or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent(
                "com.cyrezo.mp3.Audio460027.PlaylistManager.action.LOAD", null, this,
                Audio460027_PlaylistManager.class);
        playlistIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460027_playlist.json");
        playlistIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Asks the playlist manager to build the full list from the track resource arrays and save it
     * afterwards, starting the refresh animation; the finished list arrives by a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.cyrezo.mp3.Audio460027.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460027_PlaylistManager.class);
        // The expander is set up with the current shuffle and repeat preferences and this class
        // name as id, so the list the manager fills carries the right modes and is recognised by
        // isSameAs later.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio460027/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Seeded into the manager's static slot before the intent is sent, so the service starts
        // from this list instead of whatever was left there.
        Audio460027_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistIntent.putExtra(
                "com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460027_track_files);
        playlistIntent.putExtra(
                "com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460027_track_titles);
        playlistIntent.putExtra(
                "com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460027_track_descriptions);
        playlistIntent.putExtra(
                "com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460027_track_types);
        playlistIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460027_playlist.json");
        // Tells the manager to write the expanded list to the same file that loadPlaylistIfStale
        // reads, so PLAYLIST_EXPANDED needs no separate save.
        playlistIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Writes the current playlist to the playlist file through the manager service. The list goes
     * into the static slot first because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.cyrezo.mp3.Audio460027.PlaylistManager.action.SAVE", null,
                this, Audio460027_PlaylistManager.class);
        playlistIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460027_playlist.json");
        Audio460027_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, and scrolls back to
     * the saved position. It also carries out a pending auto-play request once a playlist and the
     * service are both available.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, covering its roles as context, click listener
            // and context-menu listener; each row uses the audio_list_row_audio460027 layout.
            PlaylistAdapter listAdapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio460027);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Restored after the adapter change, because scrolling an empty or outdated adapter would
        // lose the saved position.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                // Auto-play starts only if the service is stopped, or is paused on a different
                // list. A paused matching list stays paused. The request is cleared either way, so
                // it fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shuffle and repeat choices live in a preference file with a fixed name, unlike the list
     * position, which uses this activity's own preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. A stored string that is not a
     * RepeatMode name makes valueOf throw IllegalArgumentException. Null comes back only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the stored preference, then shows the message if one is given. The menu passes null to
     * stay silent; the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins; the playlist, the service and finally OFF are only consulted
     * when loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Chooses the repeat icon and tint: OFF uses iconColor, ONE_TRACK swaps in the repeat-one
     * drawable, and ONE_TRACK and ALL_TRACKS end tinted with textColor, so an active mode is drawn
     * in the text colour. Any other mode resets to the plain icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int filterColor = iconColor;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = textColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = textColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; an unknown stored name makes
     * valueOf throw IllegalArgumentException. Null comes back only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", 
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, reshuffling when SHUFFLE is
     * chosen, then updates the indicator, stores the choice and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // says the two orders differ; when the service already holds the local object, which
            // was just shuffled above, it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null
                    || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same precedence as getRepeatMode: stored preference first, then the playlist, the service,
     * and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconColor; SHUFFLE keeps the drawable already set and
     * tints it with textColor, marking the mode as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int filterColor;
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = iconColor;
                    break;
                }
                case SHUFFLE: {
                    filterColor = textColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = iconColor;
                    shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages are ignored. The one Toast is created lazily and its text replaced on
     * later calls, so repeated taps update a single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets textColor and iconColor and tints every control with them. A swatch of -1 means none
     * was extracted, so the text colour comes from the toolbar theme; the icon colour is the
     * theme's accent, or textColor when the theme attribute does not resolve.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResID));
                textColor = swatchColor;
            }
        } else {
            textColor = swatchColor;
        }
        iconColor = textColor;
        // The theme is resolved again because the first lookup only happens when no swatch was
        // given, yet the accent is needed in both cases.
        int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResID), textColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView albumTitle = (TextView)findViewById(R.id.track_title);
        if (albumTitle != null) {
            albumTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators get iconColor here; updateShuffleIndicator and updateRepeatIndicator later
        // switch an active mode to textColor.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(textColor);
        }
    }

    /**
     * Called by the base activity once toolbar colours are known. A toolbar colour of -1 leaves
     * the control panel background unchanged; the accent, possibly -1, goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and playback markers so restoreListPosition can return to
     * them after the screen comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }
    
    /**
     * Scrolls to the index saved by saveListState, or to the top when nothing is saved; a missing
     * layout manager skips it.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index, all in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Sets up the controls, the list and restored state, then chooses where the playlist comes
     * from: a manager load for expandable lists, nothing new while the manager is already busy, or
     * a list built synchronously from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        final int titleId = R.string.Audio460027_activity_title;
        setToolbarTitle(titleId);

        // Setup controls      
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup the list of items
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own dimensions,
        // so they do not force a relayout of the whole view.
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        // Restores the track-info dialog fields and the flags written by onSaveInstanceState;
        // every key here must match the one used there.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup item means a track-info request was in progress, so the local flag
            // becomes true even when no info dialog was open; it only steers the maximum playlist
            // age below.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so a refresh animation and refresh menu item that existed before recreation
            // come back.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read on every create; the refreshList or service connection
            // that acts on it clears it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        
        // While the manager is already loading, nothing new is started; its broadcast will deliver
        // the list.
        boolean isPlaylistLoading = Audio460027_PlaylistManager.isLoading(this);
        if (!isPlaylistLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460027_track_types, R.array.Audio460027_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. With a track-info lookup being restored the maximum age
                // is 0, so the manager is asked for the list with the strictest freshness.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAge = 0L;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // A non-expandable list is built here on the main thread from the resource arrays
                // with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio460027/playlist_4";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio460027_track_files,
                        R.array.Audio460027_track_titles,
                        R.array.Audio460027_track_descriptions,
                        R.array.Audio460027_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = this.getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start needs to recompute the flags; after recreation they were restored
            // from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460027_track_types, R.array.Audio460027_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; PLAYLIST_EXPANDED or an expansion error
            // will stop it.
            if (Audio460027_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the controls start with the toolbar theme colours until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }
    
    /**
     * Returning to a stopped screen re-syncs an expandable list: an EXPANDED status triggers a
     * fresh expansion, a SAVED status a load that accepts files up to 24 hours old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio460027_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and redraws the
     * player controls. Each step is guarded by a flag or a null check, and onStop undoes all of
     * them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running. The connection fills audioService asynchronously, so
            // audioService may still be null right after this.
            Intent intent = new Intent("com.cyrezo.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors, all
        // under the default category.
        if (audioServiceReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrezo.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Playlist manager answers: loaded, not loaded, saved, expanded and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio460027.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Draws the controls from whatever is known now; the service connection redraws them again
        // once audioService is set.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels cache
     * syncing, unbinds both services, unregisters the receivers and clears cached views, leaving
     * onStart to rebuild everything.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // serviceBinding is included because a bind may have been requested without a connection
        // yet, and that request must still be released.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next refreshPlayerUi and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info task and the blinker before the activity goes away, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
        
        super.onDestroy();
    }

    /**
     * Saves the track-info dialog state, its scroll position when it is on screen, and the refresh
     * and expandable flags; onCreate reads every key back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view only while the info dialog
            // shows; otherwise the last stored trackInfoScrollY is not written under its key.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    
    /**
     * Finishes a storage permission request made by setSoundWithPermission. Codes 1 to 3 set the
     * pending track as ringtone, notification or alarm sound, but only when the first result is
     * granted; any other code goes to the base class. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * With the menu present the refresh item's action view is expanded at once; otherwise the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if the menu exists and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Final step of setting a sound: checks storage, the playlist, the index and the item, rejects
     * live streams and, on devices without a cellular radio, ringtones, and otherwise starts
     * SetRingtoneService with the item, the playlist folder and the sound type. Every refusal is
     * reported with a long toast.
     */
    private void setAsSound(int position, int soundType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Connection to the audio service. On connect it stores the service, redraws the controls,
     * reconciles the local and service playlists and carries out a pending auto-play; on
     * disconnect only the bound flag is lowered.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's LocalBinder, and the service object is taken from its
            // serviceRef.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            
            if (audioService != null) {
                // A service paused on this playlist starts the blinking time label straight away.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == 
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service without a list gets the local one, with autoplay off. If it
                    // already holds the same list, the activity adopts the service's instance so
                    // both work on the same object, and the adapter is pointed at it.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Unlike refreshList, this path plays the requested track without checking
                    // whether the service is stopped or paused.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }
            // Indicators reflect the stored modes, now that the service can also be consulted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Marks the track as current, hands the whole local list to the service and sends a play
     * intent with the index. The adapter lookup confirms a row exists at that position; without it
     * nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action and target class come from the service itself, and the track index
            // travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next title update finds the view again.
            titleView = null;
            // If the service is not bound yet, binding with the play intent brings it up and the
            // connection callback will redraw; otherwise the controls are redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }
    
    /**
     * When the base class signals a delayed ad load, the ad is loaded into the content ad layout
     * again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * True only when the URL is non-null and differs from lastBadHtml; the live-stream info path
     * fetches metadata only in that case and otherwise shows default info.
     */
    private boolean hasNewBadHtml(String html) {
        boolean newBadHtml = true;
        if (html == null || html.equals(lastBadHtml)) {
            newBadHtml = false;
        }
        return newBadHtml;
    }

    /**
     * Builds share text as the title with artist, album and year in parentheses, then the URL when
     * the item has one. Example: title "Song", artist "A", year "1999" and no URL gives "Song (A,
     * 1999)". Without a title the URI alone is used; the result is formatted into the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";        
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    // Handle menu events
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, places the share item and keeps or removes the refresh item
        // depending on needRefreshAction. A deferred refresh animation starts here once
        // refreshItem exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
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

        // refreshItem is only kept when the refresh action is wanted, and set to null otherwise so
        // the animation helpers skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens: any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and repeat modes other than
     * ONE_TRACK and ALL_TRACKS check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int submenuItem = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = R.id.shuffle_mode_on;
                }
                MenuItem checkMenu = submenu.findItem(submenuItem);
                if (checkMenu != null) {
                    checkMenu.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int submenuItem;
                switch (mode) {
                    case ONE_TRACK: {
                        submenuItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        submenuItem = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        submenuItem = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkMenu = submenu.findItem(submenuItem);
                if (checkMenu != null) {
                    checkMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu actions; items it does not report as handled are passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            // The scroll position is saved before expansion, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // The repeat menu entries act only when a local playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The stop intent is built from the service's own stop action, so nothing is sent
            // while the service is not bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The share text comes from the service's now-playing text and URL when it has a
            // track, otherwise from the local current item, and finally falls back to the app
            // name. It is sent as plain text through ACTION_SEND.
            case R.id.share: {
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += item1.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist: it clears or
     * confirms cached flags against files on disk, starts queued downloads, and marks the current
     * track as playing, streaming or paused. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio460027 activity;
        Playlist playlist;
        AudioService audioService;
        AudioCacheService cacheService;

        /**
         * The activity's fields are only safe to read on the main thread, so onPreExecute copies
         * them for doInBackground.
         */
        @Override
        protected void onPreExecute() {
            // The activity's fields are read once here, on the main thread, and the background
            // work uses these copies.
            playlist = activity.playlist;
            audioService = activity.audioService;
            cacheService = activity.cacheService;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // A cached file only counts as valid while auto caching is enabled; with it off
                // every cached flag met below is cleared. autoCacheWifiOnly decides whether queued
                // items are downloaded.
                boolean autoCaching = AutoCachePrefs.isAutoCacheEnabled();
                boolean autoCacheWifiOnly = AutoCachePrefs.isAutoDownloadEnabled();
                boolean playingThisList = false;
                // With a service bound, the pass also knows which item is current; on a different
                // list an empty item is used, so no row matches as current.
                if (audioService != null) {
                    playingThisList = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingThisList
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A flagged entry whose file name is empty or whose file is gone
                                // loses its flag.
                                if (cacheItem.cached) {
                                    boolean valid = false;
                                    if (autoCaching && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(cacheService
                                            .getItemPath(cacheItem.fileName)).exists()) {
                                        valid = true;
                                    }
                                    if (!valid) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished download without the flag is flagged when its
                                    // file exists and reset to NONE otherwise, so the list never
                                    // shows a cached track without a file.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = false;
                                        if (autoCaching && cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0 && new File(cacheService
                                                .getItemPath(cacheItem.fileName)).exists()) {                                            
                                            valid = true;
                                        }
                                        if (valid) {
                                            cacheService.setItemFlag(url, true);
                                        } else {
                                            cacheService.setItemState(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state read here comes from the cacheItem fetched before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when autoCacheWifiOnly is set and
                                // the item is cacheable and not a live stream. Entries still
                                // marked playing or streaming that are not the current track of
                                // this list are set to STOPPED.
                                if (autoCacheWifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !currentTrack)) {
                                    cacheService.setItemState(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED when paused; a stopped service leaves its state
                            // alone.
                            if (playingThisList && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(
                                            url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, since there is no current track
                    // to mark.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean valid = false;
                                    if (autoCaching && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService
                                                    .getItemPath(cacheItem.fileName)).exists()) {
                                        valid = true;
                                    }
                                    if (!valid) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (autoCaching && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService
                                                    .getItemPath(cacheItem.fileName)).exists()) {
                                        valid = true;
                                    }
                                    if (valid) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        
        @Override
        protected void onCancelled() {
            
        }
        
        /**
         * The adapter is redrawn only when the task finished uncancelled, something changed and
         * the list still exists.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A tap plays that row; negative positions, which a row without a position would report, are
     * ignored.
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
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which is how onContextItemSelected decodes them: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, 11 cache and play, 12 add to cache, 13 cancel
     * caching, 19 delete from cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cellular radio, matching setAsSound's own refusal.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries appear only for items that report themselves cacheable.
            if (item != null && item.isCacheable()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id. Example: group 2
     * with id 5 sets track 5 as notification sound, asking for write-settings access first when it
     * is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            // Storing the item and showing the progress dialog is enough; onPrepareDialog starts
            // the lookup for trackInfoItem.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                handled = true;
            } else {
                switch (groupId) {
                    // Write-settings access is checked first; if it is missing,
                    // requestWriteSettingsPermission remembers the request and onActivityResult
                    // resumes it with setSoundWithPermission.
                    case 1: {
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 2: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 3: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Shares the long-pressed item's own text rather than the playing track's,
                    // falling back to the app name when the text is empty.
                    case 4: {
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String subject = buildNowPlayingText(audioItem);
                                    if (subject.length() == 0) {
                                        subject = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, accentColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Downloads the item and plays it when done. The cache service receives a
                    // PendingIntent for the play action carrying the index, playlist id, manager
                    // prefix, title and a nested PendingIntent that reloads the playlist file, so
                    // playback can start even if this screen is gone.
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    // Separate request codes from RequestCodes.next keep the play
                                    // and playlist-load PendingIntents from being matched to an
                                    // existing one with the same code and replaced.
                                    int requestCode = RequestCodes.next();
                                    Playlist iPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent pendingIntent = new Intent("com.cyrezo.mp3.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    pendingIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX",
                                            position);
                                    pendingIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                                    if (iPlaylist != null) {
                                        pendingIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID",
                                                iPlaylist.id);
                                    }
                                    pendingIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio460027_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        pendingIntent.putExtra("com.cyrezo.mp3.extra.TITLE", title);
                                    }
                                    Intent playlistIntent = Audio460027_PlaylistManager.createLoadIntent(
                                            this, "Audio460027_playlist.json");
                                    PendingIntent pendingPlaylistIntent =
                                            PendingIntent.getService(this, RequestCodes.next(),
                                                    playlistIntent, 0);
                                    pendingIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT",
                                            pendingPlaylistIntent);
                                    PendingIntent playIntent = PendingIntent.getService(this,
                                            requestCode, pendingIntent, 0);
                                    if (playIntent != null) {
                                        // Bound service is called directly; otherwise a DOWNLOAD
                                        // intent with autoplay carries the same PendingIntent to
                                        // the cache service.
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, true,
                                                    playIntent);
                                        } else {
                                            Intent intent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.cyrezo.mp3.extra.FROM_URI",
                                                    audioItem.uri);
                                            intent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", true);
                                            intent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT",
                                                    playIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Plain download without playback, only for cacheable items that are not live
                    // streams.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable()
                                    && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 13: {
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        handled = true;
                        break;
                    }
                    case 14:
                    case 15: {
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        handled = true;
                        break;
                    }
                    // Pause, stop and restart from the context menu act only when the row is the
                    // current track of the list the service is playing.
                    case 16: {
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        handled = true;
                        break;
                    }
                    // Restart seeks to 0 when the row is current in the playing list; in both
                    // branches the cached size of the item is reset to 0 when the cache service is
                    // bound, and the list is redrawn.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean needUpdate = false;
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }
                                needUpdate = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                                needUpdate = true;
                            }
                            if (needUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Deletes the cached copy, directly on the bound cache service or through a
                    // DELETE intent otherwise.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.cyrezo.mp3.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    default: {
                        handled = super.onContextItemSelected(item);
                        break;
                    }
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Routes taps on the control panel: play, pause and stop go to the service, previous and next
     * either to the service or to the local list cursor, and the indicators cycle shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands the local list to the service and starts at the list's current index with
        // player type 0; nothing happens until the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", index);
                intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }   
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list it moves the track itself; otherwise only the
            // local cursor moves back and the list is redrawn, with no playback started.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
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
        }  else if (viewId == R.id.next) {
            // Same split for next: the service advances when it plays this list, otherwise the
            // local list advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
            // a toast each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Explains and then opens the system screen for changing system settings. The request is
     * stored first so onActivityResult, under REQUEST_WRITE_SETTINGS, can continue it; declining
     * or dismissing clears it.
     */
    private void requestWriteSettingsPermission(final int defaultSoundType, final int index) {
        permissionRequestCode = defaultSoundType;
        pendingTrackIndex = index;
        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The settings screen is opened for this package via a package:
                                // URI, so it lands on this app's own toggle.
                                String packageName = "com.cyrezo.mp3";
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(new StringBuilder()
                                        .append("package:").append(packageName).toString()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the write-settings screen is handled here: if access is now granted and a request is
     * pending, the flow continues with the storage permission step; otherwise the request is
     * dropped. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the write-settings screen, distinct from the 1 to 3 used for storage
     * permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * State of the track-info feature: whether the dialog shows, the running lookup task, the
     * dialog view, the texts it displays and its scroll offset, and the item being looked up. The
     * texts and flags are saved across recreation.
     */
    boolean showingTrackInfo;
    TrackInfoLoader infoTask;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * Volatile so a value written from another thread is seen by the main thread reading it in
     * hasNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialog ids: the info dialog itself and the progress dialog shown while its data
     * loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Builds the managed dialogs once; onPrepareDialog fills or starts them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(Audio460027.this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio460027.this)
                        .setTitle(null)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Indeterminate progress dialog shown while a lookup runs; its data work starts in
                // onPrepareDialog, not here.
                final ProgressDialog prog = new ProgressDialog(Audio460027.this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog so it is rebuilt next time; if
                // no task exists the dialog simply closes.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Audio460027.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the sections from the
     * fields; for the progress dialog it starts the matching background lookup.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the info dialog is meant to be showing and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section shows its heading, divider line and text only when its text is
                // non-empty. Example: an empty trackInfoArtist hides all three artist views.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting, since
                        // scrolling before the text is measured would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the lookup for trackInfoItem; the task's listener later reports through
            // showTrackInfo or the failure runnable.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem trackInfoAudioItem = trackInfoItem;
                // Without an item there is nothing to look up; the failure toast is posted so it
                // runs after the dialog call returns.
                if (trackInfoAudioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.unable_to_get_track_information));
                            }
                        });
                    }
                    return;
                }

                final String trackInfoUrl = trackInfoAudioItem.uri;
                // Live streams have their station metadata fetched only when hasNewBadHtml accepts
                // the URL; otherwise default info for the item is posted.
                if (trackInfoAudioItem.type.isLiveStream()) {
                    if (hasNewBadHtml(trackInfoUrl)) {
                        trackInfoItem = trackInfoAudioItem;
                        Audio460027PlaylistListener listener = new Audio460027PlaylistListener(this, trackInfoAudioItem);
                        infoTask = new MetadataFetchTask(listener);
                        infoTask.execute(new String[]{trackInfoUrl});
                    } else {
                        handler.post(new Audio460027ShowDefaultInfo(this, trackInfoAudioItem));
                    }
                } else {
                    Audio460027LoadCallback listener = new Audio460027LoadCallback(this, trackInfoAudioItem);
                    // Bundled assets are opened as file descriptors, with the playlist folder
                    // prefixed when set. Example: folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (trackInfoAudioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String path = trackInfoUrl;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio460027TrackInfoFailure(this));
                            }
                        }
                    } else {
                        // Any other item has its metadata read by FileMetadataTask from its URI.
                        infoTask = new FileMetadataTask(listener);
                        infoTask.execute(new String[]{trackInfoUrl});
                    }
                }
                break;
            }
        }
    }

    /**
     * Receives the result of a live-stream lookup. The pending task and item are cleared at once;
     * the dialog swap runs on the main thread via the handler, which closes the progress dialog,
     * fills the info fields and shows the info dialog.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        trackInfoItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // No station data, null or the value returned by ShoutcastInfo.empty()
                    // (compared by reference), leaves only the item title.
                    if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        // Station data becomes five lines joined by the platform line separator:
                        // online status, current and unique listeners, peak, maximum and bitrate.
                        String newLine = System.getProperty("line.separator");
                        trackInfoShoutcast =
                                getString(trackInfo.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine
                                        + getString(R.string.metadata_current_listeners,
                                              trackInfo.currentListeners, trackInfo.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners,
                                              trackInfo.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners,
                                              trackInfo.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        // A non-empty song title from the station is added below the item title
                        // after a blank line.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + newLine + newLine +  trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                    }
                    // Artist, album and year are cleared so values from an earlier item do not
                    // show for this stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: the item and task of a finished track info request are let go.
     */
    void clearTrackInfo() {
        trackInfoItem = null;
        infoTask = null;
    }

    /**
     * A new item's info opens at the top of the dialog.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog built for an earlier item, so the next showDialog builds its views
     * afresh from the fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // Hands the loaded playlist to the audio service, keeping the current track position when the service plays a matching list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without both a bound service and a new list. A service without a
        // list just receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service's list does not match the activity's list, it is only replaced
                // if it isSameAs the new one; a different list leaves the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int listIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it points at the item the
                    // service is playing; otherwise the current item is searched in the new list,
                    // first as an item and then by URI. Example: a track moved from index 3 to 5
                    // is found at 5.
                    if (listIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(listIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            listIndex = newPlaylist.indexOf(currentAudioItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show the right state
                // once it replaces the old list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Connection to the cache service: it selects the shared cache file, merges the file named for
     * this activity into it, and starts a CacheSyncTask to reconcile entries with the current
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460027_cache.dat");
            // Each connection starts a new sync task; the activity reference is set before execute
            // so onPreExecute can copy its fields.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460027.this;
            cacheSyncTask.execute();
        }

        // Only the flags are reset; cacheService keeps its last reference.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoad = null;
        }
    };
    
    /**
     * Applies service broadcasts to the player controls. Broadcasts are ignored unless the service
     * is playing this playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String jStateString =
                        intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
                intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on any other
                // string.
                AudioService.PlaybackState jState =
                        AudioService.PlaybackState.valueOf(jStateString);
                switch (jState) {
                    // Paused: show play and start blinking the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Preparing: show the new title, show pause, stop blinking and reset the
                    // progress display to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing: a full refresh picks up the duration and restarts the progress
                    // chain.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Stopped: reset progress and buttons; the title is blanked unless it already
                    // shows the no-track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates default to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyrezo.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder. While the service is stopped, a real title
                // is blanked instead of replaced, so a stopped player does not show a stale track.
                String text = intent.getStringExtra("com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.cyrezo.mp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action)) {
                // Errors reported by the service replace the title text.
                String errorMessage = intent.getStringExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces the local one and
     * is synced into the service, a missing file triggers an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, against the old list: the service
                // counts as playing this list when it has none or the same one.
                boolean playingThisList = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read before the swap and applied to the new list, so a
                // reload never changes what the user chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio460027_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back right away through the manager.
                    savePlaylist();
                    // When the service was on the old list, it is switched to the new object even
                    // if syncServicePlaylist already did so.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio460027_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Same switch as for a load; no save follows because the expand request
                    // already asked the manager to save.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when no list came back.
                stopRefreshAnimation();

            } else if ("com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cyrezo.mp3.Audio460027.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, stopping the refresh animation.
                String stringStatus = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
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
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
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

}
