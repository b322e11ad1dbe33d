/*
 * Runs one audio playlist screen: a RecyclerView of tracks above play, pause, previous, next,
 * shuffle and repeat controls, with a bound AudioService for playback and a bound
 * AudioCacheService for downloads. If the playlist cannot be expanded it is built at once from
 * resource arrays. Otherwise the Audio460036_PlaylistManager service loads or expands it and
 * answers through local broadcasts, which PlaylistManagerReceiver turns into a new playlist, a
 * sync with the service's copy and a list refresh. onStart binds both services and registers three
 * receivers and onStop releases them all, so most paths that use audioService or cacheService
 * check for null and fall back to intents or to the local playlist. Shuffle and repeat modes are
 * kept in a shared preferences file and take precedence over the playlist's own values. The row
 * context menu offers track info (fetched in background tasks behind a progress dialog), sound
 * settings behind a two-step permission flow, sharing and caching.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener. refreshList passes `this` three times to the PlaylistAdapter
 * constructor.
 */
public class Audio460036 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Used only by getEventName, which lowercases it and appends "_event", giving "audio_event".
     */
    private static final String MEDIA_PREFIX = "Audio";

    /**
     * Bundle keys for the track info dialog's text fields. onSaveInstanceState writes them and
     * onCreate reads them back, so an info dialog that was open survives a configuration change.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle keys for the info dialog's scroll offset and for whether the dialog was open when the
     * state was saved.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Keys into the file returned by getPreferences2. Each stores an enum constant's name, which
     * loadSavedRepeatMode and loadSavedShuffleMode turn back into an enum with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys into the activity's own preferences (getPreferences), written by saveScrollState. Only
     * LIST_INDEX is read back, by restoreScrollPosition.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Bundle keys for lastBadHtml and for pendingItem, the item whose info was being fetched when
     * the state was saved.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Ids for the deprecated showDialog/onCreateDialog/onPrepareDialog machinery. These ids and
     * the context-menu group numbers are separate namespaces, so sharing the values 2 and 3 with
     * menu groups causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; the first three double as permission request codes.
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;

    /**
     * Bundle key for statusText. onCreate feeds it back through setTrackTitle so the title line
     * survives rotation.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the refresh spinner's state: whether it must start once the options menu
     * exists, and whether the refresh item is kept at all.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * File name sent with every load, expand and save request to the playlist manager, and passed
     * to createLoadIntent for the download-and-play path.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PLAYLIST_FILENAME = "Audio460036_playlist.json";

    /**
     * Context-menu group ids. Their values are above 4, so the switch in onContextItemSelected can
     * tell them from RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND and MENU_ITEM_SHARE.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Name of the starting-intent extra that onCreate reads into autoPlayTrack.
     */
    private static final String PLAYLIST_TRACK_INDEX = "AutoPlayTrack";

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentLookup materialChecker = new AndromoActivity.ParentLookup();
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes from the manager service, a refresh action is offered, and onStop and onRestart save
     * or reload it. Kept across rotation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service exist. onCreate
     * clears it, and onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    private boolean isRetaining;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set, otherwise null.
     * showRefreshItem and hideRefreshItem expand or collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Set when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance in
     * onServiceConnected (when isSameAs holds) or by the manager's current playlist when a load or
     * expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * View references found lazily with findViewById. onStop clears seekBar and trackTitleView so
     * they are looked up again after the next start.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View trackInfoView;

    /**
     * A single Toast reused by showToast, so quick repeated taps on shuffle or repeat replace the
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint colours for the controls. These starting values apply until applyToolbarColors runs at
     * the end of onCreate and again from onToolbarSwatchReady.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Filled from AppInfo.getDefaultColor in onCreate while still -1. It is passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int streamId = -1;

    /**
     * Track index requested by the starting intent; -1 means none. onServiceConnected or
     * refreshList consumes it and sets it back to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Saves the action and row in pendingRequestCode and pendingRequestTrack so the dialog,
     * onRequestPermissionsResult and onActivityResult can carry on later. Without storage write
     * permission, it either shows the rationale dialog or asks straight away, using the menu group
     * (1 to 3) as the request code. With permission, it applies the sound at once.
     */
    private void requestAudioPermission(final int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = track;

        // Runs on every call, including the call from onActivityResult after the write-settings
        // screen, so storage permission is always checked as the second step.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field instead of requestCode. The field holds
                                        // the same value unless another request replaced it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(Audio460036.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Both fields go back to -1 because onActivityResult
                                        // resumes only when both differ from -1. A refused or
                                        // dismissed dialog must not resume later.
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // The user's answer comes back in onRequestPermissionsResult, keyed by the same 1
                // to 3 request code, which then calls setAsRingtone with pendingRequestTrack.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the menu group to the RingtoneManager type. Any other code applies nothing, but
            // the pending fields are still cleared below.
            switch (requestCode) {
                case RINGTONE:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Toggles the current-time view on each tick of the BlinkTimer. titleVisible starts false, so
     * the first tick shows the view and flips the flag, and the second tick hides it. It is
     * started while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private CacheBinding audioServiceBinding;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache service connects and cleared in onStop. While it is null, the download
     * and delete actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;

    /**
     * A new task is created each time the cache service connects. onStop cancels it, so
     * onPostExecute does not refresh a list the user has left.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Takes the value bindService returns in onStart, so onStop unbinds only when the bind was
     * accepted, even before onServiceConnected has run.
     */
    private boolean cacheBound;

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds, as the
     * extra's name says. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist from resources instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.cyrezo.mp3.Audio460036.PlaylistManager.action.LOAD", null,
                this, Audio460036_PlaylistManager.class);

        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a share line of the form title (artist, album, year) followed by the item's URL.
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". An item
     * without a title gives just its uri, and a null item gives an empty name. The result always
     * goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem playlistItem) {
        String nowPlaying = "";

        if (playlistItem != null) {
            String title = playlistItem.title;
            if (title != null && title.length() > 0) {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only if at least one of artist, album or year is
                // non-empty. Inside them, each value present is joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only items that report a URL get it appended, after one space.
                if (playlistItem.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += playlistItem.uri;
                }

                nowPlaying = title;
            } else {
                String url = playlistItem.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = playlistItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Expands the refresh item's action view to show progress. If the options menu has not been
     * created yet, it sets startProgressWhenReady so onCreateOptionsMenu starts the progress
     * later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears startProgressWhenReady as well, so a menu created later does not restart the spinner
     * after the work has ended.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Stops the blinker and forces the time view visible, so it is not left hidden halfway through
     * a blink when playback starts, prepares or stops.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText holds the last text given to setTrackTitle, even if the view was missing. Other
     * code compares it with the no_track string to decide whether the title may be replaced.
     */
    private boolean titleVisible = false;
    private String statusText;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Switches for the context-menu entries and for the share action in the toolbar. All start
     * true, and both onCreateContextMenu and onContextItemSelected check them.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    private boolean showShareAction = true;

    /**
     * Set from onToolbarSwatchReady only when a real colour (not -1) arrives, and used as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Negative positions, such as the RecyclerView no-position value -1, are ignored. Any other
     * position goes to playTrack, which takes the item from the adapter.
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
     * One listener serves both OK and Cancel, and it tells them apart by the `which` value. The
     * cancel listener covers Back and taps outside the dialog, so every way out clears or
     * continues the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, okButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only if the service exists, the name is non-empty, and a file is present at the path
     * the service builds for that name.
     */
    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on storage and with what the audio
     * service is playing, on a background thread. It returns a Boolean that says whether any row's
     * display changed. Its activity field must be set before execute, because doInBackground reads
     * everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio460036 activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this unboxing cannot fail.
            boolean changed4Display = (Boolean) result;

            // A task cancelled in onStop still reaches onPostExecute only if it had already
            // finished. The isCancelled check keeps it from touching the adapter then.
            if (!isCancelled() && changed4Display && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            AudioCacheService cacheService = activity.cacheService;

            if (activity.playlist != null && cacheService != null) {
                String uri;
                // With auto-cache off, cachedFileExists is not consulted and every cached entry
                // counts as missing, so its flag is cleared and DOWNLOADED entries go back to
                // NONE.
                boolean autoCache = AutoCachePrefs.isAutoCacheEnabled();
                boolean downloadAllowed = AutoCachePrefs.isAutoDownloadEnabled();
                CacheItem cacheItem;
                CacheItem.CacheState state;

                // When the audio service is bound, the current item counts only if the service
                // holds this same playlist. Otherwise AudioItem.empty() is compared with each row.
                if (activity.audioService != null) {
                    boolean playlistIsLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsLoaded
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each row, so cancelling from onStop stops a
                    // long playlist part way.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            uri = item.uri;
                            boolean same = item.matches(currentItem);

                            // Only rows the cache already knows are reconciled. Example: a
                            // DOWNLOADED entry whose file exists with auto-cache on gets its
                            // cached flag set; if the file is missing, it is reset to NONE. Either
                            // way the row is marked changed.
                            if (cacheService.hasItem(uri)) {
                                cacheItem = cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists = autoCache && activity.cachedFileExists(cacheService, cacheItem.fileName);

                                    if (!fileExists) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // In this branch the entry is not flagged cached, but the
                                    // state says the download finished, so the flag is set from
                                    // the file check.
                                    boolean fileExists = autoCache && activity.cachedFileExists(cacheService, cacheItem.fileName);

                                    if (fileExists) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = cacheItem.state;

                                // A queued entry starts downloading only if auto-download is
                                // enabled and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsLoaded || !same)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is marked STOPPED,
                                    // so only one row shows playback.
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row that matches the service's current item gets STREAMING,
                            // PLAYING or PAUSED from the service's live state. This happens even
                            // if the cache had no entry for it, and it marks a change on every
                            // pass while something plays.
                            if (playlistIsLoaded && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                    cacheService.setItemState(uri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    cacheService.setItemState(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and flag checks run; no playback
                    // states or downloads are touched.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            uri = item.uri;

                            if (cacheService.hasItem(uri)) {
                                cacheItem = cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
    }

    /**
     * Shows pause only while playing and while this activity's playlist is the one in the service;
     * in every other case play is shown. Exactly one of the two is visible whenever both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service holds a different
     * list that is not the same as the new one, it returns and leaves the service alone. If the
     * service holds the same list under another object, its current track is carried into the new
     * list. Example: the service is at index 3 and its item is the current item, so the new list
     * is set to index 3 if that index is valid there.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.init();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackToCopy = serviceList.getCurrentIndex();
                    // If the service's index is -1 or does not point to its current item, the
                    // track is found in the new list by item and then by uri. If neither is found,
                    // the new list keeps its own index.
                    if (trackToCopy == -1 || !AudioItem.areSame(serviceList.getItem(trackToCopy),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackToCopy = newPlaylist.indexOf(item);
                            if (trackToCopy == -1) {
                                trackToCopy = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackToCopy = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackToCopy)) {
                        newPlaylist.setCurrentIndex(trackToCopy);
                    }
                }

                // The service's playback state is copied onto the new list before the service
                // receives it, so the rows can show the right play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns the playlist manager's broadcasts into screen updates. LOADED and EXPANDED install the
     * manager's current playlist and sync it with the service. NOT_LOADED falls back to expanding
     * from resources. EXPANDED and ERROR_EXPANDING end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. Afterwards isSameAs would
                // compare against the new list. A service without a playlist also counts as
                // playing this one.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read before replacing the list. Because the saved preferences win in
                // getShuffleMode and getRepeatMode, the user's modes replace whatever the loaded
                // file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist activePlaylist = Audio460036_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs first, so the adapter, indicators and the saved file all see the list
                    // with its carried-over index and state.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager, which becomes the manager's
                    // current playlist in savePlaylist.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Playback that was paused on this playlist before the reload starts the
                    // paused-title blink again.
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays. That reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without an explicit save, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean playlistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist activePlaylist = Audio460036_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even if the manager has no current playlist, so the spinner always stops
                // once expansion is over.
                hideRefreshItem();
            } else if ("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.ERROR".equals(action)) {
                String rawStatus = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS");
                if (rawStatus != null) {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant. Of the statuses, only ERROR_EXPANDING gets a response, which stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions and unregistered
     * in onStop.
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
     * serviceBound is true from onServiceConnected until disconnection or onStop.
     * serviceBindRequested marks a bindService call still pending, so onStart and playTrack do not
     * bind twice, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * On connection, takes the service from the binder and refreshes the controls. It then
     * reconciles playlists: if the service's non-empty list is the same as this one, the activity
     * adopts the service's object so both share index and state; if the service has no or an empty
     * list, it is given this one. Any pending auto-play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder service = (LocalBinder) binder;
            // The binder holds a reference that can yield null, so code below checks audioService
            // before using it.
            audioService = (AudioService) service.serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this the activity and the service share one Playlist object, so
                        // index changes made by either side are seen by the other without copying.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A non-empty service list that is not the same as this playlist is left in
                    // place; the service is handed this list only when it has none.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the starting intent takes priority over the plain
                // auto-play flag, and both are cleared so the start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when the service or playlist is missing, using the saved preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private TextView trackTitleView;

    /**
     * Stores the text even if the view cannot be found, so onSaveInstanceState and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * On connection it selects "audio_cache.dat" as the active record file and then merges and
     * deletes the per-activity "Audio460036_cache.dat". After that it starts a new CacheSyncTask
     * with its activity field set before execute.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder service = (LocalBinder)iBinder;
            cacheService = (AudioCacheService)service.serviceRef.get();
            cacheBound = true;

            cacheService.setActiveFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio460036_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio460036.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only cacheBound is cleared here. onStop unbinds and clears cacheService.
            cacheBound = false;
            audioServiceBinding = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, show the shuffle icon in the accent colour. SHUFFLE only
     * changes the tint to the normal colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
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
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour, ALL_TRACKS shows the same icon in the normal
     * colour, and ONE_TRACK switches to the repeat-one icon in the normal colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and the service's list, updates the indicator, saves the
     * mode name and shows the message if one is given. Because getShuffleMode reads the saved name
     * first, this saved value governs later reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
            // changes the mode field here.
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
            // The service's list is shuffled only if it does not already have the same order as
            // the local list, or if there is no local list. When both hold one shared object, the
            // shuffle above has already reordered it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode call, even in the same
                // handler, reads the new value.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same flow as setShuffleMode, but the service is told through setRepeatMode and the list is
     * not reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored, so callers can pass null to change the mode silently.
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
     * Each entry's group is the action and its item id is the row position, which is how
     * onContextItemSelected recovers both. Nothing is added for an invalid position. The ringtone
     * entry also needs isCdmaPhone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isCdmaPhone is true when there is no TelephonyManager or the phone type is anything
            // other than NONE.
            if (showRingtoneOption && isCdmaPhone()) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // All four cache entries are added for any cacheable item, whatever its current cache
            // state; the handlers work out what applies.
            if (playlistItem != null && playlistItem.isCacheable()) {
                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_add_to_cache);
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_caching);
                menu.add(CONTEXT_MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so this returns true; from M on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * First step of the sound-setting flow when the app may not change system settings. OK opens
     * the system screen for this package, the result returns to onActivityResult under
     * REQUEST_ACTION_MANAGE_WRITE_SETTINGS, and from there the storage permission step follows.
     */
    private void requestSettingsPermission(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = track;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.cyrezo.mp3"));
                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
        });
    }

    /**
     * Builds a fresh playlist description with the current modes and publishes it as the manager's
     * current playlist before starting the EXPAND service. The manager gets the resource array ids
     * and the file name and is told to save after expanding. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrezo.mp3.Audio460036.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460036_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio460036/playlist_10";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio460036_PlaylistManager.setCurrentPlaylist(expander.build());
        // Passes resource ids rather than contents. The files, titles, descriptions and types
        // arrays are parallel arrays of tracks.
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460036_track_files);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460036_track_titles);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460036_track_descriptions);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460036_track_types);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Request code for the write-settings screen. It lies outside 1 to 3, so it cannot be mistaken
     * for a storage permission request.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Action and row of a sound-setting request that waits on a dialog, a permission answer or the
     * settings screen; -1 means nothing is pending. Every end of the flow sets both back to -1.
     */
    private int pendingRequestCode = -1;

    private int pendingRequestTrack = -1;

    /**
     * Checks, in order: storage mounted, a playlist, a valid row, a non-live item, and for the
     * ringtone type a phone per isCdmaPhone. Each failure shows a long toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type. Example: an out-of-range
     * position leaves item null and shows the could-not-get-item toast.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the phone check; only the ringtone
                        // type needs it.
                        if (!isCdmaPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state, so read-only or missing storage counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If the grant is now present and a
        // request is pending, the storage permission step runs with the saved action and row;
        // otherwise the request is dropped. super is always called.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    requestAudioPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws, and
     * callers pass only the three types listed.
     */
    private String getTypeLabel(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case  RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeId);
    }

    private boolean isCdmaPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the action in the group id and the track position in the item id
        // (see onCreateContextMenu), so from here on "action" is a row index into the
        // playlist, not a command. The command is in groupId.
        int action = item.getItemId();
        // Only MENU_ITEM_SHARE sets intent. Any case may set serviceIntent, which is started once
        // after the switch. logPlayEvent makes the analytics calls run afterwards.
        Intent intent = null;
        Intent serviceIntent = null;
        boolean logPlayEvent = false;
        int groupId;

        // A playlist row is never -1, so such an item is not one of this menu's rows and goes to
        // the superclass.
        if (action == -1) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // that suits the item.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(action);
                    if (listItem != null) {
                        pendingItem = listItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The settings grant comes first when needed. Otherwise the flow goes straight to the
            // storage permission step. A disabled option does nothing.
            case RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestAudioPermission(RINGTONE, action);
                    } else {
                        requestSettingsPermission(RINGTONE, action);
                    }
                }
                break;

            case NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestAudioPermission(NOTIFICATION_SOUND, action);
                    } else {
                        requestSettingsPermission(NOTIFICATION_SOUND, action);
                    }
                }
                break;

            case ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestAudioPermission(ALARM_SOUND, action);
                    } else {
                        requestSettingsPermission(ALARM_SOUND, action);
                    }
                }
                break;

            case MENU_ITEM_SHARE:
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(action);
                        if (listItem != null) {
                            // Sharing a row uses the same text builder as the toolbar share, with
                            // the app-name line used when the built text is empty.
                            String nowPlaying = buildNowPlayingText(listItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying =
                                        getString(R.string.listening_to, AppInfo.getAppName(this, streamId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText
                                    (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a PLAY intent for the service, wrapped in a PendingIntent that fires once the
            // download completes, and attaches a second PendingIntent that reloads the playlist
            // file. The two use separate codes from RequestCodes.next, because PendingIntents with
            // equal intents and the same request code would be the same object.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(action);
                    if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        String title = listItem.title;

                        Intent playIntent = new Intent("com.cyrezo.mp3.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", action);
                        playIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460036_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyrezo.mp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio460036_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent carrying the same PendingIntent is started after the
                            // switch.
                            if (cacheService != null) {
                                cacheService.download(listItem.uri, false, true, pendingPlay);
                            } else {
                                serviceIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", listItem.uri);
                                serviceIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT", pendingPlay);
                            }
                            logPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download without playing. The fallback intent sets AUTOPLAY to false and
            // carries no play intent.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(action);
                    if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", listItem.uri);
                            serviceIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadFile(listItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem listItem = playlist.getItem(action);
                    if (listItem != null) {
                        cacheService.cancelDownload(listItem.uri);
                    }
                }
                break;

            // Both play and resume restart through playTrack at this row.
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_RESUME_TRACK:
                playTrack(action);
                logPlayEvent = true;
                break;

            // Pause and stop act only on the row that is the service's current track of this same
            // playlist, so they cannot affect playback started from another list.
            case CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(action)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                }
                break;

            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(action)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                }
                break;

            // For the service's current row it seeks to 0 and resets the cached size. For any
            // other row it only resets the cached size, and only while the cache service is bound.
            // The list is redrawn only if something was reset.
            case CONTEXT_MENU_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(action)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(action), 0);
                        }

                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(action), 0);
                            reset = true;
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound service, or through a DELETE intent when it is not bound.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(action);
                    if (listItem != null) {
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", listItem.uri);
                        } else {
                            cacheService.deleteCached(listItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Each case only builds the intent; starting it here keeps one exit path for all of them.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }

        if (logPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return MEDIA_PREFIX.toLowerCase() + "_event";
    }

    /**
     * metadataTask is the running info fetch, cancelled on destroy and when the progress dialog is
     * cancelled. pendingItem is the item being fetched and is saved in the bundle. lastBadHtml is
     * volatile so a write from any thread is seen by the main-thread read in isNewBadHtml.
     */
    TrackInfoLoader metadataTask;
    AudioItem pendingItem;
    volatile String lastBadHtml;

    /**
     * A null uri is never new. A null lastBadHtml makes every non-null uri new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Runs on every showDialog, after onCreateDialog has built the dialog once. For the info
     * dialog it copies the trackInfo fields into the views and hides each empty section. For the
     * progress dialog it starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Without the showing flag or an inflated view the dialog keeps what it last showed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section (heading, rule and text) is shown only when its field is non-empty
                // and is hidden with GONE otherwise, so no empty headings take space. The same
                // pattern repeats for album, year, stream status and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling before layout would have no content height to
                            // move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream status unless the uri matches lastBadHtml, in which case
            // default info is posted. Assets are read from the APK, and other items go through
            // FileMetadataTask. Without an item, the failure runnable is posted.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.ItemListener shoutcastListener = new Audio460036PlaylistListener(this, item);

                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        handler.post(new Audio460036ShowDefaultInfo(this, item));
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio460036LoadCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;
                        String filename = null;
                        try {
                            filename = item.uri;

                            // Assets live under the playlist folder when it has one. Example:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and posts the default info
                            // view, so the progress dialog does not wait forever.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audio460036ShowDefaultInfo(Audio460036.this, item).run();
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask metadataTask = new FileMetadataTask(listener);
                        this.metadataTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new Audio460036TrackInfoFailure(Audio460036.this).run();
                        }
                    });
                }
            }
        }
    }

    /**
     * Text and scroll offset for the info dialog. Each fetch result fills them before showDialog,
     * and onCreate restores them from the bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Hands a stream's Shoutcast status to the live-stream variant of the track info.
     */
    static void showTrackInfo(Audio460036 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * The fetch behind the "please wait" dialog is over: it is neither saved nor restarted, and
     * the next info dialog opens scrolled to the top.
     */
    static void resetTrackInfo(Audio460036 activity) {
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info views are filled from the trackInfo fields in onPrepareDialog, each time the dialog
     * is shown, so there is nothing to refresh before that.
     */
    static void refreshTrackInfoViews(Audio460036 activity) {
    }

    /**
     * Drops an info dialog left from an earlier track, so the next showDialog builds it afresh.
     */
    static void prepareTrackInfoDialog(Audio460036 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Live-stream version of the info dialog. It clears the fetch state at once, then on the main
     * thread removes the progress dialog, fills the fields and shows the info dialog. Artist,
     * album and year are blanked because stream status has no such data.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String shoutCast;

                // ShoutcastInfo.empty() is compared by reference, so only that instance counts as
                // no data.
                if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
                    String lineSep = System.getProperty("line.separator");

                    // With a song title the dialog title becomes the item title, a blank line,
                    // then the song. Example: "Radio" and "Tune" give "Radio", an empty line,
                    // "Tune", joined with the platform line separator.
                    if (scInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + scInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A non-zero online value is shown as online. Each figure goes on its own
                    // line.
                    shoutCast = getString(scInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + lineSep
                            + getString(R.string.metadata_current_listeners,
                            scInfo.currentListeners, scInfo.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners,
                            scInfo.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners,
                            scInfo.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate,
                            scInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutCast = "";
                }

                trackInfoShoutcast = shoutCast;

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // A new result always opens at the top instead of at the offset saved for an
                // earlier dialog.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
        }
    }

    /**
     * Looks up the seek bar again on every call because onStop clears it. When the service is
     * playing this playlist, it enables seeking, fills max, position, times and title, ticks every
     * second while playing and installs the seek listener. Otherwise it resets everything to zero
     * and the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if none is set yet or it still shows no_track, so
                    // an error message or a broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentText;
                    // The service reports -1 when the position is unknown, and the bar and label
                    // then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);

                    int duration = audioService.getDuration();

                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    }

                    setTotalTime(totalTimeText);

                    // Starts the once-a-second progressUpdater only while playing; the runnable
                    // reschedules itself from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the service's;
                // programmatic setProgress calls skip this.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
                        if (isFromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                // Redrawing the rows clears any playing or paused marks left from another
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the bar and time label once a second and reschedules itself only while the service is
     * playing. It stops once the service or the seek bar is gone, which onStop causes by clearing
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
        }
    };

    /**
     * Makes the row current, hands the whole list to the service and sends PLAY with the row
     * index. If the service is not yet bound it binds with that intent; otherwise it refreshes the
     * controls. Without a service or an adapter item, only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A private file with a fixed name, separate from the activity's own getPreferences file that
     * saveScrollState uses.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadSavedShuffleMode supplies SEQUENTIAL as a default, the saved value wins whenever
     * the preferences object exists. The playlist, the service and the built-in SEQUENTIAL are
     * used only if it is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadedMode = loadSavedShuffleMode();
        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                loadedMode = audioService.getShuffleMode();
            } else {
                loadedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return loadedMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default when nothing has been saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadedMode = loadSavedRepeatMode();
        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.repeatMode;
            } else if (audioService != null) {
                loadedMode = audioService.getRepeatMode();
            } else {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPreferences2();

        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            // valueOf throws if the stored string names no RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPreferences2();

        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads an ad into the content ad layout each time the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch with interruption and stops the blinker. Binding and receivers
     * were already released in onStop; here only the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * A bgColor of -1 leaves the controls' background unchanged; text colours are applied in every
     * case, and a -1 text colour is resolved from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout playerLo = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLo != null) {
                playerLo.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * For textColor -1 the text colour is taken from the toolbar theme when the attribute
     * resolves; otherwise normalColor stays as it was. The accent colour is the theme's accent
     * relative to that colour, or normalColor when there is no theme. Buttons and times get the
     * normal tint; the shuffle and repeat indicators get the accent.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                normalColor = textColor;
            }
        } else {
            normalColor = textColor;
        }

        accentColor = normalColor;
        int themeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }

        ImageView playLo = (ImageView) findViewById(R.id.play);
        if (playLo != null) {
            playLo.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseLo = (ImageView) findViewById(R.id.pause);
        if (pauseLo != null) {
            pauseLo.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(normalColor);
        }

        ImageView prevLo = (ImageView) findViewById(R.id.prev);
        if (prevLo != null) {
            prevLo.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextLo = (ImageView) findViewById(R.id.next);
        if (nextLo != null) {
            nextLo.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleLo = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleLo != null) {
            shuffleLo.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatLo = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatLo != null) {
            repeatLo.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    /**
     * Play hands the list to the service and plays its current index (0 if there is no list).
     * Pause and stop forward to the service. Previous and next forward to the service only while
     * it plays this list, and otherwise just move the local index and redraw. Shuffle toggles and
     * repeat cycles.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Unlike playTrack, this does not reset auto-play and does not bind, so it has
                    // an effect only while the service is connected.
                    intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else {
                    // Moving the local index lets the user pick the next track to play without
                    // starting playback.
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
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
                // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each with its
                // toast.
                Playlist.ShuffleMode newShuffleMode = null;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                String clickMessage = "";

                // toggle shuffle mode
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    clickMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    clickMessage = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newShuffleMode, clickMessage);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newRepeatMode = null;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                String clickMessage = "";

                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF. Any
                // other mode leaves newRepeatMode null, so nothing changes.
                switch (currentRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        clickMessage = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        clickMessage = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        clickMessage = getString(R.string.repeat_is_off);
                        break;
                }

                if (newRepeatMode != null) {
                    setRepeatMode(newRepeatMode, clickMessage);
                }
            }
        }
    }

    /**
     * Builds each dialog once per id until removeDialog discards it. The info view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. Closing the info
     * dialog clears showingTrackInfo so it does not reopen after rotation.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(null)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds it afresh; without a running task it does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share item is forced into the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and progress requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Returns true for the cases that set handled; the shuffle items leave it false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case R.id.share:
                handled = true;

                String listeningTo = "";

                // Playing audio takes priority: the service's now-playing text, then a space and
                // the item's uri when it has one. Without a service track, the playlist's current
                // row is described. If both give nothing, the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + item1.uri;
                    }
                } else if (playlist != null) {
                    int playlistTrack = playlist.getCurrentIndex();
                    if (playlistTrack != -1) {
                        AudioItem listItem = playlist.getCurrentItem();
                        listeningTo = buildNowPlayingText(listItem);
                    }
                }

                if (listeningTo.length() == 0) {
                    listeningTo =
                            getString(R.string.listening_to, AppInfo.getAppName(this, streamId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;

            // Saves the scroll row first so the list returns there after the expanded playlist
            // arrives.
            case R.id.refresh:
                handled = true;
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item that matches the current modes each time the menu opens. Any mode
     * other than SEQUENTIAL counts as shuffle on, and the repeat choice defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptions != null) {
            SubMenu shuffleModeMenu = shuffleOptions.getSubMenu();
            if (shuffleModeMenu != null) {
                shuffleMode = getShuffleMode();
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem modeOption = shuffleModeMenu.findItem(shuffleId);
                if (modeOption != null) {
                    modeOption.setChecked(true);
                }
            }
        }

        MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
        if (repeatOptions != null) {
            SubMenu repeatModeMenu = repeatOptions.getSubMenu();
            if (repeatModeMenu != null) {
                repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem modeOption = repeatModeMenu.findItem(repeatId);
                if (modeOption != null) {
                    modeOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result counts, because each request asks for the single storage permission.
     * The pending fields are cleared whatever the outcome, including for codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Saves what is needed to rebuild an open or pending info dialog, the refresh spinner state,
     * expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The offset is read from the live view here, so reopening scrolls back to where the user
        // was.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service unless a bind is active or pending, binds the cache service, and
     * registers the three receivers with the local broadcast manager. Each receiver is created
     * only while its field is null and onStop clears the fields, so each start registers every
     * receiver exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cyrezo.mp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Takes bindService's return value so onStop knows whether there is a binding to
            // release.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    BIND_AUTO_CREATE);
        }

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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrezo.mp3.Audio460036.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the reset controls until the service connects and onServiceConnected refreshes
        // them.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists react. An EXPANDED status expands again, and SAVED reloads the
     * file with a maximum age of 86,400,000 ms, or 24 hours. Other statuses leave the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio460036_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one before starting SAVE, so the service is
     * given the list before it starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrezo.mp3.Audio460036.PlaylistManager.action.SAVE", null,
                this, Audio460036_PlaylistManager.class);

        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio460036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services, unregisters the receivers and drops view
     * references, which also ends the progress ticks. audioService itself stays set until
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio460036_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row (0 when none is), and with a playlist also its playback
     * state name and current index. Only the row is read back.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll row.
     * Auto-play starts only when the service is stopped, or paused on a different playlist, so
     * playback of this list is not interrupted. Example: launched with track 2 while the service
     * is paused on another list, track 2 plays.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460036));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playlistIsPlaying;

            // autoPlayTrack is cleared even when playback was not started, so a later refresh
            // cannot start it by surprise.
            if (autoPlayTrack >= 0) {
                playlistIsPlaying =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !playlistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playlistIsPlaying =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !playlistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, it returns before autoPlayPending is cleared.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * True whenever the service's playlist is the same as this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean startProgressWhenReady;

    /**
     * Ignores every broadcast unless the service is working on this activity's playlist. State
     * changes update buttons, blink, seek bar and title and then redraw rows; position, title text
     * and error broadcasts update their views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistIsPlaying = isCurrentPlaylistPlaying();

            if (!playlistIsPlaying) {
                return;
            }

            if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
                intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException on a missing state extra and
                // IllegalArgumentException on an unknown name.
                switch (AudioService.PlaybackState.valueOf(serviceState)) {
                    // While preparing, the pause button already shows and the time is reset,
                    // before a position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Paused starts the time blink; Playing and Stopped stop it through
                    // startTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // On stop a real title is blanked, but no_track is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyrezo.mp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra("com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. A real title that arrives while stopped becomes
                // empty, unless the screen already shows no_track.
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            songTitle = "";
                        }
                    }
                }

                setTrackTitle(songTitle);
            } else if ("com.cyrezo.mp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; unbinding in onStop
     * leaves it set.
     */
    private AudioService audioService;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saving the scroll row on every pause means a later restoreScrollPosition lands on it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        isRetaining = false;
    }

    /**
     * Display rotation recorded during onCreate.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Order matters: the broadcast manager exists before onStart registers receivers, the controls
     * are inflated before the buttons are looked up, and the RecyclerView is set up before any
     * refreshList. Then it restores the bundle, reads the auto-play extra and obtains the
     * playlist, either from the manager or built directly from resources.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio460036_activity_title);

        // setInflatedId(-1) (View.NO_ID) lets the inflated controls keep the id from their own
        // layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        if (streamId == -1) {
            streamId = AppInfo.getDefaultColor(this);
        }

        boolean playlistIsPlaying = false;

        // Here playlistIsPlaying only records that an info dialog or fetch was in progress; it
        // makes the load below pass a maximum age of 0 instead of a day.
        if (inState != null) {
            showingTrackInfo = inState.getBoolean(SHOWING_TRACK_INFO);
            playlistIsPlaying = showingTrackInfo;
            lastBadHtml = inState.getString(LAST_BAD_7_HTML);

            pendingItem = (AudioItem) inState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                playlistIsPlaying = true;
            }

            trackInfoTitle = inState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = inState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = inState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = inState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = inState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = inState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = inState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = inState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = inState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = inState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = inState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra(PLAYLIST_TRACK_INDEX, -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already busy, expandability decides the path. Expandable lists
        // are loaded from the saved file, with the spinner via the refresh action; others are
        // built now from the four resource arrays and shown.
        if (!Audio460036_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                    R.array.Audio460036_track_types,
                    R.array.Audio460036_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                boolean cacheIsNew = !showingTrackInfo && !playlistIsPlaying;
                // A fresh start accepts a saved file up to 86,400,000 ms (24 hours) old; restoring
                // an info dialog passes 0.
                long maxAge = cacheIsNew ? 86400000L : 0L;

                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio460036/playlist_10";
                expander = expander.withResources(this, R.array.Audio460036_track_files,
                        R.array.Audio460036_track_titles, R.array.Audio460036_track_descriptions,
                        R.array.Audio460036_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // When the manager is busy, expandability is recomputed only on a fresh start, because
            // a restored bundle already holds it. The spinner resumes if expansion is still
            // running.
            if (inState == null) {
                needRefreshAction =
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio460036_track_types,
                                R.array.Audio460036_track_files);
            }

            if (Audio460036_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls take their text and accent colours from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Asks the shared ParentLookup whether the "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
