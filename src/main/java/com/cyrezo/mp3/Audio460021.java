/*
 * Drives a playlist screen that lists audio tracks, binds to an audio playback service and an
 * audio cache service, and mirrors playback state on the on-screen controls. The playlist comes
 * from a playlist manager service through local broadcasts (a load, then an expansion when nothing
 * is saved), or it is built directly from resource arrays when it cannot be expanded. Once the
 * audio service connects, the activity and service settle on one Playlist object; transport
 * buttons reach the service as start intents, and its broadcasts drive the seek bar, time labels
 * and title. Shuffle and repeat modes are kept in shared preferences and pushed to both playlists.
 * Context menu actions cover track info dialogs, sharing, caching, and setting a track as
 * ringtone, notification or alarm sound behind runtime permission flows. Bindings and receivers
 * are set up in onStart and undone in onStop.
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

import com.cyrezo.mp3.Playlist.AdvanceReason;
import com.cyrezo.mp3.Playlist.LoadMode;
import com.cyrezo.mp3.Playlist.RepeatMode;
import com.cyrezo.mp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and indicator buttons, and as the adapter's
 * item-click and context-menu listener, so list rows and buttons all route into playTrack and
 * onContextItemSelected here.
 */
public class Audio460021 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean loggingEnabled = true;

    /**
     * Lower-cases the fixed word and appends the suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One instance shared by every Audio460021; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentLookup parentChecker = new AndromoActivity.ParentLookup();

    /**
     * Event listeners
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Views, view holders, and UI variables.
     */
    private View trackInfoView;
    /**
     * True when the playlist is handled by the playlist manager instead of being built from
     * resources here; it is saved across recreation and checked by onRestart and onStop before
     * loading or saving the list.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu replays the request once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate which context menu entries are added and whether the selections run; the
     * ringtone entry also needs phone service.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Puts the share item in the action bar with an icon; when false the share item is removed
     * from the options menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Data structures
     */
    private Playlist playlist;

    /**
     * external storage caching
     */
    private boolean cacheBound;
    /**
     * Non-null only while the cache service connection is up; onStop clears it, and the context
     * menu actions then send start intents to the cache service instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache connection drops.
     */
    private CacheBinding binderRef;

    /**
     * A new sync task starts each time the cache service connects; onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Play state variables.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extra keys read in onCreate; the autoplay extra carries a track index that is played
     * once the playlist and the service are both ready.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * True while the track info dialog is open. It is saved across recreation, lets
     * onPrepareDialog fill the dialog, and makes onCreate request the playlist with a zero maximum
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, filled by showTrackInfo or the loader callbacks and
     * restored from the saved bundle; a null or empty field hides its heading, divider and text
     * rows.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog shows and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose information is being fetched. It is set from the context menu, saved across
     * recreation, and cleared when a fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared with a live stream's URI before a metadata fetch: an equal value makes
     * onPrepareDialog post the default info instead of starting a fetch task.
     */
    volatile String lastBadHtml;
    /**
     * -1 means the default color has not been looked up; onCreate fills it once, and it is passed
     * to AppInfo.getAppName for share text.
     */
    int defaultColor = -1;
    /**
     * A sound request waiting on a permission answer; -1 means nothing is pending. pendingType
     * holds a MENU_TYPE_* value, which also serves as the storage-permission request code.
     */
    private int pendingType = -1, pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarColors; the active one tints buttons and labels, the
     * inactive one tints indicators that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback; bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind a second time while a connection is still
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When true, track 0 is played once the playlist and the service are both available; it is
     * cleared after use, and onCreate starts it as false.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several checks
     * compare it with the no-track string before overwriting the title.
     */
    private String statusText;

    /**
     * Created in onCreate; refreshList returns early while recyclerView is null, and
     * saveListPosition and restoreListPosition use the layout manager for the scroll index.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only while needRefreshAction is set; a null value makes
     * expandRefreshAction defer the animation instead.
     */
    private MenuItem refreshItem;

    // ============================================================
    // Bind to the audio service. Once the service is bound, we use
    // service.getPlaylist() to get a reference to the service's
    // playlist object
    // ============================================================

    private AudioService audioService;

    /**
     * Reconciles this screen's playlist with the service's playlist when the binding completes,
     * then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; its result is null-checked below before
            // the service is used.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so they reflect the
            // service's list as it was at connection time.
            updatePlaybackUi();

            // A service paused on this playlist restarts the blinking time label, the same as a
            // Paused state broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // If the service already holds a non-empty list that matches ours, the activity adopts
            // the service's object so both see the same current index and state; a non-empty list
            // from another screen is left untouched and ours stays local.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Both playlists are the same; the service's playlist
                        // has the current state information, so use it.
                        playlist = servicePlaylist;
                        // Do NOT autoplay, because we don't know for sure that
                        // user selected a track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    // Do NOT autoplay, because we don't know for sure that
                    // user selected a track
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A notification's autoplay index takes priority over playFirstOnConnect, and both
                // are cleared after use so a later reconnect does not start playback again.
                // Example: autoPlayTrack 3 plays track 3, then becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The indicators read the preferences first, so they show the saved modes even when
            // neither playlist is set.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Sets up the cache service and starts a sync of cache entries against the playlist each time
     * it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The active cache file is selected before mergeAndDelete is called with this screen's
            // own file name, and the sync task started next reads entries only after both calls.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460021_cache.dat");
            // Runs in the background; onStop cancels it, and doInBackground checks for
            // cancellation on each item.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // binderRef is cleared here; cacheService itself is cleared in onStop.
            binderRef = null;
        }
    };

    // ============================================================
    // Broadcast Receiver for messages from the audio service.
    // ============================================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies service broadcasts to the controls. Every action is ignored unless the service
         * is playing this screen's playlist, since another screen's playback also sends these
         * broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Our playlist is not the current playing playlist;
                // broadcasts are not intended for us.
                return;
            }

            if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
                intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state name is unknown or the extra is missing, so the
                // sender must include a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While preparing, the pause button shows, blinking stops, and the position
                    // resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar may have been cleared in onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no-track text, so a stop after
                    // a track leaves an empty title.
                    case Stopped: {
                        if (Audio460021.this.seekBar == null) {
                            Audio460021.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio460021.this.seekBar != null) {
                            Audio460021.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (Audio460021.this.statusText != null && !Audio460021.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Re-reads duration and position from the service and restarts the
                    // once-per-second progress poll.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Pausing starts the blinking time label; Preparing, Stopped and Playing each
                    // stop it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the rows so the row for the current track can show the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio460021.this.seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from the service's duration.
                    int position = intent.getIntExtra("com.cyrezo.mp3.extra.SEEK_POSITION", 0);
                    Audio460021.this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");
                // Non-empty text is replaced by an empty one while the service is stopped and the
                // title isn't the no-track text; null or empty text becomes the no-track text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.cyrezo.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Ringtones can only be set when the device reports a phone type.
     */
    private boolean hasPhoneService() {
        // Ringtones can be set only if the device has a phone service
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so only an explicit
        // PHONE_TYPE_NONE blocks the ringtone option.
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only or absent volume returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant WRITE_SETTINGS at
     * install, so they report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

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
     * Takes a RingtoneManager type. Checks storage, playlist, index, stream type and phone service
     * in that order, shows a toast and returns at the first failure, and otherwise hands the item,
     * the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index is treated like a missing item and gets the same toast.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only TYPE_RINGTONE needs phone service, so a device without a phone can still set
        // notification and alarm sounds.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Takes a MENU_TYPE_* value, not a RingtoneManager type. The request is stored first so the
     * permission callbacks can finish it later; when storage permission is already held it maps 1,
     * 2 and 3 to ringtone, notification and alarm and runs at once.
     */
    private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrack = trackIndex;

        // Check if permission to write external storage has been granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, the user sees a dialog first,
            // and only its positive button leads to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // The request code is pendingType, which still holds the MENU_TYPE_*
                            // value stored on entry; onRequestPermissionsResult switches on it.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission from the user
                                ActivityCompat.requestPermissions(Audio460021.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            // Any button other than positive, including negative, drops the
                            // pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // Request permission from the user
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case MENU_TYPE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_TYPE_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_TYPE_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is cleared after the direct call because no permission callback will
            // follow.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws for anything else.
     * The MENU_TYPE_* codes equal these only for ringtone and notification (1 and 2), since
     * TYPE_ALARM is 4.
     */
    private String getTypeLabel(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    /**
     * Handler for UI work posted by the track info loaders.
     */
    private final Handler handler = new Handler();

    // ============================================================
    // Code for the various dialogs invoked by the activity
    // ============================================================

    static final private int DIALOG_TRACK_INFO = 2;
    /**
     * IDs of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds each managed dialog once; the content is filled in onPrepareDialog, which runs on
     * each showDialog. The info dialog's view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent because the dialog, not a layout, will host the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(null).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a recreated activity does not fill
                        // the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog, so the next request builds a new one; with no task
                        // recorded, nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, fills title and metadata rows from the trackInfo fields; for the
     * progress dialog, starts the fetch that matches pendingItem's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the flag is off or the view was never built.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the no-title string; the other fields
                    // hide their heading, divider and text together instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are looked up separately and any may be absent from
                // the layout, so each is null-checked; the same pattern repeats for album, year,
                // Shoutcast and description.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Both this return and the one below end the method; scroll restore is
                        // posted only when a description is shown.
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reads the item chosen in the context menu or restored from the saved bundle.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams start a fetch task only when their URI differs from lastBadHtml; an
                // equal or null URI posts the default info without starting any task.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.ItemListener listener = new Audio460021PlaylistListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Posting defers the runnable until after this callback returns, so it runs
                    // once the progress dialog is on screen.
                    handler.post(new Audio460021ShowDefaultInfo(this, item));
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new Audio460021LoadCallback(this, item);
                // Asset items are opened through the AssetManager and read by AssetInfoTask; other
                // items go to FileMetadataTask by URI.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty or null folder means the URL is already the asset path. For
                        // example, folder "Audio460021/playlist_2" and URL "a.mp3" give
                        // "Audio460021/playlist_2/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, and the catch then clears the fetch state and
                        // posts the default info.
                        task.execute(new android.content.res.AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new Audio460021ShowDefaultInfo(Audio460021.this, item).run();
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a failure runnable is posted instead of starting any fetch.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new Audio460021TrackInfoFailure(Audio460021.this).run();
                    }
                });
            }
        }
    }

    // ============================================================
    // Method(s) to control the repeat and shuffle modes and indicators.
    // ============================================================

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // Picks icon and tint for the mode: ALL_TRACKS and ONE_TRACK end up tinted with
        // activeColor, OFF with inactiveColor. The colorPrimary filter set for ALL_TRACKS is
        // replaced by the setColorFilter call after the switch.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int activeColor = this.activeColor;
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
                }
                // Any other mode returns early with the inactive tint, skipping the shared filter
                // call.
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved preference wins; playlist, service and the OFF default are consulted only when
     * loadRepeatModePref returns null, which happens only when getPrefs returns null, since a
     * missing key already yields OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, then persists
     * it; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit() writes synchronously on the calling thread and the next
                // loadRepeatModePref reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and uses inactiveColor; SHUFFLE keeps the current icon and
     * uses activeColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int activeColor = this.activeColor;
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    // Nothing needed here
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getRepeatMode: preference first, then playlist, service, and finally
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the local playlist; the service's playlist is reshuffled only
     * when it isn't already in the local list's order, so it is not shuffled a second time once it
     * matches.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * LIST_INDEX is stored in the activity's own preferences from getPreferences, while the two
     * mode keys live in the named file from getPrefs.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The named file is shared by any code that opens the same name, so the modes saved here are
     * read back by any such code.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyrezo.mp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF; a stored string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL; a stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved; nothing scrolls
     * when the layout manager is missing.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row with the playlist's state name and current index; nothing
     * is stored when the layout manager is missing.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the first visible item's index
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, such as an empty list, so 0 is stored
            // instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs ours; it gates the
     * receiver, seeking, the pause button and the previous and next routing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Onscreen controls
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters below; onStop clears the title view and seek bar so the next
     * start finds them again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Each tick flips the current-time label between visible and invisible while paused;
     * stopBlinking stops the timer and forces the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        private boolean titleVisible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service for position and reschedules itself one second later while it is playing,
     * so the chain stops by itself once playback ends or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is passed to the seek bar, which clamps progress to its
                // minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Re-syncs the whole control strip with the service: with this playlist playing and a track
     * loaded, sets the maximum to the duration, then progress and time labels, and starts the
     * poll; otherwise disables the seek bar and shows zeros and the no-track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is rewritten only when no title view is cached yet or the text is
                    // null or no-track, so an error message stays until something replaces it.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    String timeText;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeText = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of a negative time.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is playing; the time label follows the thumb whenever the service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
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
     * Play and pause share one slot, so exactly one of the two is visible once both views are
     * found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while this playlist is playing
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forces the label visible after stopping, so a blink cycle cannot leave it hidden; does
     * nothing until the label has been looked up.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses a single Toast so quick mode changes replace its text instead of queuing several
     * toasts.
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
     * statusText is updated even when the view is missing, since other methods read it to decide
     * whether to overwrite the title.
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The one click listener serves both buttons, so it must switch on which; dismissing with back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonClickListener).setNegativeButton(android.R.string.cancel, positiveButtonClickListener).
                setOnCancelListener(onCancelListener).create().show();
    }

    // ============================================================
    // Create an intent to expand the playlist
    // ============================================================

    private void expandPlaylist() {
        // Get an intent for the playlist service
        Intent intent = new Intent("com.cyrezo.mp3.Audio460021.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460021_PlaylistManager.class);

        // For resource-based playlists, have the
        // service build the playlist file from the resources supplied

        // Get a playlist object and give it to the service
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the resource-built playlist in onCreate; the expander's modes come from the
        // saved preferences.
        expander.key = "Audio460021/playlist_2";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The template playlist reaches the manager through a static slot, not through the intent;
        // the resource array IDs travel as intent extras.
        Audio460021_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460021_track_files);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460021_track_titles);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460021_track_descriptions);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460021_track_types);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460021_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh animation; a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        expandRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new list. Autoplay is attempted
     * only when the service is stopped, or paused on a different list. A paused service on this
     * same list is left alone.
     */
    private void refreshList() {
        // Don't try to set up the list until the view has been created
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its context and both listeners; later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460021));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The position is restored after the data is set, so it points into the new rows.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchService = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on another screen's list, so autoplay starts; paused on
                // this list, so it stays paused; playing anything, so it keeps playing.
                if (audioService.isStopped() || (audioService.isPaused() && !matchService)) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay index is used up even when it was not played.
                autoPlayTrack = -1;
            } else {
                // With neither autoplay nor playFirstOnConnect there is nothing to start, and the
                // method returns with playFirstOnConnect unchanged.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean matchService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchService)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * -1 means no autoplay; set from the launching intent and used once by the service connection
     * or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Marks the track current, hands the whole playlist to the service and sends a play intent
     * with the index. The adapter item only confirms the index exists; with no item or service
     * nothing is sent, though the playlist's index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // getItem's result is used only for the null check that decides whether anything is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Dropping the cached title view makes the next updatePlaybackUi rewrite the title,
            // since that method rewrites it whenever trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                // Binding is asynchronous; the ServiceConnection
                // updates the UI once the binding is finished.
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylist() {
        // Get an intent for the playlist service
        Intent intent = new Intent("com.cyrezo.mp3.Audio460021.PlaylistManager.action.SAVE", null, this, Audio460021_PlaylistManager.class);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460021_playlist.json");
        Audio460021_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Also clears startProgressWhenReady, so an options menu built later does not restart the
     * animation.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a refresh item the request is recorded, and onCreateOptionsMenu replays it once
     * refreshItem exists.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * False for a null service or an empty or null name; otherwise checks whether the file at the
     * service's path for that name exists.
     */
    private boolean cachedFileExists(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0 && new File(service.getItemPath(path)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the
    // current track and playback state if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when the service's list neither matches the current
        // list nor isSameAs the new one, so another screen's playback is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service list's index unless it is -1 or no longer points at the
                    // item being played; then the new list is searched for that item, first as an
                    // item and then by URI. Example: index 4 no longer holds the playing item, the
                    // new list has it at 2, so the new index becomes 2.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemIndex = newPlaylist.indexOf(currentItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service has a list.
                newPlaylist.playbackState = audioService.getState();
            }
            // Put our new playlist into the player service
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // ============================================================
    // Broadcast Receiver for messages from the Playlist
    // Manager service.
    // ============================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's outcomes: a loaded or expanded list replaces the local one and is
         * pushed to the service, a missing list starts an expansion, and an expansion error stops
         * the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the old one; a service with no list counts as playing it.
                boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap and written onto the new list, so the modes in a
                // loaded file do not replace the saved preferences.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio460021_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved right after loading; expansions started by expandPlaylist
                    // already ask the manager to save afterwards.
                    savePlaylist();
                    // Update the service's playlist with this one
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio460021_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Update the service's playlist with this one
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not the manager returned a playlist.
                collapseRefreshAction();
            } else if ("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws when the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to read the JSON file and passes maxAgeMillis as the maximum-age extra; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Get an intent for the playlist service
        Intent intent = new Intent("com.cyrezo.mp3.Audio460021.PlaylistManager.action.LOAD", null, this, Audio460021_PlaylistManager.class);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460021_playlist.json");
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each entry uses its MENU_* constant as the group id and the track index as the item id,
     * which is how onContextItemSelected recovers both. An invalid index gives an empty menu; a
     * null item still gets the sound and share entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TYPE_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                // The four cache entries appear only for items that report isCacheable.
                if (audioItem.isCacheable()) {
                    menu.add(MENU_QUEUE_FOR_CACHING, trackIndex, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(MENU_ADD_TO_CACHE, trackIndex, 0, R.string.audio_context_menu_add_to_cache);
                    menu.add(MENU_CANCEL_CACHING, trackIndex, 0, R.string.audio_context_menu_cancel_caching);
                    menu.add(MENU_DELETE_FROM_CACHE, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_TYPE_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_TYPE_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_TYPE_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_TYPE_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; the item id carries the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int trackIndex = menuItem.getItemId();
        // An item id of -1 is not a track row and goes straight to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Sound entries first need WRITE_SETTINGS, then storage permission; each grant path
        // resumes through onActivityResult or onRequestPermissionsResult with the pending fields.
        if (groupId == MENU_TYPE_RINGTONE) {
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(MENU_TYPE_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(MENU_TYPE_RINGTONE, trackIndex);
                }
            }
            handled = true;
        } else if (groupId == MENU_TYPE_NOTIFICATION_SOUND) {
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(MENU_TYPE_NOTIFICATION_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(MENU_TYPE_NOTIFICATION_SOUND, trackIndex);
                }
            }
            handled = true;
        } else if (groupId == MENU_TYPE_ALARM_SOUND) {
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(MENU_TYPE_ALARM_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(MENU_TYPE_ALARM_SOUND, trackIndex);
                }
            }
            handled = true;
        } else if (groupId == MENU_TYPE_TRACK_INFO) {
            // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch from
            // pendingItem.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            handled = true;
        } else if (groupId == MENU_TYPE_SHARE) {
            if (shareEnabled) {
                int errorResId = 0;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Shares plain text built from the item's title, artist, album, year and
                        // URL, wrapped in the listening-to string.
                        String headline = buildNowPlayingText(audioItem);
                        if (headline.length() == 0) {
                            // The track has nothing to share, so share the app instead.
                            headline = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, headline);
                    } else {
                        errorResId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }
                if (errorResId != 0) {
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            handled = true;
        } else if (groupId == MENU_PLAY_NOW || groupId == MENU_PLAY_CONTEXT_MENU) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (groupId == MENU_PAUSE_TRACK) {
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; any other row is still reported as handled.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            handled = true;
        } else if (groupId == MENU_STOP_TRACK) {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            handled = true;
        } else if (groupId == MENU_RESTART_TRACK) {
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // Restarting seeks to 0 for the current track and sets the cache service's size
                // for the item's URI to 0; either change redraws the rows.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    changed = true;
                }
                if (cacheService != null) {
                    cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                    changed = true;
                }

                // Update the UI to show the change in color
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
        } else if (groupId == MENU_QUEUE_FOR_CACHING) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // Builds a play intent to fire once the download finishes, carrying the track
                // index, playlist id, manager prefix, title, and a pending load intent so the
                // playlist can be loaded before playing.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each pending intent gets its own request code from RequestCodes.next;
                    // PendingIntent matches on request code plus intent equality and ignores
                    // extras, so equal codes with the same action would collapse intents for
                    // different tracks.
                    int broadcastCode = RequestCodes.next();

                    // Set up an intent to play the track when the download is finished
                    Playlist currentPlaylist = playlist;
                    String itemTitle = audioItem.title;
                    Intent playIntent = new Intent("com.cyrezo.mp3.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio460021_PlaylistManager.getPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.cyrezo.mp3.extra.TITLE", itemTitle);
                    }

                    // Set up an intent to load the playlist before trying to play the track
                    Intent loadIntent = Audio460021_PlaylistManager.createLoadIntent(this, "Audio460021_playlist.json");
                    playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // Create a pending intent that can be sent later
                    PendingIntent playPendingIntent = PendingIntent.getService(this, broadcastCode, playIntent, 0);

                    if (playPendingIntent != null) {
                        if (cacheService != null) {
                            // Start the cache download if the service is bound
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            // Start the cache download if the service is not bound
                            Intent cacheIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            handled = true;
        } else if (groupId == MENU_ADD_TO_CACHE) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Without a bound cache service the same download goes as a start intent with
                    // autoplay off.
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            handled = true;
        } else if (groupId == MENU_CANCEL_CACHING) {
            // Cancelling goes through the bound service only; while unbound the selection is still
            // reported as handled.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            handled = true;
        } else if (groupId == MENU_DELETE_FROM_CACHE) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.cyrezo.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            handled = true;
        }
        // Groups not listed above fall through to the superclass.
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Kept apart from the MENU_TYPE_* values, which are reused as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the pending sound request, then asks through a dialog whether to open the system
     * write-settings screen for this package; the answer returns in onActivityResult. Negative,
     * any other button, or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingType = ringtoneType;
        pendingTrack = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrezo.mp3"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * resultCode is not consulted; the permission is checked again directly, and on success the
     * stored request restarts at the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setAsSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the MENU_TYPE_* value, mapped here to the RingtoneManager type;
     * pendingTrack still holds the index stored before the request. The pending fields are cleared
     * afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_TYPE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_TYPE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460021_activity_title);
    }

    /**
     * Wires the controls and list, restores dialog and status state, reads the autoplay extra,
     * then loads the playlist through the manager or builds it from resources. The recycler view
     * and layout manager must exist before refreshList, which returns early without them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio460021_activity_title);

        // Set up the on-screen controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // The controls layout is swapped in from a stub; with NO_ID as the inflated id the
            // root keeps its own id from the layout.
            View inflated = musicControls.inflate();
            if (inflated == null) {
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean trackInfoNeeded;
        if (savedInstanceState != null) {
            // The keys must match onSaveInstanceState exactly, including "LastBad7Html".
            trackInfoNeeded = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoNeeded;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // We will need to get track information when the activity becomes active again
                trackInfoNeeded = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoNeeded = false;
        }

        // Check intent for notification action extras
        Intent notificationIntent = getIntent();
        if (notificationIntent != null) {
            autoPlayTrack = notificationIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            notificationIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Starts false, so from onCreate only the autoplay extra can start playback.
        playFirstOnConnect = false;

        // When a load or expansion is already running, its broadcast will deliver the list, so
        // nothing new is requested; a fresh start only works out whether the refresh item is
        // needed.
        if (!Audio460021_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460021_track_types, R.array.Audio460021_track_files);
            if (playlistExpandable) {
                // Get a playlist. This will start an expansion operation if one is needed
                needRefreshAction = true;

                // Passes 0 when the info dialog is open or a fetch is pending, and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise.
                long maxAgeMillis = showingTrackInfo || trackInfoNeeded ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Playlist is not downloadable, so expand it here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio460021/playlist_2";
                // The settings below go on the expander returned by withResources, which builds
                // the list.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio460021_track_files, R.array.Audio460021_track_titles, R.array.Audio460021_track_descriptions, R.array.Audio460021_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                // The service may not be bound yet; refreshList then skips autoplay, and the
                // service connection handles it instead.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460021_track_types, R.array.Audio460021_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio460021_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Allow volume change even before anything starts playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the rotation seen at creation in lastRotation.
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int lastRotation = -1;

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated start does
     * not bind or register twice, then refreshes the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it's not already bound
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart or playTrack during the pending
            // connection does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.cyrezo.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value at once, before the connection callback
            // runs; a failed bind leaves it false.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up event listeners

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.cyrezo.mp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.cyrezo.mp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.cyrezo.mp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.cyrezo.mp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyrezo.mp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrezo.mp3.Audio460021.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI in case any other activity has
        // affected onscreen displays
        updatePlaybackUi();
    }

    /**
     * For manager-handled lists, expands again when the stored status is EXPANDED or reloads with
     * a one-day limit when it is SAVED; other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Refresh the ads.
            AdHelper.reset();

            // Decide whether to expand the playlist
            PlaylistStatus playlistStatus = Audio460021_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on each pause so refreshList can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false; // If anything was changing, it's done now
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds both services, unregisters receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio460021_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancel the cache synchronization task if pending
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested alone also leads to unbinding, since a binding that is still connecting
        // must be undone too.
        if (serviceBound || bindRequested) {
            // Unbind from the audio service
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With cacheService null, the context menu actions fall back to start intents until
            // the next connection.
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            // Stop listening to events from the audio service
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Stop listening to events from the ringtone service
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Stop listening to events from the playlist service
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove cached UI components
        trackTitleView = null;
        // The seek bar and title view are looked up again on the next start.
        seekBar = null;

        // Turn off refresh action if active
        collapseRefreshAction();
    }

    /**
     * Cancels a running info fetch and the blink timer; onSaveInstanceState has already run by
     * this point, so a recreated activity still receives a saved pendingItem.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    /**
     * Saves what onCreate reads back. The scroll offset is read from the live view and written
     * only while the info dialog is showing; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the view at save time so the restored dialog reopens at the same
                // scroll offset.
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
     * Marks a configuration change as in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Keeps or removes the share and refresh items according to the flags; refreshItem is captured
     * here and a refresh requested earlier is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make the Share action into an action button
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Enable the refresh action button if the playlist is expandable.
        if (needRefreshAction) {
            // findItem may return null, in which case expandRefreshAction records the request
            // again instead of animating.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items leave handled false, so the superclass also receives them; repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                StringBuilder headlineBuilder = new StringBuilder();

                // Build headline
                if (audioService != null && audioService.hasTrack()) {
                    // With a loaded track, the text is the listening-to string for the now-playing
                    // text plus the item URL, joined by a space; without one, it is built from the
                    // playlist's current item.
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, playingText);
                        headlineBuilder.append(playingText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (headlineBuilder.length() > 0) {
                            headlineBuilder.append(" ");
                        }
                        headlineBuilder.append(item.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    String headline = buildNowPlayingText(playlist.getCurrentItem());
                    headlineBuilder.append(headline);
                }
                String headline = headlineBuilder.toString();

                // If the track has neither title nor URL to share,
                // we still have to share something, so share the app.
                if (headline.length() == 0) {
                    headline = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                // Create the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, headline);

                // Start the activity
                startActivity(intent);

                // Menu item was handled
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu is shown; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubmenu = null;
        MenuItem shuffleMode;
        if (shuffleMenu != null) {
            shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode mode = getShuffleMode();
                shuffleMode = shuffleSubmenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubmenu = null;
        if (repeatMenu != null) {
            repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatMode = repeatSubmenu.findItem(id);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play pushes this playlist to the service and plays its current index, or 0 without a
     * playlist; previous and next move the local index when the service isn't playing this list,
     * and ask the service to move otherwise.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int clickId = view.getId();
            if (clickId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex may be -1 when nothing is current, and it is passed on to
                    // the service unchanged.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (clickId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (clickId == R.id.prev) {
                // When the service is playing another list, previous and next change only this
                // list's current row and redraw it.
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
            } else if (clickId == R.id.next) {
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
            } else if (clickId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast at each
                // step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Example: title "Song", artist "A", year "Y" and a URL give "Song (A, Y) " followed by the
     * URI inside the listening-to string. With no title only the URI is used; with neither, an
     * empty text is still wrapped.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = trackTitle + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }
                // The URL is appended after the title part, separated by a space.
                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A color of -1 means take the text color of the toolbar theme; if that theme can't be
     * resolved, activeColor stays as it was. The inactive color is the theme's accent computed
     * from the active color, or equals the active color when no theme is found.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // Indicators use a dimmed version of the active color
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        // Transport buttons and time labels get the active color; shuffle and repeat start with
        // the inactive tint until the indicator update methods tint them for their modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView status_text = (TextView) findViewById(R.id.track_title);
        if (status_text != null) {
            status_text.setTextColor(this.activeColor);
        }
        TextView path_title = (TextView) findViewById(R.id.time_current);
        if (path_title != null) {
            path_title.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView album_title = (TextView) findViewById(R.id.time_total);
        if (album_title != null) {
            album_title.setTextColor(this.activeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; rgbColor then goes to
     * applyToolbarColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int rgbColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(rgbColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative ids are ignored; other ids are track indexes passed to playTrack.
     */
    @Override
    public void onItemClick(int itemId) {
        if (itemId < 0) {
            return;
        }
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu group ids; also used as permission request codes.
     */
    private static final int MENU_TYPE_RINGTONE = 1;
    private static final int MENU_TYPE_NOTIFICATION_SOUND = 2;
    private static final int MENU_TYPE_ALARM_SOUND = 3;
    private static final int MENU_TYPE_SHARE = 4;
    private static final int MENU_TYPE_TRACK_INFO = 6;
    private static final int MENU_QUEUE_FOR_CACHING = 11;
    private static final int MENU_ADD_TO_CACHE = 12;
    private static final int MENU_CANCEL_CACHING = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_CONTEXT_MENU = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESTART_TRACK = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * False for a null URI, so such a stream gets default info; true when the URI differs from
     * lastBadHtml, which includes a null lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String html) {
        if (html != null) {
            String bad7Html = lastBadHtml;
            return !html.equals(bad7Html);
        }
        return false;
    }

    /**
     * The fetch behind the "please wait" dialog is over, so it is neither saved nor restarted.
     */
    void dismissLiveTrackInfoDialog() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Drops an open info dialog, so the next showDialog builds it afresh.
     */
    void dismissTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The info layout has no album photo, so there is nothing to check.
     */
    void checkAlbumPhotoAvailable() {
    }

    /**
     * Called with the live-stream fetch result. Clears the fetch state at once, then on the main
     * thread swaps the progress dialog for the info dialog. With Shoutcast data the song title
     * follows the item title after a blank line, and the Shoutcast field lists status, listeners,
     * peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Compared by reference with ShoutcastInfo.empty(); any other object, even one
                    // with empty fields, takes the detailed branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String breakStr = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + breakStr + breakStr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakStr + getString(R.string.metadata_current_listeners, info
                                .currentListeners, info.uniqueListeners) + breakStr + getString(R.string.metadata_peak_listeners, info.peakListeners) + breakStr + getString(R.string
                                .metadata_max_listeners, info.maxListeners) + breakStr + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll resets to the top for new content, and artist, album and year were
                    // blanked above so their rows hide.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Brings the cache state of each playlist item in line with the
    // files on storage and with what the audio service is playing.
    final class CacheSyncTask extends AsyncTask {

        /**
         * For each item with a cache entry: a cached flag is dropped when auto-cache is off or the
         * file is gone; a DOWNLOADED entry becomes cached when its file exists, else NONE. QUEUED
         * entries start downloading when auto-download is allowed, and PLAYING or STREAMING
         * entries that aren't current become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            AudioCacheService cache = cacheService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                boolean storageAvailable = AutoCachePrefs.isAutoCacheEnabled();
                boolean downloadAllowed = AutoCachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, rows are compared against AudioItem.empty()
                    // instead of a service item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked each iteration, so the cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && cachedFileExists(cache, cacheItem.fileName))) {
                                        cache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setItemFlag(url, true);
                                    } else {
                                        cache.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    cache.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other state skips the row with
                            // continue.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only cached flags and DOWNLOADED entries are
                    // reconciled; playback states are left as they are.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cache.hasItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && cachedFileExists(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setItemFlag(url, true);
                                    } else {
                                        cache.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Returns false when the playlist or cache service was missing; the Boolean is unboxed
            // in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
