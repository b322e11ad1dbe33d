/*
 * Runs an audio playlist screen: a row list, transport buttons, a seek bar, and shuffle and repeat
 * indicators. Playback goes through a bound AudioService and caching through a bound
 * AudioCacheService, while the playlist itself is loaded, expanded and saved by
 * Audio460030_PlaylistManager, which answers with local broadcasts. onCreate builds the list or
 * asks the manager for it, onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters. Row context menus offer track info, cache actions and setting a
 * track as ringtone, notification or alarm sound. The pendingPermissionRequest and
 * pendingItemIndex fields carry that choice through the write-settings and storage-permission
 * round trips.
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as the click listener for the control buttons and as both row listeners handed to
 * PlaylistAdapter in refreshList.
 */
public class Audio460030 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean logEnabled = true;

    /**
     * Context-menu group ids: onCreateContextMenu adds each entry with one of these as group and
     * the row index as item id. The first three also serve as runtime-permission request codes,
     * which onRequestPermissionsResult switches on.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_SHOW_INFO = 6;
    /**
     * Groups for cache and playback actions, handled by the inner switch of onContextItemSelected.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_RECHECK_CACHED = 13;
    private static final int MENU_PLAY_LOCAL = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_CACHED = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They live
     * in a separate id space from the menu groups, so sharing the value 2 with a menu group does
     * not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Result code for the system write-settings screen. onActivityResult matches it, and it
     * differs from the permission request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Compared by hasNewHtml against a live stream's uri; an equal uri makes onPrepareDialog show
     * default info instead of starting a fetch. It is volatile so a write from a worker thread is
     * seen on the UI thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel clear it, it
     * is saved across recreation, and onCreate uses it to pick a zero cache age.
     */
    boolean showingTrackInfo;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
     * scroll view to capture the offset.
     */
    private View trackInfoView;
    /**
     * The running metadata fetch. Cancelling the progress dialog or onDestroy cancels it, and
     * showTrackInfo and finishTrackInfoFetch clear it.
     */
    TrackInfoLoader infoTask;
    /**
     * Content for the info dialog. showTrackInfo sets artist, album and year to empty strings, so
     * onPrepareDialog hides those rows; all of them are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it while the dialog shows,
     * and onPrepareDialog reapplies it through a post.
     */
    int trackInfoScrollY;

    /**
     * Swatch color painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It is either built from resource arrays in onCreate or replaced
     * from PlaylistManager broadcasts, and onServiceConnected may swap it for the service's own
     * object when both hold the same tracks.
     */
    private Playlist playlist;
    /**
     * needRefreshAction keeps the refresh menu item, and playlistExpandable says the tracks must
     * be expanded by the playlist manager. playPending asks for track 0 once both the list and the
     * service are ready. startProgressWhenReady remembers a progress request made before the menu
     * existed. All except playPending are kept in the saved instance state.
     */
    private boolean needRefreshAction,
        playlistExpandable, playPending, startProgressWhenReady;

    /**
     * Static, so one lookup object is shared by every instance; isParentReachable asks it about
     * "material".
     */
    private static AndromoActivity.ParentLookup
        themeChecker = new AndromoActivity.ParentLookup();

    /**
     * layoutManager is also used to save the first visible row to preferences and to scroll back
     * to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Expanded as an action view to show progress while the playlist is being expanded. It is null
     * when the menu has not been created yet or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. The null checks
     * in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up lazily from the layout. Nulling titleText, in playTrackAt and onStop, makes the
     * next updateSeekBar fetch the title from the service again.
     */
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    /**
     * Last text put in the title view, kept even when the view is missing. It is compared against
     * the no_track string to decide title updates, and saved as "StatusText".
     */
    private String statusText;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it to choose and start a fetcher,
     * and onSaveInstanceState stores it as "GettingTrackInfo" so recreation restarts the fetch.
     */
    AudioItem pendingInfoItem;

    /**
     * -1 until onCreate fills it from AppInfo.getDefaultColor. It is passed to AppInfo.getAppName
     * for the fallback share text.
     */
    int defaultArtId = -1;
    /**
     * -1 means nothing is pending. Otherwise these hold the menu group and row index while the
     * permission dialog or the settings screen is open.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Builds the share text for one item. For title "Song", an empty album, artist "Band" and year
     * "1999" the text is "Song (Band, 1999)". A title with none of the three stays bare, and an
     * item without a title uses its uri alone. The text is then inserted into the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) text += year;
                    text += ")";
                } else text = title;
                // Items that have a url get their uri appended after a single space, for example
                // "Song (Band)" followed by the uri.
                if (item != null && item.hasUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the choice first because every exit except the granted path leaves the answer to
     * arrive later. If storage permission is missing, it either shows a rationale and requests on
     * OK, or requests at once, and onRequestPermissionsResult then finishes the job. If permission
     * is already granted, it maps the choice to a RingtoneManager type, starts the service and
     * clears the pending fields.
     */
    private void requestStoragePermissionThenSet(final int dialogChoice, final int itemIndex) {
        pendingPermissionRequest = dialogChoice;
        pendingItemIndex = itemIndex;
        int requestCode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The same listener gets both buttons: OK requests the permission, and cancel,
                // like backing out of the dialog, clears the pending fields so no stale choice is
                // applied later.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                Audio460030.this, new String [] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                pendingPermissionRequest
                            );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                requestCode = dialogChoice;
                ActivityCompat.requestPermissions(this, new String [] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
                return;
            }
        }
        // Maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other choice
        // starts nothing, but the pending fields are still cleared below.
        switch (dialogChoice) {
        case MENU_ITEM_RINGTONE:
            requestCode = RingtoneManager.TYPE_RINGTONE;
            startSetRingtoneService(itemIndex, requestCode);
            break;
        case MENU_ITEM_NOTIFICATION_SOUND:
            requestCode = RingtoneManager.TYPE_NOTIFICATION;
            startSetRingtoneService(itemIndex, requestCode);
            break;
        case MENU_ITEM_ALARM_SOUND:
            requestCode = RingtoneManager.TYPE_ALARM;
            startSetRingtoneService(itemIndex, requestCode);
            break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load "Audio460030_playlist.json" no older than cacheAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cacheAge) {
        Intent intent = new Intent(
            "com.cyrezo.mp3.Audio460030.PlaylistManager.action.LOAD",
            null, this, Audio460030_PlaylistManager.class
        );
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460030_playlist.json");
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
        startService(intent);
    }

    /**
     * Called when a fetch has finished. It clears the task at once, then posts the dialog work to
     * handler, which was created with the activity, so the views and dialogs are touched on that
     * thread.
     */
    void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override public void run() {
                ShoutcastInfo info = shoutcastInfo;
                AudioItem item = audioItem;
                // The progress dialog is removed rather than dismissed so that a later showDialog
                // builds a fresh one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast;
                // Stream statistics are used only when info is non-null and not the very
                // ShoutcastInfo.empty() instance; this is an identity check.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String breakLine = System.getProperty("line.separator");
                    // With a song title the dialog title stacks both: item title "Radio" and song
                    // "Tune" give "Radio", a blank line, then "Tune".
                    trackInfoTitle = info.getSongTitle().length() > 0
                        ? item.title + breakLine + breakLine + info.getSongTitle()
                        : item.title;
                    // One line each for online or offline (online != 0), current and unique
                    // listeners, peak listeners, max listeners and bitrate, joined with the
                    // platform line separator.
                    shoutcast = getString(info.online != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline) + breakLine +
                        getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners
                        ) + breakLine +
                        getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners
                        ) + breakLine +
                        getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners
                        ) + breakLine +
                        getString(
                            R.string.metadata_bitrate,
                            info.bitrate
                        );
                } else {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // All fields are set before showDialog, because onPrepareDialog reads them while
                // the dialog is being shown.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * The fetch behind the "getting track info" dialog is over, so it is neither saved nor
     * restarted.
     */
    void finishTrackInfoFetch() {
        infoTask = null;
        pendingInfoItem = null;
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * SHUFFLE only tints the current drawable with activeColor. SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is reshuffled when shuffle is turned on. The service list is reshuffled only
     * when hasSameOrder(playlist) is false. The mode is saved under "PLAYLIST_MODE", which
     * getShuffleMode reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The mode is written to both lists even when shuffle is turned off; only turning it
            // on reorders.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When there is no local playlist, foundSameTracks is false and the service list
                // is always reshuffled.
                boolean foundSameTracks = playlist != null ?
                    servicePlaylist.hasSameOrder(playlist) : false;
                if (!foundSameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is on disk before this method
                // returns.
                editor.commit();
            }
        }
        // The options-menu path passes null and gets no toast; the indicator button passes the on
        // or off text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in activeColor, ALL_TRACKS shows the repeat icon in
     * activeColor, and OFF or anything else shows the repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                );
                repeatIndicator.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN
                );
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(color);
                repeatIndicator.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN
                );
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                repeatIndicator.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN
                );
                break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets repeat through its own setter first, then the local list,
     * the indicator, "REPEAT_MODE" in preferences and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share btnListener, which tells them apart by the which argument. cancelListener
     * covers back presses and touches outside.
     */
    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener btnListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, btnListener)
            .setNegativeButton(android.R.string.cancel, btnListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Both start equal and are recomputed by applyToolbarColors. Active is used for controls and
     * text, inactive for the shuffle and repeat indicators.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

    /**
     * Pause is shown only when the service is playing and holds this same list; in every other
     * case play is shown. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri returns false, so a live stream without a uri takes the default-info path.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A single Toast is reused, so rapid messages replace the text on screen instead of queueing
     * one toast each.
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
     * OK opens the system manage-write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS. onActivityResult then continues to the storage step using the
     * pending fields kept here.
     */
    private void requestWriteSettingsThenSet(final int dialogChoice, final int itemIndex) {
        pendingPermissionRequest = dialogChoice;
        pendingItemIndex = itemIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionIntent.setData(Uri.parse("package:com.cyrezo.mp3"));
                    startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached.
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private Toast toast;

    /**
     * -1 means no swatch: activeColor then comes from the toolbar theme's text color, or keeps its
     * old value when there is no toolbar theme. inactiveColor starts equal to active and is
     * replaced by ThemeUtils.getAccentColor when a toolbar theme exists. Transport buttons and
     * time and title text get activeColor, the indicators get inactiveColor, and the indicator
     * update methods later retint per mode.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else activeColor = primaryColor;
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order, each failing one showing a long toast: external storage mounted, a
     * playlist, a valid index with an item, not a live stream, and a phone radio for ringtones.
     * Only then does it start SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Only the three known types are ever passed, because getSoundTypeName
     * throws on others.
     */
    private void startSetRingtoneService(int itemIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(
                R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)
            );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                selectedItem = playlist.getItem(itemIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String message = getString(
                        R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)
                    );
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone radio; notification and alarm sounds go
                // ahead on a device without one.
                if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    String action = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, action, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Marks the index current in the local list, then uses the adapter's item at that index only
     * as a presence check. It hands the whole list to the service and sends a play intent with
     * TRACK_INDEX. If the service is not bound yet it binds, and onServiceConnected refreshes the
     * UI; otherwise updateSeekBar runs now. Nothing is sent while audioService is still null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
                playIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes updateSeekBar's title condition true, so
                // the new track's now-playing text replaces the old one.
                titleText = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection. onStop
     * unbinds when either is set, so a bind still pending is released too.
     */
    private AudioService audioService;
    private boolean serviceBound = false, serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, shows its state, and starts blinking if it is paused
        // on this list. It then reconciles the lists: an empty service list receives ours, while a
        // service list isSameAs ours is adopted, so both sides and the adapter share one object
        // and its current index. A pending autoPlayTrack from the launch intent wins over
        // playPending, and each is cleared once used.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    playTrackAt(0);
                    playPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Looks up the seek bar on every call, because onStop drops it. If the service holds this
     * list, the bar is enabled and set from the service's duration and position (-1 shows "0:00"),
     * and a one-second progress tick is scheduled while playing. Otherwise everything resets to
     * zero, the "no track" title and a stopped blink, and the rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is refreshed from the service only when no title view is cached,
                    // nothing was shown yet, or the title still reads no_track, so a newer error
                    // or stream title is kept.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTitleText(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reacts only to user drags. It seeks only while the service still holds this
                // list, but the elapsed-time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser
                    ) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs in the background to bring each playlist item's cache record into line with the files
     * on disk and, with a service present, with playback state. doInBackground reports whether
     * anything changed so onPostExecute redraws only then. activity must be set before execute, as
     * cacheConnection does.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio460030 activity;

        @Override protected final Boolean doInBackground(Void... arg) {
            boolean changed = false;
            final AudioCacheService cache = activity.cacheService;
            if (activity.playlist != null && cache != null) {
                AudioItem currentItem = null;
                // The auto-cache and auto-download settings are read once per run, not per item.
                boolean autoCacheEnabled = AutoCachePrefs.isAutoCacheEnabled();
                boolean autoDownloadEnabled = AutoCachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrent is only ever used together with playingPlaylist, so when the
                    // service plays another list no item is treated as current.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (cache.hasItem(itemUri)) {
                                CacheItem cacheItem =
                                    cache.getItem(itemUri);
                                // For an item flagged cached, the file is checked only when
                                // auto-cache is on and a file name exists. Otherwise fileExists
                                // stays false and the cached flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (autoCacheEnabled &&
                                        cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0
                                    ) {
                                        String cachePath =
                                            cache.getItemPath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (!fileExists) {
                                        cache.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An uncached record in DOWNLOADED state is settled either
                                    // way: it is flagged cached if its file exists, or reset to
                                    // NONE if not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (autoCacheEnabled &&
                                            cache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                        ) {
                                            String cachePath =
                                                cache.getItemPath(cacheItem.fileName);
                                            File cacheFile = new File(cachePath);
                                            fileExists = cacheFile.exists();
                                        }
                                        if (fileExists) {
                                            cache.setItemFlag(itemUri, true);
                                        } else {
                                            cache
                                                .setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // QUEUED items are downloaded when auto-download is on and the
                                // item is cacheable and not live. A PLAYING or STREAMING state
                                // left on an item that is not the current one of the playing list
                                // is reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING
                                ) {
                                    if (!playingPlaylist || !isCurrent) {
                                        cache.setItemState(
                                            itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused. Any
                            // other state leaves the record as it is.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache
                                            .setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache
                                            .setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cache
                                        .setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // not touched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (cache.hasItem(itemUri)) {
                                CacheItem cacheItem =
                                    cache.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (autoCacheEnabled &&
                                        cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0
                                    ) {
                                        String cachePath =
                                            cache.getItemPath(cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (!fileExists) {
                                        cache.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (autoCacheEnabled &&
                                            cache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0
                                        ) {
                                            String cachePath =
                                                cache.getItemPath(cacheItem.fileName);
                                            File cacheFile = new File(cachePath);
                                            fileExists = cacheFile.exists();
                                        }
                                        if (fileExists) {
                                            cache.setItemFlag(itemUri, true);
                                        } else {
                                            cache
                                                .setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        /**
         * A cancelled task leaves the list alone. Otherwise the adapter is notified only when some
         * record changed.
         */
        @Override protected final void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                boolean changed = updated;
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }

    /**
     * A fresh task is created on each cache-service connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * On connect it selects "audio_cache.dat" as the active cache file, merges in and deletes
     * "Audio460030_cache.dat", and then runs CacheUpdateTask. On disconnect it clears the bound
     * flag and pendingCacheInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460030_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio460030.this;
            cacheTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheInfo = null;
        }
    };

    /**
     * Toggles the visibility of the elapsed-time text on each tick. The Paused state starts it,
     * and resetBlink stops it and forces the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // blinkVisible starts false, so the first tick hides the time and the next shows it.
        @Override public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility to apply on the next tick, flipped each time. resetBlink forces the view visible
     * without resetting this flag.
     */
    private boolean blinkVisible = false;

    /**
     * Copies the service position to the seek bar and time text every second. It stops
     * rescheduling as soon as the service is not playing or the seek bar has been dropped by
     * onStop. A -1 position is passed as is, SeekBar clamps it to 0, and the text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        final String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Created with the activity on its UI thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels and throws
     * IllegalArgumentException for any other type.
     */
    private String getSoundTypeName(int soundType) {
        int id = -1;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        }
        if (id != -1) {
            return getString(id);
        } else throw new IllegalArgumentException(
            "Invalid type: " + soundType
        );
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingCacheInfo;

    private void setTitleText(String text) {
        // statusText is recorded before the view check, so saved state and later comparisons see
        // the text even when the view is missing.
        statusText = text;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * After the write-settings screen it re-checks the permission itself instead of trusting
     * resultCode. If granted and both pending values are set, it continues with the storage step;
     * if not granted, the pending choice is dropped. super runs for every request code.
     */
    @Override public void onActivityResult(
        int requestCode, int resultCode, Intent data
    ) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed by
     * onServiceConnected or refreshList, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Handles the playlist manager's answers. LOADED adopts the new list with the saved modes,
     * hands it to the service, redraws and saves. NOT_LOADED falls back to expanding from
     * resources, and ERROR with ERROR_EXPANDING stops the progress indicator. EXPANDED adopts the
     * list like LOADED but does not save here, because the expand request asks the manager to
     * save, and it always stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list only when it
                // holds none or holds the same tracks as the old list, so a different list already
                // playing is left alone.
                boolean replaceList = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                // Saved preferences win over whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio460030_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    newPlaylist.repeatMode = repeatMode;
                    newPlaylist.shuffleMode = shuffleMode;
                    playlist = newPlaylist;
                    selectPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (replaceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName =
                        intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a status name it does not
                        // know.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        }
                    }
                } else if ("com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same rule as for LOADED, checked against the list being replaced.
                    boolean replaceList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio460030_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        newPlaylist.repeatMode = repeatMode;
                        newPlaylist.shuffleMode = shuffleMode;
                        playlist = newPlaylist;
                        selectPlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (replaceList) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    hideRefreshItem();
                }
            }
        }
    }

    /**
     * Builds a list through PlaylistExpander with key "Audio460030/playlist_5", the saved modes
     * and the class name as id, and makes it the manager's current playlist. It then sends EXPAND
     * with the four resource-array ids, the JSON file name and SAVE_AFTER_EXPANDING set to true,
     * and shows progress. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.cyrezo.mp3.Audio460030.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio460030_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio460030/playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio460030_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra(
            "com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio460030_track_files
        );
        expandIntent.putExtra(
            "com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio460030_track_titles
        );
        expandIntent.putExtra(
            "com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio460030_track_descriptions
        );
        expandIntent.putExtra(
            "com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio460030_track_types
        );
        expandIntent.putExtra(
            "com.cyrezo.mp3.PlaylistManager.extra.FILENAME",
            "Audio460030_playlist.json"
        );
        expandIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The item id is the row index and the group id is the action, as set in onCreateContextMenu.
     * The three sound actions go straight to the storage step when write-settings is already
     * allowed, and through requestWriteSettingsThenSet otherwise. Share sends plain text built by
     * formatNowPlaying. Unknown groups fall through to super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int itemGroup = item.getGroupId();
            switch (itemGroup) {
            case MENU_ITEM_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                            MENU_ITEM_RINGTONE, itemIndex
                        );
                    } else {
                        requestWriteSettingsThenSet(
                            MENU_ITEM_RINGTONE, itemIndex
                        );
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                            MENU_ITEM_NOTIFICATION_SOUND, itemIndex
                        );
                    } else {
                        requestWriteSettingsThenSet(
                            MENU_ITEM_NOTIFICATION_SOUND, itemIndex
                        );
                    }
                }
                break;
            case MENU_ITEM_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                            MENU_ITEM_ALARM_SOUND, itemIndex
                        );
                    } else {
                        requestWriteSettingsThenSet(
                            MENU_ITEM_ALARM_SOUND, itemIndex
                        );
                    }
                }
                break;
            case MENU_ITEM_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String message;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            message = formatNowPlaying(selectedItem);
                            // An empty text falls back to the listening_to string with the app
                            // name.
                            if (message.length() == 0) {
                                message = getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, defaultArtId)
                                );
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            message = getString(
                                R.string.error_could_not_get_selected_item
                            );
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                AudioItem audioItem = null;
                switch (itemGroup) {
                // Builds an AudioService PLAY intent carrying the row index, playlist id, manager
                // action prefix, title, and a PendingIntent that reloads the playlist JSON. It
                // wraps the play intent in a PendingIntent that the cache fires after downloading.
                // Each PendingIntent gets its own RequestCodes.next() code, because intents that
                // differ only in extras would otherwise resolve to the same PendingIntent.
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int afterCacheRequest = RequestCodes.next();
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent(
                                "com.cyrezo.mp3.audio.action.PLAY", null, this, AudioService.class
                            );
                            autoPlayIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", itemIndex);
                            autoPlayIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra(
                                "com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio460030_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.cyrezo.mp3.extra.TITLE", title);
                            }
                            Intent reloadPlaylistIntent = Audio460030_PlaylistManager.createLoadIntent(
                                this, "Audio460030_playlist.json"
                            );
                            autoPlayIntent.putExtra(
                                "com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this, RequestCodes.next(),
                                    reloadPlaylistIntent, 0
                                )
                            );
                            PendingIntent afterCacheIntent = PendingIntent.getService(
                                this, afterCacheRequest, autoPlayIntent, 0);
                            if (afterCacheIntent != null) {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same uri and after-download intent.
                                if (cacheService != null) {
                                    cacheService.download(
                                        audioItem.uri, false, true, afterCacheIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.cyrezo.mp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT", afterCacheIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String error = getString(
                                    R.string.error_unable_to_start_audio_service
                                );
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same routing as above, but without autoplay: a direct call when bound, a
                // DOWNLOAD intent with AUTOPLAY false otherwise.
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (cacheService == null) {
                                downloadIntent = new Intent(
                                    "com.cyrezo.mp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // A bound cache service deletes directly; otherwise a DELETE intent carries the
                // uri.
                case MENU_DELETE_CACHED:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            Intent deleteIntent;
                            if (cacheService == null) {
                                deleteIntent = new Intent(
                                    "com.cyrezo.mp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Needs the bound cache service; with none, nothing happens.
                case MENU_RECHECK_CACHED:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case MENU_PLAY_LOCAL:
                case MENU_PLAY_CACHED:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing; any other row is ignored.
                case MENU_PAUSE:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)
                    ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()
                        );
                        startService(pauseIntent);
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)
                    ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()
                        );
                        startService(stopIntent);
                    }
                    break;
                // On the current row of the playing list it seeks to 0 and resets the cached size.
                // On any other row it only resets the size, and only when the cache service is
                // bound. The rows are redrawn when either branch did something.
                case MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean stoppedCurrentTrack = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                            stoppedCurrentTrack = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                                stoppedCurrentTrack = true;
                            }
                        }
                        if (stoppedCurrentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog picks and
                // starts the fetcher.
                case MENU_ITEM_SHOW_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            pendingInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
            }
        } else return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, and restores dialog and menu
     * state. It then decides where the playlist comes from. When the manager is idle, an
     * expandable list is requested from the manager, and a resource-only list is built right here.
     * When the manager is busy, its coming broadcast will deliver the list. Volume keys are routed
     * to the music stream and colors come from the toolbar theme.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio460030_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to -1 (View.NO_ID) the inflated root keeps the id from its
            // own layout.
            controlsStub.setInflatedId(-1);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtId == -1) {
            defaultArtId = AppInfo.getDefaultColor(this);
        }
        // also true while track info was still being fetched
        boolean trackInfoPending;
        // The keys read here must match those written in onSaveInstanceState.
        if (state != null) {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = state.getString("LastBad7Html");
            pendingInfoItem = state.getParcelable("GettingTrackInfo");
            // A restored fetch item counts as pending info, which later forces a zero cache age.
            if (pendingInfoItem != null) trackInfoPending = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playPending = false;
        if (!Audio460030_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio460030_track_types, R.array.Audio460030_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, used normally. 0 is used while the info dialog or its
                // fetch is being restored.
                long cacheAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(cacheAge);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays, and refreshList shows them at once without waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio460030/playlist_5";
                builder =
                    builder.withResources(this,
                        R.array.Audio460030_track_files, R.array.Audio460030_track_titles,
                        R.array.Audio460030_track_descriptions, R.array.Audio460030_track_types
                    );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // With saved state these flags were restored above; only a fresh start recomputes
            // them. The progress indicator is shown again only while the manager is expanding.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio460030_track_types, R.array.Audio460030_track_files);
                needRefreshAction = playlistExpandable ? true : false;
            }
            if (Audio460030_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The info dialog's OK
     * and cancel clear showingTrackInfo so it is not restored after recreation. Cancelling the
     * progress dialog cancels and forgets the running fetch and removes the dialog, but only when
     * a task exists.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(Audio460030.this)
                .setTitle(null)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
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
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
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
     * The share item is forced onto the toolbar with its icon when enabled, and removed otherwise.
     * The refresh item survives only when needRefreshAction is set, and a progress request made
     * before the menu existed is replayed now. The three-argument super comes from
     * AndromoActivity.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio460030_activity_title);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels any fetch, stops the blink timer and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Gate for most playback UI: the service is bound, a list exists, and the service holds the
     * same tracks.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Share prefers the service's now-playing text (unless it reads no_track) plus the current
     * item's url, then the local current item, then the app name. goto_current_track always shows
     * the no_current_track toast. Refresh saves the scroll position before expanding. The shuffle
     * cases leave result false, so super also sees them. The repeat cases act only with a
     * playlist.
     */
    @Override public boolean onOptionsItemSelected(MenuItem option) {
        boolean result = false;
        int id = option.getItemId();
        switch (id) {
        case R.id.share:
            String activityTitle = "";
            if (audioService != null && audioService.hasTrack()) {
                String playing = audioService.getNowPlayingText();
                if (playing != null && playing.length() > 0 &&
                    !playing.equals(getString(R.string.no_track))
                ) {
                    activityTitle = getString(R.string.listening_to, playing);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.hasUrl()) {
                    if (activityTitle.length() > 0) activityTitle += " ";
                    activityTitle += item.uri;
                }
            } else if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    activityTitle = formatNowPlaying(selectedItem);
                }
            }
            if (activityTitle.length() == 0) {
                activityTitle = getString(
                    R.string.listening_to,
                    AppInfo.getAppName(this, defaultArtId)
                );
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, activityTitle);
            startActivity(shareIntent);
            result = true;
            break;
        case R.id.goto_current_track:
            String gotoMessage = getString(
                R.string.no_current_track
            );
            Toast.makeText(this, gotoMessage, Toast.LENGTH_LONG)
                .show();
            result = true;
            break;
        case R.id.refresh:
            saveListScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), null,
                    this, audioService.getClass()
                );
                startService(stopIntent);
            }
            result = true;
            break;
        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shuffleMode = id ==
                R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE :
                Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = id == R.id.repeat_mode_off ?
                    Playlist.RepeatMode.OFF : (id == R.id.repeat_mode_single ?
                    Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS);
                setRepeatMode(repeatMode, null);
                result = true;
            }
            break;
        }
        return result || super.onOptionsItemSelected(option);
    }

    /**
     * A swatch of -1 leaves the controls background alone. swatchTitles goes to
     * applyToolbarColors, where -1 again means use the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int swatchTitles) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTitles);
    }

    @Override public void onPause() {
        super.onPause();
        // The first visible row and the playback position are saved on every pause, so refreshList
        // can scroll back later.
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section's heading, divider and text are
     * hidden when the value is empty and shown with the text otherwise. For the progress dialog,
     * the fetch for pendingInfoItem starts here.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title)
                    );
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post, so it runs after the dialog has
                        // laid out its content; only the description section restores it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            if (pendingInfoItem != null) {
                final AudioItem item = pendingInfoItem;
                // Live streams get a network metadata fetch unless their uri matches lastBadHtml,
                // in which case default info is posted instead.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        MetadataFetchTask.ItemListener listener = new Audio460030PlaylistListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        handler.post(new Audio460030ShowDefaultInfo(this, item));
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoCallback listener = new Audio460030LoadCallback(this, item);
                    // An asset is opened under the playlist folder when one is set, so folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3". If the open fails, the fetch
                    // state is cleared and a failure runnable is posted.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                            task.execute(assetFd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio460030TrackInfoFailure(this));
                            }
                        }
                    } else {
                        // Any other item has its metadata read from its uri by FileMetadataTask.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog removes itself, posted so the removal
                // runs after the current show has finished.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    );
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; OFF is the default
     * for repeat modes that are not matched.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSub = shuffleMode.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSub.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSub = repeatMode.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = repeatSub.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu groups passed by requestStoragePermissionThenSet. A grant
     * starts the ringtone service for pendingItemIndex. The pending fields are cleared whatever
     * the outcome, including denial and unknown codes.
     */
    @Override public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults
    ) {
        switch (requestCode) {
        case MENU_ITEM_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MENU_ITEM_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MENU_ITEM_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable lists it re-syncs with the manager after the activity returns: EXPANDED
     * expands again and SAVED reloads with a 24-hour max age. Other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio460030_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog is showing; otherwise onCreate
     * reads the default of 0. Every key mirrors what onCreate reads.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action unless a bind is already live or in flight, then
     * binds the cache service and registers the three receivers. updateSeekBar shows the idle
     * state until onServiceConnected fills in the service.
     */
    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                "com.cyrezo.mp3.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so onStop unbinds even if the connection
            // has not arrived yet.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.cyrezo.mp3.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrezo.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrezo.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrezo.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.cyrezo.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                "com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                "com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                "com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                "com.cyrezo.mp3.Audio460030.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It cancels
     * the cache task, unbinds both services and unregisters all three receivers. The cached title
     * and seek bar views are dropped so the next start looks them up again, and the progress
     * indicator is stopped.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean expanding = Audio460030_PlaylistManager.isSavingOrExpanding(this);
            if (!expanding) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleText = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager reads the list through setCurrentPlaylist rather than from the intent, so it is
     * set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.cyrezo.mp3.Audio460030.PlaylistManager.action.SAVE", null,
            this, Audio460030_PlaylistManager.class
        );
        saveIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460030_playlist.json");
        Audio460030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void resetBlink() {
        // Acts only once the time view has been cached; before that the timer is left running.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each flag gates one context-menu entry or the share toolbar action; all are on.
     */
    private boolean ringtoneMenuEnabled = true,
        notificationMenuEnabled = true, alarmMenuEnabled = true,
        shareMenuEnabled = true, shareActionEnabled = true;

    /**
     * Each entry uses the action as its group and the row index as its item id, which
     * onContextItemSelected unpacks. Info is always offered and cache actions only for cacheable
     * items. The ringtone entry needs a phone radio. A valid index whose item is null still gets
     * the generic header plus the sound and share entries.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                    MENU_ITEM_SHOW_INFO, itemIndex,
                    0, R.string.audio_context_menu_track_info
                );
                if (item.isCacheable()) {
                    menu.add(MENU_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_cache_and_play);
                    menu.add(MENU_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_add_to_cache);
                    menu.add(MENU_RECHECK_CACHED, itemIndex, 0, R.string.audio_context_menu_cancel_caching);
                    menu.add(MENU_DELETE_CACHED, itemIndex, 0, R.string.audio_context_menu_delete_from_cache);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(
                    MENU_ITEM_RINGTONE, itemIndex,
                    0, R.string.audio_context_menu_ringtone
                );
            }
            if (notificationMenuEnabled) {
                menu.add(
                    MENU_ITEM_NOTIFICATION_SOUND, itemIndex,
                    0, R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(
                    MENU_ITEM_ALARM_SOUND, itemIndex,
                    0, R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(
                    MENU_ITEM_SHARE, itemIndex,
                    0, R.string.audio_context_menu_share
                );
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrezo.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Drops every broadcast unless the service holds this list, so another list's events never
     * touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
                intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Playing refreshes the bar and buttons and stops the blink. Paused starts
                // blinking. Stopped zeroes the position and clears the title unless it reads
                // no_track. Preparing shows the new now-playing text with the pause button already
                // visible. The rows are redrawn after any state.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyrezo.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                    "com.cyrezo.mp3.extra.ERROR_MESSAGE");
                // A broadcast error message replaces the title, which makes updateSeekBar keep it.
                if (message != null) setTitleText(message);
            }
        }
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 with no list. Prev and
     * next go through the service while it plays this list; otherwise they only move the local
     * current index and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS
     * and back to OFF.
     */
    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass()
                );
                int currentIndex = playlist != null ?
                    playlist.getCurrentIndex() : 0;
                intent.putExtra(
                    "com.cyrezo.mp3.extra.TRACK_INDEX", currentIndex
                );
                intent.putExtra(
                    "com.cyrezo.mp3.extra.PLAYER_TYPE", 0
                );
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), null,
                    this, audioService.getClass()
                );
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent previousIntent = new Intent(
                    audioService.getPrevAction(), null,
                    this, audioService.getClass()
                );
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(
                    audioService.getNextAction(), null,
                    this, audioService.getClass()
                );
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String shuffleOn = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOn);
            } else {
                String shuffleOff = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOff);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                String singleMessage = getString(R.string.repeating_current_song);
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleMessage);
                break;
            case ONE_TRACK:
                String allMessage = getString(R.string.repeating_all_songs);
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allMessage);
                break;
            case ALL_TRACKS:
                String repeatMessage = getString(R.string.repeat_is_off);
                setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
                break;
            }
        }
    }

    /**
     * The adapter is created once, with this activity as context, click listener and context-menu
     * listener, and later only has its playlist swapped. The saved list position is restored
     * before any auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460030));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on another
                // list. autoPlayTrack is cleared either way. playPending is cleared only when one
                // of the two requests was handled.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playPending) {
                boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            playPending = false;
        }
    }

    /**
     * Negative positions, such as -1 for no adapter position, are ignored.
     */
    @Override public void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Holds the shuffle and repeat modes. List scroll and track state use getPreferences(0), which
     * is a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. readSavedRepeatMode returns OFF as its default whenever
     * preferences exist, so the list and service fallbacks apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = readSavedRepeatMode();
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
     * Same order as getRepeatMode: saved value first, and SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            ));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            ));
        }
        return shuffleMode;
    }

    // Hands the playlist to the audio service, carrying over the current track and state when the service holds the same tracks.
    private void selectPlaylist(Playlist thisPlaylist) {
        // A service without a list just receives this one. When the service list matches the field
        // playlist, only the playback state is copied. When it is not isSameAs the new list, the
        // method returns without handing anything over. Otherwise the service's index is kept if
        // it still points at the service's current item; if not, the item is looked up in the new
        // list, first by item and then by uri. For example, a service at index -1 playing uri U,
        // with U third in the new list, gives index 2.
        if (audioService != null && thisPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(thisPlaylist)) {
                        return;
                    }
                    int finalIndex = servicePlaylist.getCurrentIndex();
                    if (finalIndex == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(finalIndex), audioService.getCurrentItem())
                    ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            finalIndex = thisPlaylist.indexOf(currentItem);
                            if (finalIndex == -1) {
                                finalIndex = thisPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            finalIndex = -1;
                        }
                    }
                    if (thisPlaylist.isValidIndex(finalIndex)) {
                        thisPlaylist.setCurrentIndex(finalIndex);
                    }
                }
                thisPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(thisPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The saved "listIndex" defaults to 0, the top of the list.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playback state name and the current index.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the menu present it expands the refresh item's action view now. Otherwise
     * startProgressWhenReady records the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshItem() {
        boolean result;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            result = false;
        } else {
            result = true;
        }
        startProgressWhenReady = result;
    }

    /**
     * The request flag is cleared even without a menu, so a later onCreateOptionsMenu does not
     * show progress again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
}
