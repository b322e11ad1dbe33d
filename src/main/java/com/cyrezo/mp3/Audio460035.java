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

public class Audio460035
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Evaluates to "audio_event": the lower-cased "Audio" followed by "_event".
	 */
	private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

	// Context menu groups.
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE_AUDIO = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	/**
	 * onContextItemSelected switches on getGroupId, so these values must stay distinct from the
	 * GROUP_ID values above; 11 to 19 do not collide with 1 to 6.
	 */
	private static final int SUBGROUP_ID_CACHE_AUDIO = 11;
	private static final int SUBGROUP_ID_QUEUE_AUDIO = 12;
	private static final int SUBGROUP_ID_PIN_AUDIO = 13;
	private static final int SUBGROUP_ID_PLAY = 14;
	private static final int SUBGROUP_ID_RESUME = 15;
	private static final int SUBGROUP_ID_PAUSE = 16;
	private static final int SUBGROUP_ID_STOP = 17;
	private static final int SUBGROUP_ID_RESTART = 18;
	private static final int SUBGROUP_ID_DELETE_CACHE_AUDIO = 19;

	/**
	 * These codes serve as both the permission request code and the value held in
	 * pendingRequestCode, and requestSoundPermission maps them to RingtoneManager types.
	 * REQUEST_CODE_WRITE_SETTINGS is a separate value so onActivityResult can tell the return from
	 * the system write-settings screen apart from anything else.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id
	 * once, and onPrepareDialog fills it each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_WAIT_FOR_TRACK_INFO_ID = 3;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, one day. loadPlaylist passes this as the
	 * maximum age of the saved playlist file; onCreate passes 0 instead while the track-info
	 * dialog is being restored.
	 */
	private static final long MAX_PLAYLIST_AGE_FOR_AUTO_EXPANSION = 86400000L;

	/**
	 * Preferences file for the shuffle and repeat modes, which are stored as enum names. The
	 * shuffle key's string is "PLAYLIST_MODE", so renaming it would lose users' saved shuffle
	 * choice.
	 */
	private static final String PREFS_NAME = "com.cyrezo.mp3.AudioActivity";
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; both methods must use
	 * the same key for each value.
	 */
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Intent extras read in onCreate; AutoPlayTrack is a track index, with -1 meaning none.
	 */
	private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Mirrors the text last given to setTrackTitle, so it survives in the bundle and can be
	 * compared with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
    private static String getEventName() { return EVENT_NAME; }
	/**
	 * -1 means not yet set; onCreate fills it, and it is passed to AppInfo.getAppName for the
	 * share text when no track text is available.
	 */
	int defaultSourceId = -1;
	private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Together with pendingTrackIndex, holds a ringtone, notification or alarm request while the
	 * user answers a permission dialog or visits the settings screen. Both are -1 when nothing is
	 * pending, and every outcome (grant, denial, cancel) puts them back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int defaultIconColor = 0xdfffffff;
	private int toolbarColor;
	private int accentColor = 0xdfffffff;
	private AudioService audioService;
	/**
	 * serviceBinding turns true as soon as bindService is requested, before onServiceConnected
	 * runs, so onStart does not bind twice; onStop unbinds when either flag is set and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each BlinkTimer tick so the current-time text alternates between shown and hidden
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * True when the track resources can be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList call plays track 0; both places clear
	 * it afterwards.
	 */
	private boolean refreshPending;
	/**
	 * Track index to start once both the playlist and the service are available;
	 * onServiceConnected or refreshList, whichever gets there first, consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingConfig;
	private static boolean enabled = true;
	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is showing, so it can be shown again after the activity is
	 * recreated; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info description, saved from the live ScrollView and reapplied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's contents: showTrackInfo and the metadata callbacks
	 * fill them, onPrepareDialog shows each non-empty one, and they are saved in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private CacheBinding serviceTask;
	/**
	 * pendingItem is the track whose info is being fetched and pendingTask is the task fetching
	 * it; both are null when no fetch is running. pendingItem is saved in the bundle, so after
	 * recreation the wait dialog starts the fetch again.
	 */
	AudioItem pendingItem;
	TrackInfoLoader pendingTask;
	/**
	 * URI whose HTML metadata fetch last failed; isNotLastBadHtml compares against it so the same
	 * station page is not fetched again. It is volatile so a write from another thread is seen on
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private View trackInfoView;
    private AudioCacheService audioCacheService;

	/**
	 * Receives the playback service once bindService connects. It updates the controls first, then
	 * settles which playlist object the activity and the service share, and finally starts any
	 * auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder is the LocalBinder handed out by the service; the reference it returns is
			// checked for null below before the service is used.
			audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused player shows a blinking time, so the blink restarts when reconnecting to a
			// paused service that plays this playlist.
			if ((audioService != null) && isPlayingCurrentPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused) && (blinkHandler != null))
			{
				blinkHandler.start();
			}

			if ((playlist != null) && (audioService != null))
			{
				// Hand this playlist to the service if the service playlist is empty; adopt the
				// service playlist if it has the same tracks as this playlist.
				Playlist servicePlaylist = audioService.getPlaylist();

				// autoPlay off and startIndex 0 keep the service from starting playback just
				// because it received a playlist.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Ensure playlist tracks are the same.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Taking over the service's own instance keeps the current index and
						// playback state the same on both sides, and the adapter is pointed at it
						// so the rows show the service's current track.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit auto-play track wins over a pending refresh, and each is cleared so
				// it runs only once. Example: launched with AutoPlayTrack 3, this plays track 3
				// and resets autoPlayTrack to -1; with no auto-play track but refreshPending set,
				// track 0 plays instead.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// The service is now known, so the indicators are redrawn from the current modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service. The active record file is set, the older per-activity cache file
	 * is merged into it and deleted, and only then is the cache checked against the playlist,
	 * because syncCache does nothing while audioCacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			Audio460035.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio460035_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			Audio460035.this.cacheBound = false;
			serviceTask = null;
		}
	};

	/**
	 * Each tick swaps the current-time view between visible and invisible, producing the blink
	 * used while paused; stopTimeBlink stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time once a second while the service plays. It reposts itself only
	 * while isPlaying is true, and it stops for good when the service or the seek bar is null;
	 * onStop nulls the seek bar, which ends the loop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar == null)
			{
				return;
			}

			int position = audioService.getPosition();

			// -1 means the service has no position; the time then reads 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Builds the share text for one item. With a title, optional album, artist and year follow in
	 * parentheses, separated by commas, and the URI is appended when the item has a URL; without a
	 * title the URI alone is used. Example: title "Song", album "A", no artist, year "1999" gives
	 * "Song (A, 1999)". The text is always wrapped in the listening_to string, so a null item
	 * still yields that string with an empty name.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			if ((item.title == null) || (item.title.length() <= 0))
			{
				if ((item.uri != null) && (item.uri.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
			else
			{
				nowPlaying = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";

					if (hasAlbum)
					{
						nowPlaying += album;
						nowPlaying += hasArtist ? ", " + artist : "";
						nowPlaying += hasYear ? ", " + year : "";
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						nowPlaying += hasYear ? ", " + year : "";
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				if (item.hasUrl())
				{
					nowPlaying += (nowPlaying.length() > 0 ? " " : "") + item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

    /**
     * Dispatches the control buttons by view id. Play, pause and stop do nothing until the service
     * is bound. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move this playlist's current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int iD = view.getId();

            if (iD == R.id.play)
            {
                // The play button hands this playlist to the service before asking it to play the
                // playlist's current index, so the service always plays what this screen shows.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (iD == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (iD == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (iD == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (iD == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (iD == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (iD == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

	/**
	 * The adapter reports the tapped row's track index; negative values, such as a row no longer
	 * in the list, are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index, and its group id selects the action in
	 * onContextItemSelected. The cache entries appear only for cacheable items, and the ringtone
	 * entry only when ringtones are enabled and the device has telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, final int trackIndex)
	{
        if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);

				if (item.isCacheable())
				{
					contextMenu.add(SUBGROUP_ID_CACHE_AUDIO, trackIndex, 0, R.string.audio_context_menu_cache_and_play);
					contextMenu.add(SUBGROUP_ID_QUEUE_AUDIO, trackIndex, 0, R.string.audio_context_menu_add_to_cache);
					contextMenu.add(SUBGROUP_ID_PIN_AUDIO, trackIndex, 0, R.string.audio_context_menu_cancel_caching);
					contextMenu.add(SUBGROUP_ID_DELETE_CACHE_AUDIO, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
				}
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				contextMenu.add(GROUP_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				contextMenu.add(GROUP_ID_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				contextMenu.add(GROUP_ID_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				contextMenu.add(GROUP_ID_SHARE_AUDIO, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio460035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
	{
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Back from the system write-settings screen: if the permission is now granted, the stored
        // sound request continues to the storage-permission step; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * The item id carries the track index chosen in onCreateContextMenu, so -1 means the item did
     * not come from that menu and goes to super. The ringtone, notification and alarm entries
     * first need write-settings access (on API 23 and later), then storage permission, and only
     * then call setAsSound.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result = true;
		Intent intent = null;

		int pos = menuItem.getItemId();

		if (pos != -1)
		{
			boolean trackEvent = false;

			switch (menuItem.getGroupId())
			{
				case GROUP_ID_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(REQUEST_CODE_SET_RINGTONE, pos);
						}
						else
						{
							requestSettingsPermission(REQUEST_CODE_SET_RINGTONE, pos);
						}
					}
					break;

				case GROUP_ID_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(REQUEST_CODE_SET_NOTIFICATION, pos);
						}
						else
						{
							requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, pos);
						}
					}
					break;

				case GROUP_ID_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(REQUEST_CODE_SET_ALARM, pos);
						}
						else
						{
							requestSettingsPermission(REQUEST_CODE_SET_ALARM, pos);
						}
					}
					break;

				case GROUP_ID_SHARE_AUDIO:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(pos);

							if (item != null)
							{
								String nowPlaying = buildNowPlayingText(item);

								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
											AppInfo.getAppName(this, defaultSourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case GROUP_ID_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);

						if (item != null)
						{
							// The fetch is started by onPrepareDialog for the wait dialog, which
							// reads pendingItem, so it must be set before showDialog.
							pendingItem = item;
							showDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
						}
					}
					break;

				case SUBGROUP_ID_CACHE_AUDIO:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);

						if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
						{
							// Create the PendingIntent that plays the track once it has been cached.
							int requestCode = RequestCodes.next();
							Playlist playlistToPlay = playlist;
							String title = item.title;
							Intent successIntent = new Intent("com.cyrezo.mp3.audio.action.PLAY", null, this,
									AudioService.class);
							successIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", pos);
							successIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);

							if (playlistToPlay != null)
							{
								successIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID", playlistToPlay.id);
							}

							successIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX",
									Audio460035_PlaylistManager.getActionPrefix());

							if ((title != null) && !title.isEmpty())
							{
								successIntent.putExtra("com.cyrezo.mp3.extra.TITLE", title);
							}

							Intent loadIntent = Audio460035_PlaylistManager.createLoadIntent(this,
									"Audio460035_playlist.json");
							successIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent cacheSuccessIntent =
									PendingIntent.getService(this, requestCode, successIntent, 0);

							if (cacheSuccessIntent != null)
							{
								// A bound cache service is called directly; otherwise the download
								// is queued by starting the cache service with the same URI and
								// the success intent as its autoplay action.
								if (audioCacheService != null)
								{
									audioCacheService.download(item.uri, false, true, cacheSuccessIntent);
								}
								else
								{
									Intent queueIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									queueIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", item.uri);
									queueIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", true);
									queueIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT",
											cacheSuccessIntent);
									startService(queueIntent);
								}

								trackEvent = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Queues a download without autoplay, either through the bound service or by
				// starting the service with a DOWNLOAD intent.
				case SUBGROUP_ID_QUEUE_AUDIO:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);

						if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
						{
							Intent queueIntent;
							if (audioCacheService == null)
							{
								queueIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", item.uri);
								queueIntent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", false);
								startService(queueIntent);
							}
							else
							{
								audioCacheService.downloadFile(item.uri);
							}
						}
					}
					break;

				// Cancelling a download needs the bound cache service; without it this entry does
				// nothing.
				case SUBGROUP_ID_PIN_AUDIO:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem item = playlist.getItem(pos);

						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
				break;

				case SUBGROUP_ID_DELETE_CACHE_AUDIO:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);

						if (item != null)
						{
							Intent deleteIntent;
							if (audioCacheService == null)
							{
								deleteIntent = new Intent("com.cyrezo.mp3.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.cyrezo.mp3.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
							else
							{
								audioCacheService.deleteCached(item.uri);
							}
						}
					}
				}
				break;

				case SUBGROUP_ID_PLAY:
				case SUBGROUP_ID_RESUME:
					playTrack(pos);
					trackEvent = true;
					break;

				case SUBGROUP_ID_PAUSE:
					// Pause and stop act only when the service is playing this playlist and the
					// chosen row is its current track; other rows are ignored.
					if ((audioService != null) && (playlist != null) &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case SUBGROUP_ID_STOP:
					if ((audioService != null) && (playlist != null) &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// For the current track of the active playlist, playback seeks to 0 and the cached
				// item's recorded size is set to 0. For any other track only the size is reset,
				// and only when the cache service is bound. The rows are redrawn whenever
				// something changed.
				case SUBGROUP_ID_RESTART:
					if ((audioService != null) && (playlist != null))
					{
						boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean refresh = false;

						if (activePlaylist && playlist.isCurrentIndex(pos))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getUri(pos), 0);
							}

							refresh = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getUri(pos), 0);
								refresh = true;
							}
						}

						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(menuItem);
			}

			if (trackEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		{
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}

	/**
	 * Sets up the controls, restores the saved state and then chooses how the playlist arrives.
	 * The result of a load or expansion reaches this activity later through
	 * PlaylistManagerReceiver, which onStart registers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio460035_activity_title);

        // The control buttons live in the layout inflated into this stub, so it must be inflated
        // before the findViewById calls below.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null)
		{
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
		}

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the source ID.
		if (defaultSourceId == -1)
		{
			defaultSourceId = AppInfo.getDefaultColor(this);
		}

		boolean restoringTrackInfo = false;

		// Restoring either a showing track-info dialog or an unfinished fetch counts as restoring
		// track info, which changes the maximum playlist age passed below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);

			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}

		// Load the saved playlist if it can be expanded; otherwise build it from the resources.
		refreshPending = false;

		// If the manager is not already busy, an expandable playlist is loaded from its saved JSON
		// file (a load that fails triggers an expansion), and a fixed playlist is built here from
		// the four resource arrays and shown at once.
		if (!Audio460035_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460035_track_types,
					R.array.Audio460035_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ?
						MAX_PLAYLIST_AGE_FOR_AUTO_EXPANSION : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio460035/playlist_9";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio460035_track_files,
						R.array.Audio460035_track_titles, R.array.Audio460035_track_descriptions,
						R.array.Audio460035_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
            // The manager is already loading or expanding, so no second request is sent; on a
            // fresh start the expandable flag is worked out again, and the refresh animation
            // resumes if an expansion is running.
            if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460035_track_types,
						R.array.Audio460035_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio460035_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Write-settings access is a runtime grant only from API 23 (M); on older versions it is
	 * treated as granted.
	 */
	private boolean canWriteSettings()
	{
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides the
	 * ringtone entry and refuses ringtones in setAsSound.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The request code is the sound type requested through requestSoundPermission. A grant applies
	 * that sound to pendingTrackIndex; a denial or empty result does nothing. The pending values
	 * are cleared in every case, including unrelated codes.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case REQUEST_CODE_SET_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case REQUEST_CODE_SET_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The request details are stored first because the permission result may arrive later, in
	 * onRequestPermissionsResult. With storage permission already granted, the sound is set at
	 * once; if a rationale is due, a dialog explains it before the permission is requested;
	 * otherwise the request goes straight out.
	 */
	private void requestSoundPermission(int requestCode, int pendingIndex)
	{
		// Keep pending info in case we have to wait for the user to grant permission.
		pendingRequestCode = requestCode;
		pendingTrackIndex = pendingIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								switch (i)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode, which equals the
										// requestCode argument, so onRequestPermissionsResult can
										// map it back to a sound type.
										ActivityCompat.requestPermissions(Audio460035.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel pending operations if user doesn't want to grant permission.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								// Cancel pending operations if user doesn't want to grant permission.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted.
			int type;

			// Maps a request code to a RingtoneManager type; an unknown code yields -1 and nothing
			// is set.
			switch (requestCode)
			{
				case REQUEST_CODE_SET_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					break;

				case REQUEST_CODE_SET_NOTIFICATION:
					type = RingtoneManager.TYPE_NOTIFICATION;
					break;

				case REQUEST_CODE_SET_ALARM:
					type = RingtoneManager.TYPE_ALARM;
					break;

				default:
					type = -1;
			}

			if (type != -1)
			{
				setAsSound(pendingTrackIndex, type);
			}

			// Clear these values so we don't look at them again.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen where the user allows this package to change system settings; the
	 * return arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which continues the
	 * pending request.
	 */
	private void requestSettingsPermission(int requestCode, int pendingIndex)
	{
		// Keep pending info until the user returns from the system settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = pendingIndex;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.cyrezo.mp3"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel pending operations if user doesn't want to grant permission.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancel pending operations if user doesn't want to grant permission.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Helper method to show a Yes/No question dialog.
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
								  DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the button constant;
		// dismissing the dialog without a button goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED broadcast or a PLAYLIST_NOT_LOADED one; the
	 * receiver reacts to the latter by expanding the playlist from resources.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis)
	{
		Intent intent = new Intent("com.cyrezo.mp3.Audio460035.PlaylistManager.action.LOAD", null,
				this, Audio460035_PlaylistManager.class);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460035_playlist.json");
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	/**
	 * The wait dialog's cancel stops the running fetch and removes the dialog so the next request
	 * builds a fresh one. The track-info view is kept in a field so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll position; OK and cancel clear showingTrackInfo
	 * so the dialog is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_WAIT_FOR_TRACK_INFO_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
						}
					}
				});

				return progressDialog;
			}

			case DIALOG_TRACK_INFO_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(null);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				return builder.create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStartPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels any running track-info fetch and the blink timer and drops the service reference, so
	 * later callbacks do not act on an activity that is going away.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		if (blinkHandler != null)
		{
			blinkHandler.stop();
		}

		audioService = null;

		super.onDestroy();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean result = false;

		// The shuffle entries leave result false, so super.onOptionsItemSelected also sees them;
		// the repeat entries claim the event only when a playlist exists.
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The list's scroll position is saved first so refreshList can restore it when the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				result = true;
				break;

			case R.id.share:
				String nowPlaying = "";

				// The service's now-playing text is preferred, unless it is the no_track
				// placeholder; the track URL is appended when present. Without a service track,
				// the local current item is used, and with neither, the app name fills the text.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					// Check for status messages.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioTrack = audioService.getCurrentItem();

					if ((audioTrack != null) && audioTrack.hasUrl())
					{
						nowPlaying += (nowPlaying.length() > 0 ? " " : "") + audioTrack.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				result = true;
				break;
		}

		return result || super.onOptionsItemSelected(menuItem);
	}

    @Override
    public void onPause()
	{
		super.onPause();

		// Saves the first fully visible row so restoreListScroll can return to it.
		saveListState();

		retainingConfig = false;
	}

	/**
	 * For the wait dialog this starts the fetch that suits the item: a live stream is looked up by
	 * URL unless that URL last failed, in which case default info is shown; an asset is opened
	 * from the assets folder; anything else is read as a file. Results return through the
	 * callbacks, which call showTrackInfo. For the info dialog it shows each section with its
	 * heading and divider only when its text is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_WAIT_FOR_TRACK_INFO_ID:
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						// Internet radio. Try the HTML page if we haven't tried before.
						if (isNotLastBadHtml(pendingItem.uri))
						{
							// Perform the fetch on a separate thread so we don't block the main thread.
							final AudioItem currentItem = pendingItem;
							MetadataFetchTask fetchTask =
									new MetadataFetchTask(new Audio460035PlaylistListener(this, currentItem));
							pendingTask = fetchTask;
							fetchTask.execute(new String[] { currentItem.uri });
						}
						else
						{
							handler.post(new Audio460035ShowDefaultInfo(this, pendingItem));
						}
					}
					else if (pendingItem.isAsset())
					{
						// Internal file. Extract the metadata we need.
						final AudioItem currentItem = pendingItem;
						TrackInfoCallback metadataCallback = new Audio460035LoadCallback(this, currentItem);
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						pendingTask = assetTask;
						String inFile = null;

						try
						{
							inFile = currentItem.uri;

							// The asset path is prefixed with the playlist folder when one is set.
							// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
							String assetsSubFolder = (playlist != null) ? playlist.folder : null;

							if ((assetsSubFolder != null) && !"".equals(assetsSubFolder))
							{
								inFile = assetsSubFolder + "/" + inFile;
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(inFile) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										new Audio460035TrackInfoFailure(Audio460035.this).run();
									}
								});
							}
						}
					}
					else
					{
						final AudioItem currentItem = pendingItem;
						TrackInfoCallback metadataCallback = new Audio460035LoadCallback(this, currentItem);
						FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
						pendingTask = fileTask;
						fileTask.execute(new String[] { currentItem.uri });
					}
				}
				else
				{
					// With no pending item the dialog cannot be filled; it is removed and an error
					// shown, posted so that happens after this prepare call returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
								Toast.makeText(Audio460035.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			case DIALOG_TRACK_INFO_ID:
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
					{
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}

						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutCastHeadingView != null)
						{
							shoutCastHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutCastLineView != null)
						{
							shoutCastLineView.setVisibility(View.VISIBLE);
						}

						if (shoutCastTextView != null)
						{
							shoutCastTextView.setText(trackInfoShoutcast);
							shoutCastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutCastHeadingView != null)
						{
							shoutCastHeadingView.setVisibility(View.GONE);
						}

						if (shoutCastLineView != null)
						{
							shoutCastLineView.setVisibility(View.GONE);
						}

						if (shoutCastTextView != null)
						{
							shoutCastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (view != null)
							{
								// Posted so the saved scroll is applied after this call returns,
								// once the view has its new text.
								view.post(new Runnable()
								{
									@Override
									public void run()
									{
										view.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, so the options
	 * menu reflects changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				MenuItem subMenuItem = subMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on));

				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				int id;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(id);

				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is reloaded here: EXPANDED status re-expands from resources,
		// SAVED reloads the file with a one-day limit, and any other status leaves the list as it
		// is.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus listState = Audio460035_PlaylistManager.getStatus(this);

			if (listState == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (listState == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_PLAYLIST_AGE_FOR_AUTO_EXPANSION);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is about to be recreated with retained state; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a fetch is pending, so a restored null means there is
		// nothing to fetch.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
		}

		savedInstanceState.putString(SAVED_STATE_LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll is read from the live view only while the dialog shows; otherwise no value is
		// saved and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
		savedInstanceState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the three receivers; onStop undoes each step, so the
	 * receivers are created anew on every start. The UI is refreshed at the end, which shows the
	 * no-track state until the player connection arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio player service if it isn't already bound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.cyrezo.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// bindService returns true when the bind has begun, so this flag stops a second bind
			// before the connection callback also sets it.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // If the audio service receiver isn't initialized, do so.
        if (audioReceiver == null)
        {
            IntentFilter serviceStateFilter = new IntentFilter("com.cyrezo.mp3.broadcast.STATE_CHANGED");
            serviceStateFilter.addAction("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceStateFilter.addAction("com.cyrezo.mp3.broadcast.POSITION_CHANGED");
            serviceStateFilter.addAction("com.cyrezo.mp3.broadcast.TRACK_CHANGED");
            serviceStateFilter.addAction("com.cyrezo.mp3.broadcast.ERROR");
            serviceStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, serviceStateFilter);
            }
        }

		// If the ringtone receiver isn't initialized, do so.
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.cyrezo.mp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// If the playlist manager receiver isn't initialized, do so.
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter =
					new IntentFilter("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
        // -1 means no swatch background, so the controls keep their current background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

		applyThemeColors(textColor);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, which
		// would carry its own save.
		if (playlistExpandable && !Audio460035_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even while the bind is still pending, so the connection is not left registered
		// after stop.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title view and seek bar are dropped so they are looked up afresh, and a null
		// seek bar ends the progress loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    @Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass over the playlist that brings each cache record in line with the files on
	 * disk and the player's state. owner must be set before execute. doInBackground returns
	 * whether any record changed, and onPostExecute redraws the rows only then and only if the
	 * task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio460035 owner;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			Playlist playlist = owner.playlist;
			final AudioCacheService cacheService = owner.audioCacheService;
			boolean changed = false;

			// Bring the cache states of the playlist items in line with the cached files and the player state.
			if ((playlist != null) && (cacheService != null))
			{
				// When auto-caching is off, exists is always false, so cached flags are cleared
				// and DOWNLOADED records fall back to NONE even if the file is there.
				final boolean autoCache = AutoCachePrefs.isAutoCacheEnabled();
				final boolean autoDeQueue = AutoCachePrefs.isAutoDownloadEnabled();

				// In addition to fixing missing items, stop any that are playing other than the
				// item in the playlist currently being played by the music player service.
				if (owner.audioService != null)
				{
					boolean serviceFromSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

					// An item counts as the current track only when the service is also playing
					// this playlist, as the checks below require.
					AudioItem currentTrack = serviceFromSamePlaylist ? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = owner.playlist.size();

					// The loop also stops early once the task is cancelled, for example by a newer
					// syncCache or by onStop.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							final String fileName = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);

							if (cacheService.hasItem(fileName))
							{
								CacheItem cacheItem = cacheService.getItem(fileName);

								if (cacheItem.cached)
								{
									boolean exists = autoCache && fileExists(cacheService, cacheItem.fileName);

									if (!exists)
									{
										cacheService.setItemFlag(fileName, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = autoCache && fileExists(cacheService, cacheItem.fileName);

									if (exists)
									{
										// Set the playlist configuration to indicate the cached file exists.
										cacheService.setItemFlag(fileName, true);
									}
									else
									{
										// Set the state to NONE since the cached file is missing.
										cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Dequeue queued items when automatic dequeueing is enabled.
								if (autoDeQueue && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										cacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING))
								{
									if (!serviceFromSamePlaylist || !isCurrentTrack)
									{
										cacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's state is taken from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped player leaves
							// it unchanged.
							if (serviceFromSamePlaylist && isCurrentTrack)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										cacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									cacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Handle missing cache files if any are found.
					int count = owner.playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							final String fileName = item.uri;

							if (cacheService.hasItem(fileName))
							{
								CacheItem cacheItem = cacheService.getItem(fileName);
								boolean resetCacheState = false;

								if (cacheItem.cached)
								{
									boolean exists = autoCache && fileExists(cacheService, cacheItem.fileName);

									if (!exists)
									{
										cacheService.setItemFlag(fileName, false);
										resetCacheState = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = autoCache && fileExists(cacheService, cacheItem.fileName);

									if (exists)
									{
										// Set the playlist configuration to indicate the cached file exists.
										cacheService.setItemFlag(fileName, true);
									}
									else
									{
										// Set the state to NONE since the cached file is missing.
										cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
									}

									resetCacheState = true;
								}

								if (resetCacheState)
								{
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService audioCacheService = owner.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object changed)
		{
			if (!isCancelled())
			{
				if ((Boolean) changed)
				{
					if (owner.recyclerView != null)
					{
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * With textColor -1, the icon color comes from the toolbar theme's text color when that
	 * attribute resolves; otherwise defaultIconColor keeps its earlier value. The playback icons
	 * and time texts get the icon color, and the shuffle and repeat indicators get the theme's
	 * accent color, falling back to the icon color.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (id != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
				defaultIconColor = textColor;
			}
		}
		else
		{
			defaultIconColor = textColor;
		}

		accentColor = defaultIconColor;

		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (id != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), defaultIconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(defaultIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(defaultIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(defaultIconColor);
		}
	}

    /**
     * The manager's current playlist is set to one built only with the key and modes; the tracks
     * are expanded from the resource arrays named in the extras. SAVE_AFTER_EXPANDING has the
     * manager save the result itself, and the PLAYLIST_EXPANDED broadcast stops the spinner
     * started here.
     */
    private void expandPlaylist()
	{
		Intent intent = new Intent("com.cyrezo.mp3.Audio460035.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio460035_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio460035/playlist_9";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio460035_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460035_track_files);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460035_track_titles);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460035_track_descriptions);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460035_track_types);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460035_playlist.json");
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later just swaps its playlist, restores the scroll and
	 * starts a cache check. A requested track, or track 0 for a pending refresh, plays only when
	 * the service is stopped, or is paused on a different playlist, so playback of another
	 * playlist is never interrupted. Example: service playing elsewhere, autoPlayTrack 2: nothing
	 * plays, but the request is still cleared.
	 */
	private void refreshList()
	{
        if (recyclerView == null)
        {
            return;
        }

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio460035));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();
		syncCache();

		if ((playlist != null) && (audioService != null))
		{
			// Auto-play the requested track when the service is stopped, or paused on another playlist.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistIsDifferent = !playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && playlistIsDifferent))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (!refreshPending)
			{
				return;
			}
			else
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistIsDifferent = !playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && playlistIsDifferent))
				{
					playTrack(0);
				}
			}

			refreshPending = false;
		}
	}

	/**
	 * Checks the list's cache states once both the cache service and a list are there; a newer
	 * list replaces a check still running.
	 */
	private void syncCache()
	{
		if ((audioCacheService != null) && (playlist != null))
		{
			if (cacheTask != null)
			{
				// The older task's loop checks isCancelled, so it stops instead of also posting a
				// redraw.
				cacheTask.cancel(true);
			}

			cacheTask = new CacheSyncTask();
			cacheTask.owner = this;
			cacheTask.execute();
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * readSavedRepeatMode returns OFF by default whenever the preferences exist, so the playlist
	 * and service fallbacks are used only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Check the saved repeat mode first.
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();

		if (repeatMode == null)
		{
			// Check the playlist itself.
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				// Check with the service itself.
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				// No one knows. Assume the default.
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	// Returns the shuffle mode to use, in this order of preference:
	// 1. Saved preferences if they can be obtained; otherwise,
	// 2. The playlist itself if it exists; otherwise,
	// 3. The AudioService shuffle mode if the service exists; otherwise,
	// 4. SEQUENTIAL as a default value if no one knows anything else.
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Check the saved shuffle mode first.
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

		if (shuffleMode == null)
		{
			// Check the playlist itself.
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				// Check with the service itself.
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				// No one knows. Assume the default.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null)
		{
			String val = prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// Enum valueOf throws IllegalArgumentException when the stored name matches no
			// RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(val);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null)
		{
			String val = prefs.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// Enum valueOf throws IllegalArgumentException when the stored name matches no
			// ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(val);
		}

		return shuffleMode;
	}

	/**
	 * Reads the activity's own preferences, a different file from PREFS_NAME; without a saved
	 * value the list scrolls to row 0.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, reported when no row is fully visible, is stored as 0 so
			// restoreListScroll always gets a valid row.
			int startingIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (startingIndex == RecyclerView.NO_POSITION)
			{
				startingIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", startingIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both objects exist and the service's playlist has the same tracks as this
	 * one; most controls and every service broadcast are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// Returns true if the current playlist is the one selected in the audio player service.
		boolean playingCurrent = (audioService != null) && (playlist != null);

		if (playingCurrent)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			playingCurrent = playlist.isSameAs(servicePlaylist);
		}

		return playingCurrent;
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track when
	// the service plays the same tracks.
	private void applyServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.init();

				// A service playlist that differs from this one keeps playing untouched unless its
				// tracks are the same as the new list's. In that case the new list takes over the
				// service's current index; when that index no longer points to the item being
				// played, the item is looked up in the new list, first as an item, then by URI.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state before it replaces the
				// service playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void onError(Intent intent)
	{
		// A null message leaves the title as it is.
		String errorMessage = intent.getStringExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE");

		if (errorMessage != null)
		{
			setTrackTitle(errorMessage);
		}
	}

	private void onNowPlayingTextChanged(Intent intent)
	{
        String nowPlayingText = intent.getStringExtra("com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");

		// Empty text shows the no_track string. While the player is stopped, and the title shows
		// something other than that string, new text is blanked instead of shown.
		if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
		{
			nowPlayingText = getString(R.string.no_track);
		}
		else
		{
			// Keep the title cleared while the player is stopped.
			if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
			{
				if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
			}
		}

		setTrackTitle(nowPlayingText);
	}

	private void onPlaybackPositionChange(Intent intent)
	{
        if (seekBar != null)
		{
			// Moves the seek bar and time to the broadcast position, defaulting to 0; nothing
			// happens while the seek bar is null.
			int position = intent.getIntExtra("com.cyrezo.mp3.extra.SEEK_POSITION", 0);
			seekBar.setProgress(position);
			setCurrentTimeText(TimeFormat.format(position));
		}
	}

	/**
	 * Brings the controls in line with the new player state: Preparing shows the track title with
	 * progress at 0, Stopped resets the time and title, Paused starts the time blink, and Playing
	 * refreshes the whole control panel. The rows are redrawn in every case so their play state
	 * matches.
	 */
	private void onStateChanged(Intent intent)
	{
        String currentStateName = intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
		intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);

		switch (AudioService.PlaybackState.valueOf(currentStateName))
		{
			case Preparing:
				if (audioService != null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				updatePlayPauseButtons(true);
				stopTimeBlink();

				if (seekBar != null)
				{
					seekBar.setProgress(0);
				}

				setCurrentTimeText("0:00");
				break;

			case Stopped:
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}

				if (seekBar != null)
				{
					seekBar.setProgress(0);
				}

				setCurrentTimeText("0:00");

				updatePlayPauseButtons(false);
				stopTimeBlink();

				// Clear the title unless it already shows the no-track text.
				if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle("");
				}
			}
			break;

			case Paused:
				updatePlayPauseButtons(false);

				if (blinkHandler != null)
				{
					blinkHandler.start();
				}
				break;

			case Playing:
				refreshPlaybackUi();
				updatePlayPauseButtons(true);
				stopTimeBlink();
				break;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	private void onTrackChanged(Intent intent)
	{
	}

	/**
	 * Marks the track current, then hands this playlist to the service and asks it to play that
	 * index, with autoPlay off and startIndex 0. Nothing is sent when the adapter has no item at
	 * that index or the service is not connected. If the service is not bound, the play intent is
	 * also used to bind; otherwise the controls refresh at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", trackIndex);

			startService(playIntent);
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void savePlaylist()
	{
		// The intent carries only the file name; the playlist itself is handed over through
		// setCurrentPlaylist before the service starts.
		Intent intent = new Intent("com.cyrezo.mp3.Audio460035.PlaylistManager.action.SAVE", null, this,
				Audio460035_PlaylistManager.class);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", "Audio460035_playlist.json");
		Audio460035_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to the local and service playlists, redraws the indicator, stores the mode,
	 * and shows a toast only when a message is given; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		// The service's list gets the mode even when it holds other tracks, so its next advance
		// follows the same mode.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// Only reshuffle the service playlist when it differs from this one.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service, the local playlist and the preferences all receive the new mode; the
	 * preferences are written synchronously with commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PLAYLIST_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Only the three RingtoneManager types are known; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * so are ringtones on devices without telephony; otherwise the item, the playlist folder and
	 * the sound type go to SetRingtoneService, which replies through SetRingtoneReceiver's
	 * broadcasts.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; while it cannot be found the text is dropped.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title)
	{
		// Stored even when the view is missing, so the text is still saved and can be compared
		// with the no_track string.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * One Toast is reused and its text replaced; empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Acts only once the time view has been found; it is forced visible so the blink never stops
	 * on the hidden phase.
	 */
	private void stopTimeBlink()
	{
		if ((blinkHandler != null) && (currentTimeView != null))
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up afresh each time. When the service plays this playlist, the bar is
	 * enabled and set from its duration and position, the title is filled when none is shown yet
	 * or only the placeholder is, the once-a-second progress loop starts while playing, and user
	 * drags seek. Otherwise every control returns to the no-track state.
	 */
	private void refreshPlaybackUi()
	{
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only while the service still plays this
						// playlist; the time text follows the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; without the item yet, the
	 * flag makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
		{
			// Start once the refresh action is available.
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}

	/**
	 * False for a null service or an empty or null name; otherwise checks the file at the path the
	 * cache service reports.
	 */
	private static boolean fileExists(final AudioCacheService cacheService, final String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * A null URL is treated as not fetchable.
	 */
	private boolean isNotLastBadHtml(final String url)
	{
		// Don't keep trying the same URL if it fails every time.
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * The fetch behind the wait dialog is over, so it is neither cancelled nor restarted later.
	 */
	void clearTrackInfoTask()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * New track info opens at its top, as in showTrackInfo.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops a dialog built for earlier info, so the next showDialog builds it afresh.
	 */
	void removeTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO_ID);
	}

	/**
	 * Called by the fetch callbacks; the fields are set and the dialog shown in a runnable posted
	 * to the handler, which belongs to the thread that created the activity, so the dialog work
	 * runs there. With stream info, the title gains the stream's song title after two line breaks,
	 * and the stream block lists online status, listeners, peak, maximum and bitrate; artist,
	 * album and year are cleared, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo streamInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);

					String shoutcastInfo = "";

					if ((streamInfo != null) && (streamInfo != ShoutcastInfo.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ?
								item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title);
						shoutcastInfo =
								getString((streamInfo.online != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline)) +
										lineSeparator +
										getString(R.string.metadata_current_listeners,
												streamInfo.currentListeners, streamInfo.uniqueListeners) +
										lineSeparator +
										getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
										lineSeparator +
										getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
										lineSeparator +
										getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Closes the wait dialog and reports that the selected item's info could not be read.
	 */
	private void showExtractMetadataError()
	{
		removeDialog(DIALOG_WAIT_FOR_TRACK_INFO_ID);
		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while playing this playlist; exactly one of the two buttons is
        // visible at a time.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both tinted with the
	 * icon color; OFF shows the repeat icon in the accent color. The final setColorFilter call
	 * decides the tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			int resId = -1;
			int colorId = -1;

			switch (mode)
			{
				case ALL_TRACKS:
					resId = R.drawable.ic_repeat_black_24dp;
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorId = defaultIconColor;
					break;

				case ONE_TRACK:
					resId = R.drawable.ic_repeat_one_black_24dp;
					colorId = defaultIconColor;
					break;

				case OFF:
				default:
					resId = R.drawable.ic_repeat_black_24dp;
					colorId = accentColor;
					break;
			}

			imageView.setImageDrawable(getResources().getDrawable(resId));
			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the accent color; SHUFFLE keeps whatever icon is shown
	 * and only switches the tint to the icon color, which is why resId -1 skips setImageDrawable.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			int resId = -1;
			int colorId = -1;

			switch (mode)
			{
				case SHUFFLE:
					// Only the tint changes when shuffling.
					colorId = defaultIconColor;
					break;

				case SEQUENTIAL:
					resId = R.drawable.ic_shuffle_black_24dp;
					colorId = accentColor;
					break;

				default:
					resId = R.drawable.ic_shuffle_black_24dp;
					colorId = accentColor;
			}

			if (resId != -1)
			{
				imageButton.setImageDrawable(getResources().getDrawable(resId));
			}

			imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Ignores every service broadcast unless the service is playing this playlist, then dispatches
	 * on the action name.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

            if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action))
            {
                onStateChanged(intent);
            }
            else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action))
            {
                onPlaybackPositionChange(intent);
            }
            else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                onNowPlayingTextChanged(intent);
            }
            else if ("com.cyrezo.mp3.broadcast.TRACK_CHANGED".equals(action))
            {
                onTrackChanged(intent);
            }
            else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action))
            {
                onError(intent);
            }
        }
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.cyrezo.mp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results; a loaded or expanded playlist is taken from the
	 * manager's static current playlist.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the playlist field is replaced, because afterwards the comparison
				// would be against the new list; a service with no playlist counts as playing this
				// one.
				boolean wasPlayingCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460035_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Set the repeat and shuffle modes of the new playlist to their current values.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back at once, with its modes just reset to the
					// current values.
					savePlaylist();

					if (wasPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (((audioService != null) && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkHandler != null)
						{
							blinkHandler.start();
						}
					}
				}
			}
			else if ("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so the tracks are expanded from resources, which ends
				// in a PLAYLIST_EXPANDED broadcast.
				expandPlaylist();
			}
			else if ("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Replace the current playlist with the expanded one.
				boolean wasPlayingCurrentPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist));
				// Carry the current repeat and shuffle modes over to the expanded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Unlike the loaded case, no savePlaylist call is made, because the expand request
				// asked the manager to save; the refresh spinner stops whether or not a playlist
				// arrived.
				Playlist expandedPlaylist = Audio460035_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.cyrezo.mp3.Audio460035.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorCode = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS");

				if (errorCode != null)
				{
					// The STATUS extra holds a PlaylistStatus name; only a failed expansion needs
					// handling here, to stop the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorCode);

					switch (playlistStatus)
					{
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
