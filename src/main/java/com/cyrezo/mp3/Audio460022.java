/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService handles downloads. The playlist is either built straight from resource arrays
 * or loaded and expanded by a playlist manager service that answers through local broadcasts.
 * Those broadcasts and the audio service's state broadcasts update the shared playlist field and
 * the screen. onStart binds both services and registers the receivers; onStop saves, unbinds and
 * unregisters, so code using either service must tolerate null.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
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
import android.util.Log;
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
 * Audio playlist activity with playback controls.
 */
public class Audio460022 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{
    // Constants
    private static final String PLAYLIST_FILENAME =
            "Audio460022_playlist.json";
    /**
     * Lowercased by getEventName into the event name "audio_event", and also returned as the
     * analytics activity type.
     */
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. onCreate and onRestart pass it to the manager as the
     * maximum playlist age; onCreate passes 0 instead while the track info dialog is showing or
     * being restored.
     */
    private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // 24 hours

	// Options
    private static boolean sEnabled = true;
	/**
	 * Static, so one lookup helper serves every instance of this activity; isParentReachable asks
	 * it with the "material" argument.
	 */
	private static AndromoActivity.ParentLookup parentChecker = new AndromoActivity.ParentLookup();

    // Resources
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	// Playlist and player state
    private Playlist playlist;
	/**
	 * Holds a sound request while permission is sought: 1 ringtone, 2 notification, 3 alarm, -1
	 * nothing pending. Both fields are set together and cleared together once the request finishes
	 * or is declined.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart; the play intents built in this class pass 0 as
     * their player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These menu flags start true and nothing in this class changes them; they gate the ringtone,
     * notification, alarm and share entries of the track context menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
	/**
	 * Keeps the share item as an always-shown toolbar action; when false, onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareActionEnabled = true;
    /**
     * True when the track arrays must be expanded by the playlist manager. It picks manager
     * loading over direct building in onCreate and gates the reload in onRestart and the save in
     * onStop; it is saved across recreation.
     */
    private boolean playlistExpandable;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and reset by each onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh item itself once it is built. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; false makes onCreateOptionsMenu remove it. Set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;

	// Service status
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so a second onStart before the connection
     * arrives does not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;

	// Audio cache service
	private AudioCacheService cacheService;
	/**
	 * Takes the bindService result in onStart and is set again on connection; onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheBound;
	private CacheBinding pendingCacheRequest;

    // Service connection
    private AudioService audioService;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, -1 meaning none, and
     * takes precedence over autoPlayPending, which asks for track 0. Both are consumed by
     * onServiceConnected or refreshPlaylistView, whichever gets to act.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Receives the bound AudioService, reconciles this activity's playlist with the one the
     * service holds, and then runs any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder serviceBinder)
        {
            // The binder carries the service through serviceRef; get() may yield null, which is
            // why the checks below guard audioService again.
            audioService = (AudioService)((LocalBinder)serviceBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar, times and buttons reflect
            // whatever the service was already doing.
            updatePlaybackUi();
            if (audioService != null)
            {
                // The elapsed time blinks only when the service is paused on this very playlist.
                if (isPlayingPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // Start blinking the current time
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist gets this one so taps can play it, but auto-play is
                // switched off so binding alone starts nothing.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
                {
                    // Load local playlist into service, so it can play items
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    // Service has the same playlist - use the service's
                    // copy, so the playlist view matches the service
                    playlist = svcPlaylist;
                    // Same reset as above, start index 0 and no auto-play, so adopting the
                    // service's copy does not trigger playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Refresh the playlist adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // Play selected track if pending
                if (autoPlayTrack >= 0)
                {
                    // A specific track from the launch intent wins over the generic
                    // autoPlayPending request, and both are cleared afterwards so a reconnect does
                    // not replay.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshed after the playlist swap because getShuffleMode and getRepeatMode fall back
            // to the playlist or the service when no preference can be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

	// Service connection
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder)
		{
			// Get service instance
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheBound = true;

			// Set active cache file and transition legacy cache
			cacheService.setActiveFile("audio_cache.dat");
			// After setActiveFile selects the shared cache file, the cache kept under this
			// activity's own file name is merged into it and removed.
			cacheService.mergeAndDelete("Audio460022_cache.dat");
			// The sync task needs both the playlist and the cache service, so it starts as soon as
			// the cache service arrives.
			syncCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A disconnect drops any pending cache request along with the bound flag.
			pendingCacheRequest = null;
		}
	};

	// Track info dialog
	private View trackInfoView;
	/**
	 * These fields mirror the track info dialog's content; onSaveInstanceState writes them and
	 * onCreate reads them back so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
	 * a Parcelable, and a restored non-null value makes onCreate treat track info as being
	 * restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled by onDestroy or by cancelling the progress dialog.
	 */
	TrackInfoLoader pendingTask;
	/**
	 * Compared with an item's uri by hasNewHtml; a live stream whose uri equals it skips the
	 * metadata fetch. Volatile so a value written on another thread is seen here; saved under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * One Toast is reused by showToast, so repeated shuffle or repeat toggles replace the message
	 * instead of queuing new ones.
	 */
	private Toast toast = null;
	private String statusText;
	/**
	 * Both colors are replaced by applyToolbarTheme in onCreate and again in onToolbarSwatchReady;
	 * accentColor tints the transport controls and time texts, indicatorColor the shuffle and
	 * repeat indicators in their off state.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;
	private int toolbarColor;

	// Track title and time views
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible = false;
	/**
	 * Toggles the elapsed-time view on each tick to mark a paused track. Started when the service
	 * pauses on this playlist, and stopped by resetTimeBlink and onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView == null)
				return;

			// Shows on one tick and hides on the next; blinkVisible starts false, so the first
			// tick hides the text.
			currentTimeView.setVisibility(blinkVisible ?
					View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	// SeekBar for current track
	private SeekBar seekBar;
	/**
	 * Created with the activity, so work posted to it runs on the thread that created the
	 * activity; showTrackInfo and the track info fallbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();

    // Menu item that shows progress while refreshing the remote playlist
    private MenuItem refreshMenuItem;

    // Checks cache states of the playlist items
    private CacheSyncTask cacheTask;

	// Play/pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Screen rotation at creation time
	private int lastRotation = -1;

	// Called to update the seekbar and current time based on
	// the current position
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs about once a second while the service plays: updatePlaybackUi posts it, and it
			// reposts itself through the seek bar until playback stops.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// -1 means the service has no position; the bar receives -1, which the progress
				// bar clamps into its range, and the time reads 0:00.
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
				// Reposts only while playing, so a pause ends the chain; updatePlaybackUi starts
				// it again on the next refresh.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000); // update every second
			}
		}
	};

	// Returns the "listening to" text for the given item
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (album, artist, year)" from the fields that are present, appends the uri
        // for items with a url, and falls back to the bare uri when there is no title. Example:
        // title "Intro", no album, artist "Band", year "2001" gives "Intro (Band, 2001)"; with
        // only a year it gives "Intro (2001)".
        String text = "";
		if (item != null)
		{
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasTitle = (title != null) && (title.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			if (hasTitle)
			{
				text = title;

				// Append album, artist, and year if present
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}

				// The url follows only a title; without a title the branch below shows the uri on
				// its own.
				if (item.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}
        // Even with a null item the empty text is still passed through the listening_to format
        // string.
        return getString(R.string.listening_to, text);
    }

    // Returns true if the service is playing this activity's playlist
    private boolean isPlayingPlaylist()
    {
        // True when the service holds a playlist that isSameAs this one, whether or not audio is
        // running; most controls use it to choose between talking to the service and moving the
        // local cursor.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

	// Event name
	private static String getEventName()
	{
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

    @Override
    protected boolean isParentReachable()
    {
		return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected String getActivityTypeForAnalytics() { return ACTIVITY_TYPE; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio460022_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Checks the radio item matching the current modes each time the menu is shown, so the
     * submenus reflect changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu menuSub = menuItem.getSubMenu();
			if (menuSub != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem radioItem = menuSub.findItem(itemId);
				if (radioItem != null)
					radioItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu menuSub = menuItem.getSubMenu();
			if (menuSub != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any unlisted mode check the "off" item.
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem radioItem = menuSub.findItem(itemId);
				if (radioItem != null)
					radioItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Entries encode the action in the group id and the track position in the item id, and
		// onContextItemSelected decodes both. Nothing is added for an invalid position.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			// Get the playlist item
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				// A null item still gets the menu with a generic header, but without the track
				// info and cache entries.
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(Menu.FIRST + 0, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(Menu.FIRST + 1, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(Menu.FIRST + 2, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(Menu.FIRST + 3, position, 0,
						R.string.audio_context_menu_share);
			}
			// Cache entries for a track that can be downloaded
			if ((item != null) && item.isCacheable())
			{
				// Cacheable tracks get cache-and-play (11), add (12), cancel (13) and delete (19);
				// these ids match the cases in onContextItemSelected.
				menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_caching);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position; -1 cannot be a position, so such items go to
		// the base class.
		int playlistPos = item.getItemId();

		// The item ID holds the playlist position of the selected item
		if (playlistPos == -1)
			return super.onContextItemSelected(item);

		Intent intent;
		int menuGroup = item.getGroupId();
		switch (menuGroup)
		{
			case Menu.FIRST + 0: // Set as ringtone
				// Writing system sounds first needs the write-settings grant; without it
				// requestSettingsPermission opens the system screen and onActivityResult resumes.
				// applySoundWithPermission then checks the storage permission before starting the
				// ringtone service.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						applySoundWithPermission(1, playlistPos);
					else
						requestSettingsPermission(1, playlistPos);
				}
				break;
			case Menu.FIRST + 1: // Set as notification
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						applySoundWithPermission(2, playlistPos);
					else
						requestSettingsPermission(2, playlistPos);
				}
				break;
			case Menu.FIRST + 2: // Set as alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						applySoundWithPermission(3, playlistPos);
					else
						requestSettingsPermission(3, playlistPos);
				}
				break;
			case Menu.FIRST + 3: // Share music
				if (shareMenuEnabled)
				{
					// The share entry builds text for the chosen row with buildNowPlayingText and
					// sends it as plain text; a missing item or playlist shows an error toast
					// instead.
					Intent intentReply = null;
					if (playlist != null)
					{
						AudioItem foundItem = playlist.getItem(playlistPos);
						if (foundItem != null)
						{
							String nowPlayingText = buildNowPlayingText(foundItem);
							// Falls back to naming the app when the built text comes out empty.
							if (nowPlayingText.length() == 0)
							{
								String appName = AppInfo.getAppName(this, defaultColor);
								nowPlayingText = getString(R.string.listening_to, appName);
							}

							intentReply = new Intent(Intent.ACTION_SEND);
							intentReply.setType("text/plain");
							intentReply.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					// Use intent to share status
					if (intentReply != null)
					{
						startActivity(intentReply);
					}
				}
				break;
			case Menu.FIRST + 5: // Get track info
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(playlistPos);
					if (infoItem != null)
					{
						// Make info request
						pendingItem = infoItem;
						// Showing dialog 3 runs onPrepareDialog, which starts the info fetch for
						// pendingItem.
						showDialog(3);
					}
				}
				break;
			case 11: // Download, then play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistPos);
					// Only cacheable tracks that are not live streams are downloaded.
					if ((audioItem != null) && audioItem.isCacheable() &&
							(!audioItem.type.isLiveStream()))
					{
						// Separate request codes keep this PendingIntent and the load
						// PendingIntent below from matching each other, since PendingIntent
						// matching ignores extras.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;

						// Create play intent to send when the download is done
						Intent playIntent = new Intent("com.cyrezo.mp3.audio.action.PLAY",
								null, this, AudioService.class);
						// The play intent carries the track position, playlist id and manager key
						// prefix so the service can find the track when the download finishes.
						playIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", playlistPos);
						playIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio460022_PlaylistManager.getKeyPrefix());
						if ((title != null) && (!title.isEmpty()))
							playIntent.putExtra("com.cyrezo.mp3.extra.TITLE", title);

						// Intent that lets the service load the playlist
						Intent reply = Audio460022_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// Wrapped as a PendingIntent so the service can start the manager's load
						// of PLAYLIST_FILENAME itself.
						playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), reply, 0));

						PendingIntent delayedPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (delayedPlay != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with autoplay set and the play PendingIntent
							// attached.
							if (cacheService != null)
							{
								// Use the cache service
								cacheService.download(audioItem.uri,
										false, true, delayedPlay);
							}
							else
							{
								// Ask the cache service to download this item
								Intent cacheIntent = new Intent(
										"com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.cyrezo.mp3.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra(
										"com.cyrezo.mp3.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.cyrezo.mp3.extra.AUTOPLAY_INTENT",
										delayedPlay);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Shown when PendingIntent.getService returns null.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistPos);
					if ((audioItem != null) && audioItem.isCacheable() &&
							(!audioItem.type.isLiveStream()))
					{
						// Same split as above: an unbound cache service is started with a DOWNLOAD
						// intent without autoplay, a bound one is called.
						if (cacheService == null)
						{
							// Ask the cache service to download this item
							Intent cacheIntent = new Intent(
									"com.cyrezo.mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.cyrezo.mp3.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.cyrezo.mp3.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
						else
						{
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(playlistPos);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15: // Play
				// Groups 14 and 15 both play the chosen position.
				playTrack(playlistPos);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only when the service is on this playlist and the chosen row
				// is its current track.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistPos))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistPos))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // Restart from the beginning
				if ((audioService != null) && (playlist != null))
				{
					// Restart seeks the current track to 0 and resets its cached size; for another
					// row only the cached size is reset. The list is redrawn only when one of
					// these happened.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(playlistPos))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getUri(playlistPos), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(playlistPos), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // Delete cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistPos);
					if (audioItem != null)
					{
						// Deleting uses a DELETE intent when the cache service is not bound, and
						// the bound service's deleteCached otherwise.
						if (cacheService == null)
						{
							// Delete this item using the cache service
							Intent cacheIntent = new Intent(
									"com.cyrezo.mp3.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.cyrezo.mp3.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
						else
						{
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection consumed, even when its guard skipped the
		// action.
		return true;
	}

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Initialize receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Resources
		setToolbarTitle(R.string.Audio460022_activity_title);

        // Music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated into the stub; an inflated id of -1 leaves the inflated
		// layout's own id, which onToolbarSwatchReady later looks up as R.id.music_controls. The
		// stub is hidden if inflation returns null.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

        // Find the play/pause buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// updatePlayPauseButtons shows exactly one of these two buttons at a time.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Find prev/next buttons
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// Find shuffle/repeat indicators
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

        // Initialize the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when its content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = AppInfo.getDefaultColor(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Restore our dialog's state
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A showing dialog and a pending fetch both count as restoring track info, which later
			// forces a fresh playlist load with max age 0.
			showingTrackInfo = restoringTrackInfo;
			// Keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title at once, before the service connects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// The generic auto-play request starts off on every creation; only autoPlayTrack comes
		// from the intent.
		autoPlayPending = false;

        // With the manager idle, an expandable playlist is requested from it; otherwise the
        // playlist is built here from the resource arrays.
        if (!Audio460022_PlaylistManager.isLoadingOrExpanding(this))
        {
			playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio460022_track_types,
                R.array.Audio460022_track_files);
			if (playlistExpandable)
			{
				// Ask the playlist manager to get the playlist
				needRefreshAction = true;
				long maxAge = MAX_PLAYLIST_AGE;
				// Age 0 is passed while the track info dialog is shown or restored, otherwise 24
				// hours.
				if (showingTrackInfo || restoringTrackInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// Just create the playlist and set it in our list view
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The key must match the one used by expandPlaylist so both paths describe the
				// same playlist.
				expander.key = "Audio460022/playlist_3";
				Playlist.PlaylistExpander resources = expander.withResources(this,
						R.array.Audio460022_track_files,
						R.array.Audio460022_track_titles,
						R.array.Audio460022_track_descriptions,
						R.array.Audio460022_track_types);
				resources.loadMode = Playlist.LoadMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.playlistId = getClass().getName();
				// Built synchronously, so the list fills at once without waiting for a broadcast.
				playlist = resources.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The playlist manager is busy: find out if our playlist is
			// expandable (used to set menu item visibility)
			if (savedInstanceState == null)
			{
				// Only a fresh start computes the flags; a restored instance already read them
				// from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
	                R.array.Audio460022_track_types,
	                R.array.Audio460022_track_files);
			}
			// While the manager is saving or expanding, the refresh spinner shows until the
			// expansion broadcast or onStop hides it.
			if (Audio460022_PlaylistManager.isSavingOrExpanding(this))
				showRefreshAction();
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad view
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Apply the theme-specific control colors
		applyToolbarTheme(-1);
	}

    /**
     * Repeats the ad load once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Initialize ad view
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onDestroy()
	{
		// Cancels the info fetch, stops the blink timer and drops the service reference; unbinding
		// already happened in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	// Receive broadcasts from playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's loaded, not-loaded, expanded, saved and error broadcasts
		 * registered in onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// LOADED adopts the manager's playlist, keeps the user's modes, recovers the service's
			// current track and saves the result back through the manager.
			if ("com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check whether the service uses the current playlist
				boolean playNow = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)));

				// Get repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read before the playlist field is replaced because their fallbacks
				// consult the old playlist; playNow above is true when the service had no playlist
				// or held the same one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the loaded playlist
				Playlist loadedPlaylist =
						Audio460022_PlaylistManager.getLoadedPlaylist();
				// A null loaded playlist leaves the current one and the screen untouched.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Restore the correct current track
					restoreCurrent(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saved back through the manager once the modes and current track have been
					// applied.
					savePlaylist();

					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update player state
					updatePlaybackUi();

					// The blink restarts when the service is paused on the adopted playlist.
					if ((audioService != null) && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							// Start blinking the current time
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing loaded - try to expand playlist
				Audio460022.this.expandPlaylist();
			}
			else if ("com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check whether the service uses the current playlist
				boolean playNow = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)));

				// Get repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// EXPANDED adopts the playlist like LOADED but does not call savePlaylist, since
				// the expand request already asked the manager to save, and it then hides the
				// spinner.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the expanded playlist
				Playlist loadedPlaylist =
						Audio460022_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Restore the correct current track
					restoreCurrent(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Hidden even when nothing was loaded, so the spinner stops once the expansion
				// answers.
				hideRefreshAction();
			}
			else if ("com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Handle error response
				String status_s = intent.getStringExtra(
						"com.cyrezo.mp3.PlaylistManager.extra.STATUS");
				if (status_s != null)
				{
					// The status extra must be a PlaylistStatus constant name, or valueOf throws;
					// only ERROR_EXPANDING hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(status_s);
					switch (status)
					{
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

	// Restore the correct current track from the service, then hand the
	// playlist to the service
	private void restoreCurrent(Playlist playlist)
	{
		// Needs both the service and the playlist; callers pass the object they just stored in
		// this.playlist.
		if ((audioService != null) && (playlist != null))
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.init();
				// When the service's playlist does not match this.playlist but is the same
				// playlist, the current track is carried over; an unrelated service playlist
				// returns early without handing anything to the service.
				if (!svcPlaylist.matches(this.playlist))
				{
					if (!svcPlaylist.isSameAs(playlist))
						return;

					// Keep same current item
					int foundIndex = svcPlaylist.getCurrentIndex();
					// The service's own index is kept when the item there equals the service's
					// current item; otherwise that item is looked up in the new list, first as an
					// item, then by uri. Example: its uri sits at position 4 of the new list, so
					// foundIndex becomes 4.
					if ((foundIndex == -1) ||
							(!AudioItem.areSame(svcPlaylist.getItem(foundIndex), audioService.getCurrentItem())))
					{
						// Search for the service's current track in the new list
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null)
						{
							foundIndex = playlist.indexOf(svcItem);
							if (foundIndex == -1)
								foundIndex = playlist.indexOfUri(svcItem.uri);
						}
						else
						{
							foundIndex = -1;
						}
					}

					// Set position of the current track
					if (playlist.isValidIndex(foundIndex))
						playlist.setCurrentIndex(foundIndex);
				}

				// Save the service playback state
				playlist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist or the two are related; the service then
			// uses this object from position 0.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	// Returns true if the given cache file exists
	private boolean cacheFileExists(AudioCacheService service, String fileName)
	{
		// False for a missing service or a null or empty file name, so those never count as usable
		// cache files.
		return (service != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(service.getItemPath(fileName)).exists();
	}

	// Makes sure cached items have the correct state set.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCacheStates before execute; the background pass reads the activity's playlist
		 * and services through it.
		 */
		Audio460022 activity;

		// Make sure items have the correct state in the cache service,
		// and queue downloads as needed
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs off the main thread, reconciling each item's cache entry with the files on disk
			// and the service's playback, and returns true when any state changed so onPostExecute
			// redraws.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			boolean changed = false;
			if ((playlist != null) && (cache != null))
			{
				boolean autoCache = AutoCachePrefs.isAutoCacheEnabled();
				boolean autoDownload = AutoCachePrefs.isAutoDownloadEnabled();
				// With a service present the pass also handles queued downloads and playing
				// states; without one only the pinned flags are fixed.
				if (activity.audioService != null)
				{
					// Here isPlaying means the service holds this playlist, and only then is its
					// current item used; otherwise AudioItem.empty() is the item matched against.
					boolean isPlaying = activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ?
                            activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

					int size = activity.playlist.size();
					// isCancelled is checked on each item, so a newer sync or onStop ends the loop
					// early.
					for (int i = 0; (i < size) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (cache.hasItem(uri))
							{
								CacheItem cacheItem = cache.getItem(uri);
								// A pinned item keeps its flag only while auto-cache is on and its
								// file still exists. Example: with auto-cache off the flag is
								// cleared and changed becomes true.
								if (cacheItem.cached)
								{
									// Remove the pinned flag if the cached file
									// can't be used
									if (!(autoCache && activity.cacheFileExists(cache, cacheItem.fileName)))
									{
										cache.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (autoCache && activity.cacheFileExists(cache, cacheItem.fileName))
										cache.setItemFlag(uri, true);
									else
										cache.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								// Make sure queued items get downloaded
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED items that are cacheable and not
								// live are asked to download again.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && (!item.type.isLiveStream()))
										cache.downloadFile(item.uri);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
										((!isPlaying) || (!isCurrent)))
								{
									// The item is no longer playing
									cache.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service's live state.
							if (isPlaying && isCurrent)
							{
								// Mark the item as playing/streaming/paused
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										cache.setItemState(uri, CacheItem.CacheState.STREAMING);
									else
										cache.setItemState(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									cache.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the pinned flag is reconciled: pinned items with a
					// usable file and unpinned items not in DOWNLOADED state are skipped, and
					// every other cached entry counts as a change.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (cache.hasItem(uri))
							{
								CacheItem cacheItem = cache.getItem(uri);
								if (cacheItem.cached)
								{
									if (autoCache && activity.cacheFileExists(cache, cacheItem.fileName))
										continue;
									cache.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (autoCache && activity.cacheFileExists(cache, cacheItem.fileName))
										cache.setItemFlag(uri, true);
									else
										cache.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// Autoboxed to Boolean; onPostExecute unboxes it.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Refresh the playlist display with cache states
			if (!isCancelled())
			{
				// A cancelled task does not redraw; otherwise the adapter refreshes only when the
				// pass changed something.
				boolean changed = (Boolean)result;
				if (changed && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to do
		}
	}

    // Receive broadcasts from the Set Ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.cyrezo.mp3.SetRingtoneService.ERROR".equals(action);
        }
    }

    // Receive broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receive broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the audio service's state, position, now-playing text, track and error
         * broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignored unless the service holds this playlist, so another playlist's playback does
            // not alter this screen.
            if (!isPlayingPlaylist())
                return;

            if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action))
            {
				String state_s = intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
                intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for anything
                // else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_s);
				switch (state)
				{
					// Preparing shows the pause button, stops any blink and zeroes the seek bar
					// and time.
					case Preparing:
						// Update track title and pause button
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTimeBlink();

						// Reset seekbar while preparing
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop clears the field; the title
					// is blanked unless it already reads no_track.
					case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					// Playing refreshes the whole control area through updatePlaybackUi.
					case Playing:
						// Update track title, show pause button
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// Paused swaps to the play button and starts the blink.
					case Paused:
						// Show play button
						updatePlayPauseButtons(false);

						// Start blinking the current time
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Each state change redraws the list rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.cyrezo.mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes no_track; a non-empty text is blanked while the service is
				// stopped and the title does not already read no_track, matching the Stopped case
				// above.
				String title = intent.getStringExtra("com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0))
					title = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					title = "";

				setTrackTitle(title);
			}
			else if ("com.cyrezo.mp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.cyrezo.mp3.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	// When we restart after being stopped, refresh the playlist if needed.
    @Override
    protected void onRestart()
    {
        // On return from the background, an expandable playlist is expanded again if the manager
        // last expanded it, or reloaded with the 24-hour age if it was last saved.
        super.onRestart();

        if (playlistExpandable)
        {
			AdHelper.reset();
			PlaylistStatus status =
					Audio460022_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the playlist if it is older than the maximum age
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled starts true; cases that set it false also let the base class see the item.
		boolean handled = true;

		// Handle item selection
		int i = item.getItemId();
		switch (i)
		{
			// This item only shows a toast; it does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on: // Shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle choices are applied and still passed on to the base class.
				handled = false;
				break;
			case R.id.shuffle_mode_off: // Sequential mode
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_all: // Repeat mode all
				// Repeat choices need a playlist; without one they fall through to the base class.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off: // Repeat mode off
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single: // Repeat mode single track
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.share: // Share music
				// Share text comes from the service's now-playing text plus the current track's
				// url, else from the playlist's current item, else from the app name.
				String sharedText = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
						sharedText = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl())
					{
						if (sharedText.length() > 0)
							sharedText += " ";
						sharedText += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					sharedText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (sharedText.length() == 0)
				{
                    String appName = AppInfo.getAppName(this, defaultColor);
                    sharedText = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);
				break;
            case R.id.refresh:
				// The list position is saved first so refreshPlaylistView returns to it when the
				// expansion arrives.
				saveListPosition();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
			case R.id.stop:
				// Stop sends the service its STOP action; nothing happens without a service.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position, playback state and current track are saved on every pause.
        saveListPosition();
		retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		// Remember that the configuration is being retained
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys written here must match those read in onCreate.
		super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            // Get track info request state
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);

        // Get track info dialog state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is written only while the dialog shows and its view
        // exists; otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View currentScroll =
                    trackInfoView.findViewById(R.id.scrollview);
            if (currentScroll != null)
            {
                trackInfoScrollY = currentScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save start progress when ready flag
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		// Save flags
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save track title
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onToolbarSwatchReady(int primary, int accent)
	{
		// Use the toolbar color for the music controls
		if (primary != -1)
		{
			// -1 means no primary swatch color, and the controls' background is then left
			// unchanged.
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		// An accent of -1 falls back to the toolbar theme's text color inside applyToolbarTheme.
		applyToolbarTheme(accent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Applies control colors; -1 derives the color from the toolbar theme
	private void applyToolbarTheme(int seedColor)
	{
		// -1 asks for the toolbar theme's text color; any other value becomes the accent directly.
		// If the theme attribute does not resolve, accentColor keeps its previous value.
		if (seedColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
		}
		else
		{
			accentColor = seedColor;
		}
		// The indicators start from the accent and take the theme's accent color when the toolbar
		// theme resolves.
		indicatorColor = accentColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
			indicatorColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), accentColor);

		// Play, pause, previous, next and the time texts use the accent; the shuffle and repeat
		// indicators use indicatorColor.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		playImage = (ImageView)findViewById(R.id.pause);
		if (playImage != null)
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		ImageView image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	@Override
	public void onStart()
	{
		super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind the audio service
		if ((!serviceBound) && (!serviceBinding))
		{
			// The player service is started and bound with a START intent, and the cache service
			// is bound right after, with cacheBound taking its bindService result; both bindings
			// auto-create their service.
			serviceBinding = true;
			Intent intent = new Intent("com.cyrezo.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind the audio cache service
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);

        // Register for local broadcasts
        if (audioServiceReceiver == null)
        {
            // Receivers are created and registered once per start; onStop unregisters them and
            // clears the fields so the next start registers again.
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyrezo.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cyrezo.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrezo.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrezo.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrezo.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrezo.mp3.Audio460022.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

		// Update player/playlist state
		updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is still saving or
        // expanding.
        if (playlistExpandable && !Audio460022_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

		// The sync task is cancelled before the unbind below nulls cacheService.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // Unbinds even when only a bind was requested, because bindService has already registered
        // the connection.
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
			cacheService = null;
		}

        // Unregister for local broadcasts
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These cached views are cleared so later updates look them up again.
		trackTitleView = null;
		seekBar = null;

        hideRefreshAction();
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void showRefreshAction()
	{
		boolean waitForMenu;
		// Expands the refresh item when the menu exists; otherwise startProgressWhenReady records
		// the request so onCreateOptionsMenu expands it once built.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			waitForMenu = false;
		}
		else
		{
			waitForMenu = true;
		}
		startProgressWhenReady = waitForMenu;
	}

	private void loadPlaylist(long maxPlaylistAge)
	{
		// Create playlist manager intent
		Intent intent = new Intent("com.cyrezo.mp3.Audio460022.PlaylistManager.action.LOAD",
				null, this, Audio460022_PlaylistManager.class);
		// The manager receives the playlist file name and a maximum age in milliseconds;
		// PlaylistManagerReceiver handles its answer.
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);

		// Start the playlist manager service
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Create playlist manager intent
		Intent intent = new Intent("com.cyrezo.mp3.Audio460022.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio460022_PlaylistManager.class);
		// An expander-built playlist carrying the key, modes and id goes into the manager's static
		// slot before the EXPAND request; the resource ids of the track arrays travel in the
		// intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio460022/playlist_3";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio460022_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460022_track_files);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460022_track_titles);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460022_track_descriptions);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460022_track_types);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// Asks the manager to save after expanding; the EXPANDED handler does not call
		// savePlaylist itself.
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// Start the playlist manager service
		startService(intent);

		// Show spinner
		showRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

        // The adapter is created on the first call and handed the new playlist afterwards.
        if (recyclerView.getAdapter() == null)
		{
			// Create the list adapter and set it on the list view
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio460022));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls back to the saved position, then resyncs cache states for the new items.
		restoreListPosition();
		syncCacheStates();

		// Check for newly-selected track to play
		if ((playlist != null) && (audioService != null))
		{
			// Play selected track if pending
			if (autoPlayTrack >= 0)
			{
				// Auto-play starts only if the service is stopped, or paused on another playlist.
				// The request is cleared either way.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: autoPlayTrack 2 while the service plays this playlist, so nothing
				// starts and autoPlayTrack becomes -1.
				if (audioService.isStopped() ||
						(audioService.isPaused() && (!samePlaylist)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending generic request there is nothing more to do.
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && (!samePlaylist)))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Brings the cache states of the playlist's items up to date in the background
	private void syncCacheStates()
	{
		// An AsyncTask runs only once, so each sync cancels the previous task and starts a new
		// one.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in a preferences file named for audio activities in
		// general, not for this one.
		return getSharedPreferences("com.cyrezo.mp3.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Get saved setting
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		// None found - use set from service or default
		if (repeatMode == null)
		{
			// Reached only when loadRepeatMode returns null, which needs getPrefs to give null:
			// the playlist's mode, then the service's, then OFF.
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Get saved setting
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		// None found - use shuffle mode from service or default
		if (shuffleMode == null)
		{
			// Same fallback order as getRepeatMode, ending at SEQUENTIAL.
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

    private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
			// valueOf throw.
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}
		return result;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}
		return result;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;

		int color;
		// SEQUENTIAL shows the shuffle icon in indicatorColor; SHUFFLE keeps the current drawable
		// and takes the accent color.
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image == null)
			return;

		int color;
		// OFF uses indicatorColor; ONE_TRACK swaps to the repeat-one icon and ALL_TRACKS to the
		// repeat icon, both ending in the accent color applied at the bottom.
		switch (repeatMode)
		{
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, the local playlist, the indicator and the preferences in
		// that order; the toast shows only for a non-empty message, which the indicator buttons
		// supply and the options menu leaves null.
		if (audioService != null)
            audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		// Save repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before the method returns.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Switching to shuffle reshuffles the local playlist; switching back only records the
			// mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffleMode;
			// The service copy is shuffled only when hasSameOrder reports a different order or
			// there is no local playlist, so a playlist already shuffled above in the same order
			// is not shuffled twice.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || !svcPlaylist.hasSameOrder(playlist)))
				svcPlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		// Save shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void saveListPosition()
	{
		// Needs the layout manager created in onCreate.
		if (layoutManager == null)
			return;

		// Get the list view position
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, as for an empty list, is stored as 0.
		if (position == RecyclerView.NO_POSITION)
			position = 0;

		// Persist the last position scrolled to in the playlist
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);
                if (playlist != null)
                {
                    // The playback state name and current index are stored beside the scroll
                    // position when there is a playlist.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
				editor.commit();
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// A missing value scrolls to position 0.
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Play the item using the audio service
		if (position >= 0)
		{
			// Negative positions are ignored; any other row is played through playTrack.
			playTrack(position);
		    getEventName();
		    getActivityTitleForAnalytics();
		}
	}

	private void applySoundWithPermission(int requestCode, int trackIndex)
	{
		// Save the request we are making, so we can resume after permission
		// is granted
		permissionRequestCode = requestCode;
		// Stored first because the rationale dialog's positive button reads permissionRequestCode
		// when it asks for the permission.
		pendingTrackIndex = trackIndex;

		// Writing the sound file needs external storage write access; without it the request
		// explains itself first or asks at once, and onRequestPermissionsResult finishes it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Check if we should show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460022.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								// Clear pending request state
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Clear pending request state
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission already granted - handle requested action now
			switch (requestCode)
			{
				// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code starts
				// nothing but still clears the pending state.
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE removes the
		// ringtone option.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelHandler)
	{
		// One click handler serves both buttons and tells them apart by which; dismissing with
		// back or an outside touch goes to cancelHandler.
		new android.support.v7.app.AlertDialog.Builder(
				this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										 String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 mirror permissionRequestCode; each starts startSetRingtone for
		// pendingTrackIndex when the first result is granted.
		switch (requestCode)
		{
			case 1:
				// An empty result array, as when the request is interrupted, counts as denied.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// Unhandled request code
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// The pending request is cleared whatever the code or outcome.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private String getSoundTypeLabel(int type)
	{
		int label;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have labels; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(label);
	}

	private boolean canWriteSettings()
	{
		// Below API 23 there is no runtime check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		// Save the request we are making, so we can resume after permission
		// is granted
		permissionRequestCode = requestCode;
		// Stored so onActivityResult can resume after the system settings screen.
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app;
								// request code 50 is matched in onActivityResult.
								writeSettingsIntent.setData(Uri.parse("package:com.cyrezo.mp3"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								// Clear pending request state
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Clear pending request state
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) // Write settings permission requested
		{
			// The grant is read from canWriteSettings rather than resultCode; when granted with a
			// request pending, applySoundWithPermission continues with the storage check.
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) &&
						(pendingTrackIndex != -1))
				{
					applySoundWithPermission(permissionRequestCode,
							pendingTrackIndex);
				}
			}
			else
			{
				// Permission not given - clear state
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Asks the ringtone service to set the track as the given sound type
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		// Check state of external storage
		if (!isExternalStorageMounted())
		{
            // The sound type's label fills the message, e.g. the ringtone label for TYPE_RINGTONE.
            Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
			return;
		}

		// Checks run in order: valid index, not a live stream, telephony for the ringtone type;
		// each failure shows a toast and returns, and an invalid index leaves item null.
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Without telephony only ringtones are refused; notification and alarm sounds
				// still go ahead.
				if ((!hasTelephony()) &&
						(ringtoneType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The item, playlist folder and sound type go to SetRingtoneService, whose result
				// actions SetRingtoneReceiver is registered for.
				Intent saveIntent = new Intent(this, SetRingtoneService.class);
				saveIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM",
						item);
				saveIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				saveIntent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(saveIntent);
			}
			else
			{
                Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
            }
		}
		else
		{
            Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
        }
	}

	private void setCurrentTimeText(String text)
	{
		// Views are looked up lazily and cached; a missing view makes the update a no-op.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	// Shows the pause button while playing, the play button otherwise
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while playing and while the service holds this playlist;
		// every other case shows play.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar's maximum is the track duration, and its progress is in the same
					// unit as getPosition.
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when there is no cached title view, no
					// status text, or the text reads no_track, so an error or blank title set by
					// the receiver stays.
					if ((trackTitleView == null) ||
							(statusText == null) ||
							statusText.equals(getString(R.string.no_track)))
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

					// Set total time
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormat.format(duration));
					else
						setTotalTimeText("0:00");

					// Starts the once-a-second progress updates only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000); // update every second
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener is set on every call. Only user drags seek, and only while the
				// service holds this playlist; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Update play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disable seek and clear position
				seekBar.setEnabled(false);
				// Without the service on this playlist the bar is disabled and reset, both times
				// read 0:00 and the title reads no_track.
				seekBar.setProgress(0);

				// Update play/pause buttons
				updatePlayPauseButtons(false);

				// Clear time and set current track as no track
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				// Refresh playlist view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
    }

	// Reset time blink
	private void resetTimeBlink()
	{
		// Needs the time view already found; otherwise the timer is left as it is.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Update track title text
	private void setTrackTitle(String title)
	{
		// statusText keeps the last title for the Stopped and now-playing checks and for
		// onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

    // Play the specified track using the audio service
    private void playTrack(int trackIndex)
    {
        // The local cursor moves first and the adapter's row supplies the item; nothing is sent
        // when the adapter or service is missing.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newItem = (adapter != null) ?
				(AudioItem)adapter.getItem(trackIndex) : null;
        if ((newItem != null) && (audioService != null))
        {
            // Send the play intent
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
            intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);

			// Reset the track title view
			trackTitleView = null;

			// Create the service connection
            if (!serviceBound)
            {
                serviceBinding = true;
                // Without a bound service the PLAY intent doubles as the bind intent.
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Update the UI
                updatePlaybackUi();
            }
        }
    }

	@Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        // Dispatches by view id to the service actions or the local playlist.
        int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Send play intent to the audio service
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Plays the playlist's current index, which may be -1 when no track is current; 0
				// is sent only when there is no playlist.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Send pause intent to the audio service
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				// Send stop intent to the audio service
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is not on this playlist, prev and next only move the local cursor
			// and redraw the list.
			if (isPlayingPlaylist())
			{
				// Send prev intent to the audio service
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// Playlist isn't playing, just move to previous item
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
                    Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
                }
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				// Send next intent to the audio service
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				// Playlist isn't playing, just move to next item
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
                    Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
                }
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			// The indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

    // Show track info
	private void showTrackInfo(final AudioItem item,
							   final ShoutcastInfo loadResult)
	{
        // Clearing these marks the fetch finished, so a later cancel of the progress dialog does
        // nothing.
        pendingTask = null;
        pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					String title, shoutcastInfo;
					// Closes the progress dialog before the info dialog opens.
					removeDialog(3);
					String lineEnd = System.getProperty("line.separator");
					// Null or the empty info gives just the item title; otherwise the song title
					// follows after a blank line and the status text lists online state, current
					// and unique listeners, peak, maximum and bitrate, one per line.
					if ((loadResult == null) || (loadResult == ShoutcastInfo.empty()))
					{
						title = item.title;
						shoutcastInfo = "";
					}
					else
					{
						title = item.title;
						if (loadResult.getSongTitle().length() > 0)
							title += lineEnd + lineEnd + loadResult.getSongTitle();
						shoutcastInfo = getString((loadResult.online != 0) ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) + lineEnd +
								getString(R.string.metadata_current_listeners,
										loadResult.currentListeners, loadResult.uniqueListeners) + lineEnd +
								getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineEnd +
								getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineEnd +
								getString(R.string.metadata_bitrate, loadResult.bitrate);
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
                	// Artist, album and year are cleared here, so onPrepareDialog hides those
                	// sections.
                	trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					// Dialog 2 is created once by onCreateDialog and filled by onPrepareDialog on
					// each show.
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Returns true if the given HTML source differs from the last bad one
	private boolean hasNewHtml(String currentHtml)
	{
		// True for any non-null string unequal to lastBadHtml; while lastBadHtml is null, every
		// non-null uri counts as new.
		return ((currentHtml != null) && (!currentHtml.equals(lastBadHtml)));
	}

	// Shows the fetched Shoutcast status of a live stream
	static void handleShoutcastInfo(Audio460022 audio, AudioItem item, ShoutcastInfo info)
	{
		// Entry point for the info listeners; hands the result to showTrackInfo.
		audio.showTrackInfo(item, info);
	}

	// Keeps the screen in its present orientation while the track info dialog is up
	static void lockOrientation(Audio460022 audio)
	{
		// Locks to landscape when the current orientation is landscape and to portrait otherwise,
		// including square or undefined.
		audio.setRequestedOrientation((audio.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// Lets the screen follow the device's orientation again
	static void unlockOrientation(Audio460022 audio)
	{
		audio.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// Writes the track info about to be shown to the log
	static void logTrackInfo(Audio460022 audio)
	{
		Log.d("Audio460022", "Track info: title=" + audio.trackInfoTitle + ", artist=" +
				audio.trackInfoArtist + ", album=" + audio.trackInfoAlbum + ", year=" +
				audio.trackInfoYear + ", description=" + audio.trackInfoDescription);
	}

	// Prepare the dialog for display
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // Track info
				// Filled only while showingTrackInfo is set and the view from onCreateDialog
				// exists; each section's heading, line and text are shown for a non-empty value
				// and hidden otherwise.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = trackInfoTitle;
						// An empty title falls back to track_has_no_title.
						if ((title == null) || (title.length() <= 0))
							title = getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					// Set artist
					View v, vLine;
					TextView tv;
					v = trackInfoView.findViewById(R.id.artist_heading);
					vLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (vLine != null)
							vLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (vLine != null)
							vLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Set album
					v = trackInfoView.findViewById(R.id.album_heading);
					vLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (vLine != null)
							vLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (vLine != null)
							vLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Set year
					v = trackInfoView.findViewById(R.id.year_heading);
					vLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (vLine != null)
							vLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (vLine != null)
							vLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Set shoutcast
					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					vLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (vLine != null)
							vLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (vLine != null)
							vLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Set description
					v = trackInfoView.findViewById(R.id.description_heading);
					vLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (v != null)
							v.setVisibility(View.VISIBLE);
						if (vLine != null)
							vLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout, restoring the saved
							// trackInfoScrollY.
							if (scrollView != null)
							{
								// Restore scroll position of description text view
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (v != null)
							v.setVisibility(View.GONE);
						if (vLine != null)
							vLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // Getting track info
				// Dialog 3 starts the fetch each time it is shown, including after recreation with
				// a restored pendingItem.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream fetches its status only when hasNewHtml accepts its uri;
						// otherwise the dialog shows at once with empty info.
						if (hasNewHtml(item.uri))
						{
							pendingItem = item;
							MetadataFetchTask streamTask = new MetadataFetchTask(
									new Audio460022PlaylistListener(this, item));
							pendingTask = streamTask;
							streamTask.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback listener = new Audio460022LoadCallback(this, item);

						// Asset tracks are read through a file descriptor and other tracks by uri,
						// both reporting to the same load callback.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try
							{
								String uri = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// A non-empty folder prefixes the asset path: folder "sounds" and
								// uri "a.mp3" give "sounds/a.mp3".
								if ((folder != null) && (!"".equals(folder)))
									uri = folder + "/" + uri;
								// openFd throws an IOException for a missing asset or one stored
								// compressed; the catch clears the pending state and posts the
								// default info.
								AssetFileDescriptor fd = getAssets().openFd(uri);
								task.execute(fd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio460022ShowDefaultInfo(this, item));
								}
							}
						}
						else
						{
							FileMetadataTask task = new FileMetadataTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// Clear status
					if (handler != null)
					{
						// With no pending item the failure runnable is posted instead of a fetch.
						handler.post(new Audio460022TrackInfoFailure(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Called to create dialog boxes.
	 *
	 * @param id Dialog box identifier
	 * @return Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;

		switch (id)
		{
			case 2: // Track info
				// Inflate a layout and set it as dialog contents
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, where onPrepareDialog and
				// onSaveInstanceState look up its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(null).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog,
											  int whichButton)
					{
						// OK and cancel both clear showingTrackInfo and release the orientation
						// lock.
						showingTrackInfo = false;
						unlockOrientation(Audio460022.this);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
						unlockOrientation(Audio460022.this);
					}
				}).create();
				break;
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops a running fetch and removes the dialog; with no fetch
						// running, the dialog just closes.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
		// The menu is inflated fresh each time, then the share and refresh items are adjusted.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareActionEnabled the share item shows as an action with a share icon; otherwise
		// it is removed.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept and remembered so showRefreshAction can expand it, and a
			// deferred spinner request is honoured now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

    // Save the playlist to a file using the playlist manager.
	private void savePlaylist()
    {
		Intent intent = new Intent("com.cyrezo.mp3.Audio460022.PlaylistManager.action.SAVE", null,
			this, Audio460022_PlaylistManager.class);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// The playlist goes through the manager's static loaded-playlist slot, the same one
		// getLoadedPlaylist reads, and is set before the SAVE request starts.
		Audio460022_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
    }
}
