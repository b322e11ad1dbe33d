/*
 * Drives an audio playlist screen: it obtains a playlist, shows it in a RecyclerView and controls
 * playback through a bound AudioService, while a bound AudioCacheService tracks downloaded copies
 * of tracks. An expandable playlist arrives asynchronously from Audio460033_PlaylistManager, whose
 * local broadcasts PlaylistManagerReceiver handles, reading the result from the manager's static
 * current playlist; a fixed one is built at once from resource arrays. onStart binds both services
 * and registers three receivers, and onStop undoes each of these. Shuffle and repeat modes live in
 * shared preferences and are pushed to both this playlist and the service's.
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
 * Serves as click listener for its own player buttons and as item and context-menu listener for
 * its PlaylistAdapter, so all of those callbacks land in this class.
 */
public class Audio460033 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ItemContextMenuListener {

	
	private static boolean enabled = true;
	
	/**
	 * Used to determine whether this activity's parent can be reached.
	 */
	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

	/**
	 * Starts at -1 and is replaced in onCreate by AppInfo.getDefaultColor; it is later passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int statsId = -1;
	
	/**
	 * Sound kind awaiting a permission answer (1 ringtone, 2 notification, 3 alarm), or -1 for
	 * none; the same value is the request code given to requestPermissions, so
	 * onRequestPermissionsResult switches on 1 to 3.
	 */
	private int pendingPermissionId = -1;
	/**
	 * Playlist row paired with pendingPermissionId; every path that completes or abandons a
	 * request resets both to -1 together.
	 */
	private int pendingItemIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resource arrays describe a playlist the manager must expand rather than
	 * one built locally; saved across recreation and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first service connection or list refresh plays track 0; onCreate sets it
	 * false and only those two paths read and clear it.
	 */
	private boolean autoPlayPending;

	private boolean retainedInstance;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists so the no_track
	 * comparisons elsewhere still work.
	 */
	private String currentTitle;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation should run while the menu item did not yet exist;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; set from whether the playlist is
	 * expandable, and saved across recreation.
	 */
	private boolean refreshNeeded;
	private View trackInfoView;

    /**
     * True while the track-info dialog is meant to be shown; its OK button and cancel both clear
     * it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    
	/**
	 * Texts onPrepareDialog puts in the track-info dialog; a null or empty field hides its
	 * heading, divider line and text view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo.
	 */
	int trackInfoScrollY;

	/**
	 * The running metadata fetch, held so cancelling the progress dialog or onDestroy can cancel
	 * it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Track whose info the progress dialog is fetching; saved as a parcelable so a recreated
	 * activity can prepare the progress dialog for it again.
	 */
	AudioItem pendingTrack;
	/**
	 * Compared with a live stream's URI by hasTrackInfoChanged; when equal, the stream's metadata
	 * is not fetched again. Volatile, so a write on any thread is visible to later reads on
	 * others.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The activity's own playlist; a loaded or expanded playlist replaces it, and so does the
	 * service's list when the two are the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Set from the LocalBinder when the bind completes and cleared in onDestroy; most controls do
	 * nothing while it is null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheBinding cacheBinding;
	private boolean cacheBound;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar; 
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Both start at the same ARGB colour and are recomputed by applyThemeColors; the active colour
	 * tints controls and selected modes, the inactive one tints shuffle and repeat when off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceStarting marks a bindService call whose connection has not arrived; onStart binds
	 * only when both flags are false, playTrackAt whenever serviceBound is false, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Feature switches consulted both when building the context menu and again when one of its
	 * entries is chosen.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility the blink runnable applies next to the elapsed-time view; it flips on every run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from background callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		// Each call alternates the elapsed-time view between visible and invisible, which gives a
		// blink while playback is paused; startBlink stops it and leaves the view visible.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Sync task started when the cache service connects; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	
	private int rotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none; consumed at most
	 * once, by the service connection or by refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Request code for the system write-settings screen, kept distinct from the codes 1 to 3 used
	 * for the storage permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static final int DIALOG_TRACK_INFO_SHOW = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * File name handed to the playlist manager for loading, saving and expanding this screen's
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio460033_playlist.json";

    
    /**
     * Builds share text for one item: its title, then whichever of year, album and artist fields
     * are non-empty in parentheses, then its URI if it has a URL. Example: title "Song", year
     * "1999", artist "X", no album, no URL gives "Song (1999, X)" inside listening_to. With no
     * title only the URI is used; a null item leaves the text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String text = "";
    	if (item != null) {
    		String artistName = item.title;
    		if (artistName != null && artistName.length() > 0) {
    			String year = item.year;
    			String album = item.album;
    			String genre = item.artist;
    			boolean haveYear = (year != null) && (year.length() > 0);
    			boolean haveAlbum = (album != null) && (album.length() > 0);
    			boolean haveGenre = (genre != null) && (genre.length() > 0);
    			
    			// Put the rest of the information in parentheses after it.
    			if (haveYear || haveAlbum || haveGenre) {
    				text += artistName + " (";
    				
    				// Try to make it readable.
    				if (haveYear) {
    					text += year;
    					if (haveAlbum) text += ", " + album;
    					if (haveGenre) text += ", " + genre;
    				} else if (haveAlbum) {
    					text += album;
    					if (haveGenre) text += ", " + genre;
    				} else if (haveGenre) {
    					text += genre;
    				}
    				text += ")";
    			} else {
    				// No other information.
    				text += artistName;
    			}
    			
    			// Append the track's link.
    			if (item.hasUrl()) {
    				// A separating space is added only when text precedes the URI.
    				if (text.length() > 0) text += " ";
    				text += item.uri;
    			}
    		} else {
        		// Without a title the URI stands in; if it is blank too the text stays empty.
        		String description = item.uri;
        		if (description != null && description.length() > 0) {
        		  text = item.uri;
        		}
    		}
    	}
		// Whatever was assembled, possibly empty, is inserted into the listening_to format string.
		return getString(R.string.listening_to, text);
    }

   
	/**
	 * Second permission step for setting a sound: records kind and row, then asks for
	 * external-storage write permission, first showing a rationale dialog when Android says one is
	 * due. If permission is already held, kind 1, 2 or 3 maps to RingtoneManager's ringtone,
	 * notification or alarm type and is set at once. A request's answer arrives in
	 * onRequestPermissionsResult with the kind as request code.
	 */
	private void requestPermissionThenSet(int ringtoneType, int itemIndex)
	{
		pendingPermissionId = ringtoneType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Should show a message, explain why.
	            String title = getString(R.string.file_save_permission_request);
	            DialogInterface.OnClickListener listener =
	            		new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						  case Dialog.BUTTON_POSITIVE:
						  {
				  		    // The stored kind is the request code, so the result handler knows
				  		    // which sound type to set.
				  		    ActivityCompat.requestPermissions(Audio460033.this,
				  		    		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				  		    		pendingPermissionId);
				 		    break;
						  }
						  
						  case Dialog.BUTTON_NEGATIVE:
						  default:
						  {
							  // Declining the rationale abandons the request, since no permission
							  // result will follow.
							  pendingPermissionId = -1;
							  pendingItemIndex = -1;
							  break;
						  }
						}
						
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionId = -1;
						pendingItemIndex = -1;
					}
				};
	            showPermissionDialog(title, listener, cancelListener);
			}
			else
			{
				// Only ask for the permission, no explanation.
				ActivityCompat.requestPermissions(this,
						new String[]
								{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								ringtoneType);
			}
		}
		else
		{
			// Permission already held: act now and clear the pending state, because no result
			// callback will arrive.
			switch (ringtoneType)
			{
			  case 1:
			  {
			    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			    break;
			  }
			  
			  case 2:
			  {
			    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			    break;
			  }
			  
			  case 3:
			  {
			    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
			    break;
			  }

			  default:
			  {
				break;
			  }
			}
	  		pendingPermissionId = -1;
			pendingItemIndex = -1;
		}

	}
    

    /**
     * Asks Audio460033_PlaylistManager to load the saved playlist file; PlaylistManagerReceiver
     * receives PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in reply. The age limit travels as the
     * MAX_AGE_MILLISECS extra: onCreate passes 86400000 (one day) or 0, onRestart one day.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
		Intent intent = new Intent("com.cyrezo.mp3.Audio460033.PlaylistManager.action.LOAD",
		                           null, this,
		                           Audio460033_PlaylistManager.class);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
    }

    /**
     * Called when a metadata fetch finishes: clears the fetch state, then on the UI thread closes
     * the progress dialog, fills the info fields and opens the info dialog. With Shoutcast data
     * the title gains the current song after a blank line, and a block lists status, listeners,
     * peak, maximum and bitrate one per line; otherwise only title and description are set.
     * Artist, album and year are always emptied here.
     */
    void showTrackInfo(final AudioItem item,
    		                   final ShoutcastInfo info)
    {
		trackInfoTask = null;
		pendingTrack = null;
		
		// Run the following in the main UI thread to avoid problems.
		if (handler != null)
		{
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String shoutcast;
					// The comparison with ShoutcastInfo.empty() is by reference, so only that
					// exact instance counts as having no stream data.
					if ((info != null) &&
							(info != ShoutcastInfo.empty()))
					{
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title +
									sep + sep + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// An online value of 0 reads as offline; any other value as online.
						String status = getString(info.online == 0
								 ? R.string.metadata_status_offline
								         : R.string.metadata_status_online);
						String currentListeners = getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						String peakListeners = getString(
								R.string.metadata_peak_listeners,
								info.peakListeners);
						String maxListeners = getString(
								R.string.metadata_max_listeners,
								info.maxListeners);
						String bitRate = getString(
								R.string.metadata_bitrate,
								info.bitrate);
						shoutcast = status + sep +
								currentListeners + sep + 
								peakListeners + sep + 
								maxListeners + sep + 
								bitRate;
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly fetched track's info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_SHOW);
					hasTrackInfoChanged(item.uri);
				}
			});
		}

    }

    /**
     * Ends the fetch: a finished request keeps neither its task nor its track.
     */
    void resetTrackInfoCache()
    {
		trackInfoTask = null;
		pendingTrack = null;
    }

    /**
     * Drops the info dialog built for an earlier track, so showDialog builds its views afresh
     * from the track-info fields.
     */
    void bindTrackInfoViews()
    {
		removeDialog(DIALOG_TRACK_INFO_SHOW);
    }

    /**
     * A new track's info opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
		trackInfoScrollY = 0;
    }

    
    /**
     * Applies a repeat mode to the service, this playlist and the icon, then saves its enum name
     * under PREF_REPEAT_MODE so getRepeatMode prefers it from then on. Menu callers pass a null
     * message, so only button clicks toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
		if (audioService != null)
		{
    		audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		
		// Save the state.
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
		  SharedPreferences.Editor editor = prefs.edit();
		  if (editor != null)
		  {
		    editor.putString(PREF_REPEAT_MODE, mode.name());
		    // commit writes synchronously, so the saved mode is in place before any later read of
		    // the preference.
		    editor.commit();
		  }
		}
		
		if ((toastMessage != null) &&
				(toastMessage.length() > 0)) showToast(toastMessage);
    }

    
    /**
     * Sets the mode on this playlist and on the service's playlist, reshuffling when SHUFFLE is
     * chosen, then updates the icon and saves the mode name under PREF_PLAYLIST_MODE. Menu callers
     * pass a null message, so only button clicks toast.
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
		Playlist servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			// Re-shuffle the service's playlist unless it has the same
			// order as this one.
			boolean doShuffle = (playlist != null) ?
					!servicePlaylist.hasSameOrder(playlist) : true;
			// With no activity playlist doShuffle is true, so the service's list is reshuffled
			// whenever SHUFFLE is chosen.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && doShuffle)
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		
		// Save the state.
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
		  SharedPreferences.Editor editor = prefs.edit();
		  if (editor != null)
		  {
		    editor.putString(PREF_PLAYLIST_MODE, mode.name());
		    editor.commit();
		  }
		}
		
		if ((toastMessage != null) &&
				(toastMessage.length() > 0)) showToast(toastMessage);
    }
    

    /**
     * Tints the shuffle button active for SHUFFLE and inactive otherwise; SEQUENTIAL and any other
     * mode also reset the drawable to the plain shuffle icon, while SHUFFLE keeps the drawable it
     * has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
    	ImageButton shuffleButton = (ImageButton)
    			findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null)
    	{
    		int colour;
    		switch (mode)
    		{
    	      case SEQUENTIAL: // Playlist is in sequential playing order.
    		  {
    	  		shuffleButton.setImageDrawable(getResources()
    	  				.getDrawable(R.drawable.ic_shuffle_black_24dp));
    	  		colour = inactiveColor;
    	  		break;
    		  }
    		  
    	      case SHUFFLE: // Playlist is in shuffle playing order.
    		  {
    	  		colour = activeColor;
    	  		break;
    		  }
    		  
    		  default:
    		  {
    	  		shuffleButton.setImageDrawable(getResources()
    	  				.getDrawable(R.drawable.ic_shuffle_black_24dp));
    	  		shuffleButton.setColorFilter(inactiveColor,
    		    		                     PorterDuff.Mode.SRC_IN);
    			// Returns early because this case has already applied its own tint.
    			return;
    		  }
    		}

    		shuffleButton.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
    	}
    }
    

    /**
     * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the active colour applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
    	ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatButton != null)
    	{
    		int colour;
    		switch (mode)
    		{
      	      case OFF:
    		  {
    			repeatButton.setImageDrawable(getResources()
    					.getDrawable(R.drawable.ic_repeat_black_24dp));
    			colour = inactiveColor;
    		    break;
    		  }
      	    
      		  case ONE_TRACK:
    		  {
    			repeatButton.setImageDrawable(getResources()
    					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			colour = activeColor;
    			break;
    		  }
      		
      		  case ALL_TRACKS:
    		  {
    			repeatButton.setImageDrawable(getResources()
    					.getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatButton.setColorFilter(
    					ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    			colour = activeColor;
    			break;
    		  }

    		  default:
    		  {
    			repeatButton.setImageDrawable(getResources()
    					.getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatButton.setColorFilter(inactiveColor,
    					                     PorterDuff.Mode.SRC_IN);
    			return;
    		  }
    		}

    		repeatButton.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
    	}
    }
	
	/**
	 * Both buttons share okListener, which tells them apart by its which argument; the cancel
	 * listener covers dismissal by back press or an outside tap.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
    /**
     * Pause is shown and play hidden only when the caller reports playing and the service holds
     * this playlist; otherwise play is shown. Both buttons are looked up lazily and cached in
     * their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
		boolean isPlaying2 = isPlaying && isPlaylistPlaying();
		if (playButton == null)
		{
		  playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
		  if (isPlaying2) playButton.setVisibility(View.GONE);
		  else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
		  pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
		  if (isPlaying2) pauseButton.setVisibility(View.VISIBLE);
		  else pauseButton.setVisibility(View.GONE);
		}
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; the progress-dialog path uses it
     * to decide whether a live stream's metadata is fetched.
     */
    private boolean hasTrackInfoChanged(final String htmlCode)
    {
    	return (htmlCode != null) && !htmlCode.equals(lastBadHtml);
    }

	/**
	 * First permission step where system settings need explicit permission: saves kind and row,
	 * explains the need in a dialog and, on OK, opens the system write-settings screen.
	 * onActivityResult then continues through requestPermissionThenSet if permission was granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType,
			int itemIndex)
	{
		pendingPermissionId = ringtoneType;
		pendingItemIndex = itemIndex;

        // Show a message, explain why need permission.
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
        		new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				  case Dialog.BUTTON_POSITIVE:
				  {
					  Intent intent = new Intent(
							  Settings.ACTION_MANAGE_WRITE_SETTINGS);
					  // The package URI points the settings screen at this app's own entry.
					  intent.setData(Uri.parse(
							  "package:com.cyrezo.mp3"));
					  startActivityForResult(intent,
							  REQUEST_WRITE_SETTINGS_PERMISSION);
					  break;
				  }
				  
				  case Dialog.BUTTON_NEGATIVE:
				  default:
				  {
					  pendingPermissionId = -1;
					  pendingItemIndex = -1;
					  break;
				  }
				}
				
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionId = -1;
				pendingItemIndex = -1;
			}
		};
        showPermissionDialog(title, listener, cancelListener);
	}
	
	/**
	 * Reuses one Toast, creating it on first use, so each new message replaces the text of the
	 * existing toast; null or empty messages are ignored.
	 */
	private void showToast(String toastMessage)
	{
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
		  if (toast == null)
		  {
		    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
		  }
		  
		  if (toast != null)
		  {
		    toast.setText(toastMessage);
		    toast.show();
		  }
		}
	}

	
	/**
	 * Derives control tints: -1 takes the active colour from the toolbar theme's text colour,
	 * keeping the previous colour when there is no toolbar theme; other values are used directly.
	 * The inactive colour is the theme's accent based on the active colour, or equals it without a
	 * toolbar theme. Play, pause, prev, next, title and times take the active colour; shuffle and
	 * repeat take the inactive one.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
		  int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		  if (toolbarTheme != 0)
		  {
			themeColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme));
			activeColor = themeColor;
		  }
		}
		else
		{
	      activeColor = themeColor;
		}
	    inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}


		ImageView stopView = (ImageView) findViewById(R.id.play);
		if (stopView != null)
		{
			stopView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		stopView = (ImageView) findViewById(R.id.pause);
		if (stopView != null)
		{
			stopView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusView = (TextView) findViewById(R.id.track_title);
		if (statusView != null)
		{
			statusView.setTextColor(activeColor);
		}
		statusView = (TextView) findViewById(R.id.time_current);
		if (statusView != null)
		{
			statusView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		statusView = (TextView) findViewById(R.id.time_total);
		if (statusView != null)
		{
			statusView.setTextColor(activeColor);
		}
	}
	

	/**
	 * Final step of setting a sound: checks external storage, the playlist, the row, the track
	 * kind and, for ringtones, the phone radio, showing a long toast for each failure. When all
	 * pass, SetRingtoneService receives the item, the playlist's folder and the RingtoneManager
	 * type.
	 */
	private void setRingtoneOrSound(final int itemIndex, final int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item;
			if (playlist != null)
			{
				if (playlist.isValidIndex(itemIndex))
				{
				  item = playlist.getItem(itemIndex);
				}
				else item = null;
				
				if (item != null)
				{
					// Live streams cannot be used for any of the three sound types, so they are
					// refused with a message naming the type.
					if (item.type.isLiveStream())
					{
						String error = getString(
								R.string.unable_to_set_live_stream,
								describeRingtoneType(ringtoneType));
			        	Toast.makeText(this, error,
										Toast.LENGTH_LONG).show();
					}
					else
					{
						// isCellularPhone also answers true when no TelephonyManager is available,
						// so only a device reporting PHONE_TYPE_NONE is refused a ringtone.
						if (!isCellularPhone() &&
								(ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							String error = getString(
									R.string
									.unable_to_set_ringtone_on_wifi);
				        	Toast.makeText(this, error,
											Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					String error = getString(
									R.string
									.error_could_not_get_selected_item);
		        	Toast.makeText(this, error,
									Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error,
								Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String error = getString(
					R.string.unable_to_set_no_external_storage,
					describeRingtoneType(ringtoneType));
        	Toast.makeText(this, error,
							Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Looks the total-time view up once and caches it; does nothing if the layout lacks that view.
	 */
	private void setTotalTime(String totalTimeString)
	{
		if (totalTimeView == null)
		{
		  totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
		  totalTimeView.setText(totalTimeString);
		}
	}

	
	/**
	 * Plays a list row: makes it the playlist's current index, hands the playlist to the service
	 * and sends the play action with the row as TRACK_INDEX. Nothing is sent when the adapter has
	 * no item there or the service is null.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				(AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Ensure the service has started.
			Intent intent = new Intent(audioService.getPlayAction(),
	                null, this, audioService.getClass());
			intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Make sure title will be refreshed.
			trackTitleView = null;

		    // With trackTitleView cleared above, updatePlayerUi fetches the service's now-playing
		    // text; when not yet bound, serviceStarting marks the pending bind and the connection
		    // callback does that redraw.
		    if (!serviceBound)
		    {
				serviceStarting = true;
				bindService(intent, audioConnection,
						        Context.BIND_AUTO_CREATE);
		    }
		    else
		    {
		    	updatePlayerUi();
		    }
		}
	}
	
	
	/**
	 * Looks the elapsed-time view up once and caches it; the blink runnable and startBlink use the
	 * same cached view.
	 */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
		  currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
		  currentTimeView.setText(timeString);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display word for error messages; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String describeRingtoneType(int ringtoneType)
	{
		int stringId;
		switch (ringtoneType)
		{
		  case RingtoneManager.TYPE_RINGTONE:
		  {
			stringId = R.string.ringtone;
			break;
		  }
		  
		  case RingtoneManager.TYPE_NOTIFICATION:
		  {
			stringId = R.string.notification_sound;
			break;
		  }
		  
		  case RingtoneManager.TYPE_ALARM:
		  {
			stringId = R.string.alarm_sound;
			break;
		  }
		  
		  default:
		  {
			 throw new IllegalArgumentException(
					 "Invalid type: " + String.valueOf(ringtoneType));
		  }
		}
		return getString(stringId);
	}
	
	
	/**
	 * Records the title before touching the view, so the no_track comparisons elsewhere work even
	 * without a title view.
	 */
	private void setTrackTitle(String title)
	{
		currentTitle = title;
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
	 * Starts a fresh expansion of the playlist: a playlist with this screen's key, modes and class
	 * name as ID goes into the manager's static slot, and the track resource array IDs travel in
	 * the intent with SAVE_AFTER_EXPANDING set. PLAYLIST_EXPANDED, or an ERROR whose status is
	 * ERROR_EXPANDING, stops the refresh animation started at the end.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.cyrezo.mp3.Audio460033.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio460033_PlaylistManager.class);

		
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio460033/playlist_8";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The built playlist is handed over through the manager's static setter before the service
		// starts, as savePlaylist also does.
		Audio460033_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio460033_track_files);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio460033_track_titles);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio460033_track_descriptions);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio460033_track_types);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	
	/**
	 * Shows the current playlist, creating the adapter on first use, and restores the saved scroll
	 * position. It then handles one pending auto-play: autoPlayTrack, or row 0 when
	 * autoPlayPending, starts only if the service is stopped, or paused on a different playlist,
	 * so a playing service is left alone.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
								    this, this,
				                    playlist, R.layout.audio_list_row_audio460033));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
			  boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			  if (audioService.isStopped() ||
					  (audioService.isPaused() && !sameList))
			  {
				playTrackAt(autoPlayTrack);
			  }
			  // The index is consumed even when nothing was started, so it applies at most once.
			  autoPlayTrack = -1;
			}
			else
			{
			  if (!autoPlayPending) return;
			  boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			  if (audioService.isStopped() ||
					  (audioService.isPaused() && !sameList))
			  {
			    playTrackAt(0);
			  }
			}
			autoPlayPending = false;
		}
		
	}

	
	/**
	 * Shared-preferences file holding the repeat and shuffle modes by enum name; list scroll and
	 * player state go to the activity's own getPreferences file instead.
	 */
	private final static String PREFS_NAME = 
            "com.cyrezo.mp3.AudioActivity";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	
	/**
	 * Private preferences shared by name, so other screens using the same name read the same
	 * modes.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
    /**
     * Returns the saved mode; the playlist and service fallbacks apply only if getAppPrefs yields
     * null, since a missing key already defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode mode = loadRepeatPref(); // First priority is the saved pref.
    	if (mode == null)
    	{
	    	if (playlist != null) mode = playlist.repeatMode;
	    	else if (audioService != null)
	    	{
	    		mode = audioService.getRepeatMode();
	    	}
	    	else mode = Playlist.RepeatMode.OFF;
    	}
    	return mode;
    }
    
    /**
     * Same order as getRepeatMode: saved preference first, a missing key giving SEQUENTIAL, and
     * the fallbacks only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode mode = loadShufflePref(); // First priority is the saved pref.
    	if (mode == null)
    	{
	    	if (playlist != null) mode = playlist.shuffleMode;
	    	else if (audioService != null)
	    	{
	    		mode = audioService.getShuffleMode();
	    	}
	    	else mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
    	SharedPreferences prefs = getAppPrefs();
    	Playlist.RepeatMode mode = null;
    	if (prefs != null)
    	{
    		mode = Playlist.RepeatMode.valueOf(
    				prefs.getString(PREF_REPEAT_MODE,
    						        Playlist.RepeatMode.OFF.name()));
    	}
    	return mode;
    }
    
    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
    	Playlist.ShuffleMode mode = null;
    	SharedPreferences prefs = getAppPrefs();
    	if (prefs != null)
    	{
    		mode = Playlist.ShuffleMode.valueOf(
    				prefs.getString(PREF_PLAYLIST_MODE,
    						        Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	return mode;
    }
    

	/**
	 * Scrolls to the first fully visible row stored by saveListScroll, or row 0 when none was
	 * stored.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
			  layoutManager.scrollToPosition(topIndex);
			}
		}
	}
	
	
	/**
	 * Saves the first completely visible row plus the playlist's playback state name and current
	 * index into the activity's private preferences; nothing is saved before the layout manager
	 * exists.
	 */
	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for instance an empty list, and is stored as
			// row 0.
			if (topIndex == -1)
			{
			  topIndex = 0;
			}
			// Save the scroll position and the playlist state to prefs.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topIndex);
				  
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
	 * True when the service holds the same playlist as this activity, as judged by isSameAs,
	 * whether or not it is playing; false without a service or playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean success = false;
		if ((audioService != null) && (playlist != null))
		{
		  Playlist servicePlaylist = audioService.getPlaylist();
		  success = playlist.isSameAs(servicePlaylist);
		}
		return success;
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so the answer is true; from
	 * M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSystemSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * @return <code>true</code> if this device is a phone; <code>false</code>
	 *         if it has no phone radio.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() !=
						                  TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Returns <code>true</code> if the external storage is mounted;
	 * <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the external storage is mounted;
	 * <code>false</code> otherwise.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh item's action view when the menu already exists; otherwise records
	 * refreshAnimating so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		boolean needSave = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			needSave = false;
		}
		refreshAnimating = needSave;
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

    /**
     * Receives SetRingtoneService's success and error broadcasts while the activity is started; it
     * is registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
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
	 * Redraws the player from the service: when it holds this playlist, the seek bar's maximum
	 * becomes the track duration, the title falls back to now-playing text, both times are shown
	 * with -1 shown as 0:00, and a one-second progress poll starts while playing. Otherwise the
	 * controls reset to 0:00 and no_track. The seek bar is looked up on every call because onStop
	 * clears it.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
			      seekBar.setMax(audioService.getDuration()); 

			      if ((trackTitleView == null) || (currentTitle == null) ||
			    		  // Set the title if it's just the "No track"
			    		  // message.
			    	  currentTitle.equals(getString(R.string.no_track)))
				  {
					setTrackTitle(audioService.getNowPlayingText());
				  }

				  int currentPosition = audioService.getPosition();
			      String timeText;
				  if (currentPosition != -1)
				  {
					seekBar.setProgress(currentPosition);
					timeText = TimeFormat.format(currentPosition);
				  }
				  else
				  {
					seekBar.setProgress(0);
					timeText = "0:00";
				  }
				  setCurrentTime(timeText);
				  
				  int maxPosition = audioService.getDuration();
				  timeText = (maxPosition != -1) ?
						  TimeFormat.format(maxPosition) : "0:00";
				  setTotalTime(timeText);

				  if (audioService.isPlaying())
				  {
					  // progressUpdater reposts itself only while the service is playing, so this
					  // chain ends on pause or stop.
					  seekBar.postDelayed(progressUpdater, 1000);
				  }
				}
				else
				{
					seekBar.setProgress(0);
				}

			    // Only user drags seek, and only when the service holds this playlist; the time
			    // label follows the drag either way.
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			    {

		    	  @Override
			      public void onProgressChanged(SeekBar seekBar,
						    int progress, boolean fromUser)
			      {
			    	if (fromUser && (audioService != null))
			    	{
			    	  if (isPlaylistPlaying())
			    	  {
			    		audioService.seekTo(progress);
			    	  }
			    	  setCurrentTime(TimeFormat.format(progress));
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
			  setCurrentTime("0:00");
			  setTotalTime("0:00");
			  setTrackTitle(getString(R.string.no_track));
			  // startBlink stops the blink timer and leaves the elapsed time visible, so 0:00
			  // stays shown.
			  startBlink();
			  
			  // Rows are redrawn so they reflect the reset player.
			  RecyclerView.Adapter adapter = recyclerView.getAdapter();
			  if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot, then asks it to write
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.cyrezo.mp3.Audio460033.PlaylistManager.action.SAVE", null,
             this, Audio460033_PlaylistManager.class);
		intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio460033_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	/**
	 * Carries over the current track before a new list replaces the service's. If the service's
	 * list does not match this playlist but isSameAs the new one, the service's index is kept when
	 * it still points at the service's current item, else that item is found in the new list by
	 * item, then by URI; say index 5 then becomes current. Any other non-matching service list
	 * returns early and stays in place.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.init();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist)) return;

					// Use the current track in the service's playlist.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem()))
					{
						// Try again by finding the service's audio item in
						// the new playlist.
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list also inherits the service's playback state before being installed
				// with startIndex 0.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED both adopt the
	 * manager's current playlist with the saved modes, sync it into the service and refresh the
	 * list; LOADED also saves it and redraws the player. NOT_LOADED falls back to expanding, and
	 * an ERROR whose status is ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous playlist: true when the service has none or was using the
				// old one.
				boolean playTrack = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio460033_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
		            refreshPlaylistView();

		            // Setup the shuffle button now the playlist is loaded.
		            updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());
		            
		            savePlaylist();
					
					// Make sure the AudioService is using the latest playlist.
					if (playTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlayerUi();
					
					// A service paused on this playlist resumes the blinking elapsed time after
					// the redraw.
					if ((audioService != null) && isPlaylistPlaying() &&
							(audioService.getState() ==
							      AudioService.PlaybackState.Paused))
			  	    {
			  		  if (blinkController != null) blinkController.start();
			  	    }
				}
			}
			else if ("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built anew by expansion.
				expandPlaylist();
			}
			else if ("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playTrack = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio460033_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

		            updateShuffleIcon(getShuffleMode());
		            updateRepeatIcon(getRepeatMode());

		            // As in the loaded case, playTrack compared against the old playlist, before
		            // the swap above.
		            if (playTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}

				stopRefreshAnimation();
			}
			else if ("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					  case ERROR_EXPANDING:
					  {
						  stopRefreshAnimation();
						  
						  break;
					  }
					  
					  default:
					  {
						  // Not interested in the error.
						  break;
					  }
					}
				}
				
			}
			
		}
	}
	
	/**
	 * Polls the service once a second: moves the seek bar, shows the elapsed time or 0:00 for
	 * position -1, and reposts only while playing. It stops once onStop has cleared the seek bar
	 * or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
			  if (seekBar != null)
			  {
				int position = audioService.getPosition();
				if (position != -1)
				{
				  seekBar.setProgress(position);
				  setCurrentTime(TimeFormat.format(position));
				}
				else
				{
				  seekBar.setProgress(position);
				  setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
				  seekBar.postDelayed(progressUpdater, 1000);
				}
			  }
			}
		}

	};

	/**
	 * Ends blinking: stops the timer and leaves the elapsed time visible; blinking starts only
	 * through blinkController.start() when playback pauses.
	 */
	private void startBlink()
	{
		if ((blinkController != null) && (currentTimeView != null))
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A tapped row plays that track; negative positions such as RecyclerView's NO_POSITION are
	 * ignored.
	 */
	@Override
	public void onItemClick(int itemIndex)
	{
		if (itemIndex < 0) return;
		
		playTrackAt(itemIndex);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds a row's menu where the group ID names the action and the item ID carries the row,
	 * which onContextItemSelected reads back. Group 6 is track info, 1 to 3 the sound types, 4
	 * share, and 11, 12, 13 and 19 the cache actions for cacheable items. The ringtone entry needs
	 * a device isCellularPhone accepts; an invalid row gives an empty menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu,
			int itemIndex)
	{
		AudioItem item;
		if ((playlist != null) && playlist.isValidIndex(itemIndex))
		{
			item = playlist.getItem(itemIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isCellularPhone())
			{
				contextMenu.add(1, itemIndex, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				contextMenu.add(2, itemIndex, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				contextMenu.add(3, itemIndex, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				contextMenu.add(4, itemIndex, 0,
					R.string.audio_context_menu_share);
			}
			if ((item != null) && item.isCacheable())
			{
				contextMenu.add(11, itemIndex, 0, R.string.audio_context_menu_cache_and_play);
				contextMenu.add(12, itemIndex, 0, R.string.audio_context_menu_add_to_cache);
				contextMenu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_caching);
				contextMenu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}
	

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio460033_activity_title);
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

	/**
	 * Class names of possible parent screens, read from a string-array resource.
	 */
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

	/**
	 * Reachability of the parent is decided by the shared static ParentLookup for the "material"
	 * style.
	 */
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
	
	/**
	 * Handles the return from the write-settings screen: if permission is now held and a request
	 * is pending, continues to the storage step; otherwise clears the pending state. handled stays
	 * false, so the superclass receives every result, this one included.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		boolean handled = false;
		switch (requestCode)
		{
		  case REQUEST_WRITE_SETTINGS_PERMISSION:
		  {
			if (canWriteSystemSettings())
			{
			  // Got permission. Try again to set the ringtone, notification
			  // sound, or alarm sound.
				if ((pendingPermissionId != -1) &&
						(pendingItemIndex != -1))
				{
					requestPermissionThenSet(pendingPermissionId, pendingItemIndex);
				}
			}
			else
			{
				pendingPermissionId = -1;
				pendingItemIndex = -1;
			}
			break;
		  }
		  
		  default:
		  {
			handled = false;
			break;
		  }
		}
		if (!handled)
		{
		  super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
	  	super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons. Play hands this playlist to the service and starts the
	 * current index; pause and stop just send their actions. Prev and next go to the service when
	 * it holds this playlist, otherwise they only move this list's current index and redraw it,
	 * toasting when there is no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		
		switch (view.getId())
		{
		  case R.id.play:
		  {
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
		                   null, this, audioService.getClass()); 
				// Row 0 is used when there is no playlist.
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", index); 
				intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0); 
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		  }
		  
		  case R.id.pause:
		  {
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
		                   null, this, audioService.getClass()); 
				startService(intent);
			}
			break;
		  }
		  
		  case R.id.stop:
		  {
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
		                   null, this, audioService.getClass()); 
				startService(intent);
			}
			break;
		  }
		  
		  case R.id.prev:
		  {
			// isPlaylistPlaying is false without a service, so audioService is non-null inside
			// this branch; the same holds for next.
			if (isPlaylistPlaying())
			{
			  Intent intent = new Intent(audioService.getPrevAction(),
		               null, this, audioService.getClass()); 
			  startService(intent);
			}
			else if (playlist != null)
			{
			  playlist.previous();
			  RecyclerView.Adapter adapter = recyclerView.getAdapter();
			  if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
			break;
		  }
		  
		  case R.id.next:
		  {
			if (isPlaylistPlaying())
			{
			  Intent intent = new Intent(audioService.getNextAction(),
		               null, this, audioService.getClass()); 
			  startService(intent);
			}
			else if (playlist != null)
			{
			  playlist.advance(Playlist.AdvanceReason.MANUAL);
			  RecyclerView.Adapter adapter = recyclerView.getAdapter();
			  if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
			break;
		  }
		  
		  case R.id.indicator_shuffle:
		  {
			// Toggles between the two shuffle modes, taking the saved preference as the current
			// one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;
		  }
		  
		  case R.id.indicator_repeat:
		  {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; every case sets finished, so
			// the loop body runs once.
			Playlist.RepeatMode mode = getRepeatMode();
			boolean finished = false;
			do
			{
			  switch (mode)
			  {
				default:
				{
					finished = true;
					break;
				}
				
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					finished = true;
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					finished = true;
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					finished = true;
					break;
				}
			  }
			} while (!finished);
			break;
		  }
		  
		  default:
		  {
			break;
		  }
		}
		
	}

	/**
	 * Dispatches context-menu choices by group ID, the item ID being the playlist row. Sound types
	 * 1 to 3 pass through the write-settings step when that permission is missing, then the
	 * storage step; 4 shares the row's text; 6 opens the progress dialog whose preparation starts
	 * the metadata fetch; 11 to 13 and 19 drive the cache; 14 to 18 play, pause, stop or reset a
	 * row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
		int itemIndex = menuItem.getItemId();
		// An item ID of -1 goes straight to the superclass.
		if (itemIndex != -1)
		{
		  switch (menuItem.getGroupId())
		  {
		  	case 1: // Ringtone.
		  	{
            	if (ringtoneAllowed)
            	{
            		if (canWriteSystemSettings())
            		{
                	    requestPermissionThenSet(1, itemIndex);
            		}
            		else
            		{
            			requestWriteSettingsPermission(1, itemIndex);
            		}
            	}
		  		break;
		  	}
		  	
		  	case 2: // Notification sound.
		  	{
            	if (notificationAllowed)
            	{
            		if (canWriteSystemSettings())
            		{
                	    requestPermissionThenSet(2, itemIndex);
            		}
            		else
            		{
            			requestWriteSettingsPermission(2, itemIndex);
            		}
            	}
		  		break;
		  	}
		  	
		  	case 3: // Alarm sound.
		  	{
            	if (alarmAllowed)
            	{
            		if (canWriteSystemSettings())
            		{
                	    requestPermissionThenSet(3, itemIndex);
            		}
            		else
            		{
            			requestWriteSettingsPermission(3, itemIndex);
            		}
            	}
		  		break;
		  	}
		  	
		  	case 4: // Share song details.
		  	{
            	if (shareAllowed)
            	{
            		String currentTrack;
    				// toastId stays 0 on success; a missing playlist or row sets an error message
    				// instead of the intent.
    				int toastId = 0;
    				Intent intent = null;
            		if (playlist != null)
            		{
            		    AudioItem record = playlist.getItem(itemIndex);
            		    if (record != null)
            		    {
            			  currentTrack = buildNowPlayingText(record);
            			  // Empty built text falls back to the app name inside listening_to.
            			  if (currentTrack.length() == 0)
            			  {
            				String title =
            						AppInfo.getAppName(
            								this, statsId);
            				currentTrack = getString(R.string.listening_to,
            						title);
            			  }
            			  intent=new Intent(Intent.ACTION_SEND);
            			  intent.setType("text/plain");
            			  intent.putExtra(Intent.EXTRA_TEXT,
            					  currentTrack);
            		    }
            		    else toastId = R.string.error_could_not_get_selected_item;
            		}
            		else toastId = R.string.error_no_playlist;
            		
            		if (toastId != 0)
            		{
            	      Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
            		}
            		
                    if (intent != null)
                    {
    					startActivity(intent); 
                    }
            	}
		  		break;
		  	}
		  	
		  	case 6: // Show track info.
		  	{
		  		if (playlist != null)
				{
			      AudioItem item;
				  item = playlist.getItem(itemIndex);
				  if (item != null)
				  {
					// The track is parked in pendingTrack; onPrepareDialog for the progress dialog
					// reads it and starts the fitting fetch.
					pendingTrack = item;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				  }
				}
		  		break;
		  	}
		  	
		  	// Cache and play: a PendingIntent for AudioService's play action, carrying row,
		  	// playlist ID, the manager's action prefix, the title and a nested PendingIntent that
		  	// reloads the playlist, is given to the download as its autoplay intent. The bound
		  	// cache service is called directly when present; otherwise the same request goes to
		  	// AudioCacheService as a DOWNLOAD intent.
		  	case 11:
		  	{
		  		if (playlist != null)
		  		{
		  		  AudioItem item = playlist.getItem(itemIndex);
		  		  if ((item != null) && item.isCacheable() &&
		  				  !item.type.isLiveStream())
		  		  {
		  			// Download the track, then start playing it.
		  			int requestCode = RequestCodes.next();
		  			Playlist currentPlaylist = playlist;
		  			String title = item.title;
		  			Intent playIntent = new Intent("com.cyrezo.mp3.audio.action.PLAY",
		  					null, this, AudioService.class);
		  			playIntent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", itemIndex);
		  			playIntent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
		  			if (currentPlaylist != null)
		  			{
		  				playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
		  			}
		  			playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_MANAGER_PREFIX",
		  					Audio460033_PlaylistManager.getActionPrefix());
		  			if ((title != null) && !title.isEmpty())
		  			{
		  				playIntent.putExtra("com.cyrezo.mp3.extra.TITLE", title);
		  			}
		  			Intent loadIntent = Audio460033_PlaylistManager.createLoadIntent(this,
		  					PLAYLIST_FILENAME);
		  			// Each PendingIntent takes a fresh code from RequestCodes.next(); with flags
		  			// 0, reusing a code for an equal intent would return the earlier PendingIntent
		  			// with its old extras.
		  			playIntent.putExtra("com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT",
		  					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent
							.getService(this, requestCode,
									playIntent, 0);
					
		  			if (pendingPlayIntent != null)
		  			{
		  				if (cacheService != null)
		  				{
		  					cacheService.download(item.uri, false, true, pendingPlayIntent);
		  				}
		  				else
		  				{
		  					Intent intent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
		  		                null, getApplicationContext(), AudioCacheService.class);
		  		            intent.putExtra("com.cyrezo.mp3.extra.FROM_URI",
		  		            		        item.uri);
		  		            intent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", true);
		  		            intent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY_INTENT",
		  		            		pendingPlayIntent);
		  		            startService(intent);
		  				}
		  				getEventName();
		  				getActivityTitleForAnalytics();
		  			}
		  			else
		  			{
		  				Toast.makeText(this,
		  						       R.string.error_unable_to_start_audio_service,
		  					           Toast.LENGTH_LONG).show();
		  			}
		  		  }
		  		}
		  		break;
		  	}
		  	
		  	// Queues a download without autoplay, directly or through a DOWNLOAD intent with
		  	// AUTOPLAY false, skipping live streams and non-cacheable items.
		  	case 12:
		  	{
		  		if (playlist != null)
		  		{
		  		  AudioItem item = playlist.getItem(itemIndex);
		  		  if ((item != null) && item.isCacheable() &&
		  				  !item.type.isLiveStream())
		  		  {
		  			Intent intent;
		  			if (cacheService != null)
		  			{
		  				cacheService.downloadFile(item.uri);
		  			}
		  			else
		  			{
		  			  intent = new Intent("com.cyrezo.mp3.AudioCache.action.DOWNLOAD",
		  		                null, getApplicationContext(), AudioCacheService.class);
		  		      intent.putExtra("com.cyrezo.mp3.extra.FROM_URI",
		  		    		  item.uri);
		  		      intent.putExtra("com.cyrezo.mp3.extra.AUTOPLAY", false);
		  		      startService(intent);
		  			}
		  		  }
		  		}
		  		break;
		  	}
		  	
		  	case 13:
		  	{
		  		// Cancelling needs the bound cache service; without it nothing happens.
		  		if ((playlist != null) && (cacheService != null))
		  		{
		  			AudioItem item = playlist.getItem(itemIndex);
		  			if (item != null)
		  			{
		  				cacheService.cancelDownload(item.uri);
		  			}
		  		}
		  		break;
		  	}

		  	// Both groups simply play the row, as a tap does.
		  	case 14:
		  	case 15:
		  	{
		  		playTrackAt(itemIndex);
				
		  		getEventName();
		  		getActivityTitleForAnalytics();
		  		
		  		break;
		  	}
		  	
		  	case 16:
		  	{
	  			// Pause, like stop and reset below, acts only when the service holds this playlist
	  			// and the row is its current track.
	  			boolean modeUpdated =
	  					(audioService != null) && 
	  					(playlist != null) &&
	  					playlist.isSameAs(audioService.getPlaylist()) &&
	  					playlist.isCurrentIndex(itemIndex);
	  			if (modeUpdated)
	  			{
  		    	  audioService.startIndex = 0;
  		    	  audioService.setAutoPlay(false);

  		    	  Intent intent = new Intent(audioService.getPauseAction(),
  		                   null, this, audioService.getClass()); 
  				  startService(intent);
	  			}
		  		
		  		break;
		  	}
		  	
		  	case 17:
		  	{
	  			boolean modeUpdated =
	  					(audioService != null) && 
	  					(playlist != null) &&
	  					playlist.isSameAs(audioService.getPlaylist()) &&
	  					playlist.isCurrentIndex(itemIndex);
	  			if (modeUpdated)
	  			{
	    		  	  audioService.startIndex = 0;
	    		  	  audioService.setAutoPlay(false);
  		    	  
	    		  	  Intent intent = new Intent(audioService.getStopAction(),
	    		                   null, this, audioService.getClass()); 
	    				  startService(intent);
		  	  	}
		  		
		  		break;
		  	}

		  	case 18:
		  	{
		  	  // Reset: the playing row is sought back to 0; the row's cache size is set to 0
		  	  // whenever the cache service is bound, and the list is then redrawn.
		  	  if ((audioService != null) && (playlist != null))
		  	  {
		  		boolean itemReset = false;
		  		if (playlist.isSameAs(audioService.getPlaylist()) &&
		  				playlist.isCurrentIndex(itemIndex))
		  		{
	    		  	audioService.startIndex = 0;
	    		  	audioService.setAutoPlay(false);
	  		    	audioService.seekTo(0);
	  		    	if (cacheService != null)
	  		    	{
	  		    	  cacheService.setItemSize(playlist.getUri(itemIndex), 0);
	  		    	}
	  		    	itemReset = true;
		  		}
		  		else if (cacheService != null)
		  		{
		  		  cacheService.setItemSize(playlist.getUri(itemIndex), 0);
		  		  itemReset = true;
		  		}
		  		if (itemReset)
		  		{
		  		  RecyclerView.Adapter adapter = recyclerView.getAdapter();
		  		  if (adapter != null) adapter.notifyDataSetChanged();
  	  	  	    }
	  	  	 }
		  	 
		  	 break;
		  	}
		  	
		  	// Removes the row's cached copy, directly or through a DELETE intent to
		  	// AudioCacheService.
		  	case 19:
		  	{
		  		if (playlist != null)
		  		{
		  		  AudioItem item = playlist.getItem(itemIndex);
		  		  if (item != null)
		  		  {
		  			Intent intent;
		  			if (cacheService != null) cacheService.deleteCached(item.uri);
		  			else {
		  			  intent = new Intent("com.cyrezo.mp3.AudioCache.action.DELETE",
		  		                null, getApplicationContext(), AudioCacheService.class);
		  		      	intent.putExtra("com.cyrezo.mp3.extra.FROM_URI",
		  		      			item.uri);
		  		      	startService(intent);
		  			}
		  		  }
		  		}
		  		break;
		  	}
		  	
		  	default:
		  	{
		  	  handled = super.onContextItemSelected(menuItem);
		  	  break;
		  	}
		  }
		}
		else handled = super.onContextItemSelected(menuItem);
		return handled;
	}

	/**
	 * Inflates the controls stub, wires buttons and list, restores saved dialog and menu state,
	 * then obtains the playlist. If the manager is idle, an expandable playlist is loaded
	 * asynchronously while a fixed one is built from the resource arrays immediately; if it is
	 * busy, only the flags are set and the refresh animation resumes when expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio460033_activity_title);
		
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null)
	    {
	      stub.setLayoutResource(R.layout.music_controls);
	      // An inflated ID of -1 (View.NO_ID) lets the inflated layout keep its own ID.
	      stub.setInflatedId(-1);
		  if (stub.inflate() == null) stub.setVisibility(View.GONE);
	    }
		
		if (playButton == null)
		{	
		  playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null)
		{
		  pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		// One variable attaches this activity as listener to prev, next, shuffle and repeat in
		// turn.
		ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.next);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (stopButton != null) stopButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
		if (statsId == -1) statsId = AppInfo.getDefaultColor(this);
		
		boolean hasNewTrack = false, hadSavedInstance = (savedInstanceState != null);
		if (hadSavedInstance)
		{
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    // These keys must match those written in onSaveInstanceState.
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		    // A fetch interrupted by recreation counts as a new track, which makes the load below
		    // use an age limit of 0.
		    if (pendingTrack != null) hasNewTrack = true;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTitle = savedInstanceState.getString("StatusText");
		    if (currentTitle != null)
		    {
		    	setTrackTitle(currentTitle);
		    }
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        final Intent intent = getIntent();
        if (intent != null)
        {
        	// The track to play automatically, or -1 for none.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;
        
        // When a load or expansion is already under way, no second one is started.
        boolean isLoadingOrExpanding = Audio460033_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding)
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio460033_track_types,
					R.array.Audio460033_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load the saved playlist if it is no older than a day.
				long maxAgeMillis = (!showingTrackInfo && !hasNewTrack)
				                   ? 86400000L : 0L;
				// The limit is 86400000 ms, that is 24 × 3600 × 1000, normally, and 0 when the
				// info dialog was showing or a fetch was pending.
				startPlaylistLoad(maxAgeMillis);
			}
			else // Playlist can't be expanded.
			{
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays, with no manager round trip.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.key = "Audio460033/playlist_8";
				expander = expander.withResources(this,
						R.array.Audio460033_track_files,
						R.array.Audio460033_track_titles,
						R.array.Audio460033_track_descriptions,
						R.array.Audio460033_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; after recreation the values restored above
				// stay.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio460033_track_types,
						R.array.Audio460033_track_files);
			}
			
			if (Audio460033_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
	    // Makes the volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    // Load ads.
	    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    
	    // Remember the initial screen rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take the colour from the toolbar theme.
		applyThemeColors(-1);
	    
	}

	/**
	 * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView,
	 * which onPrepareDialog fills and onSaveInstanceState reads for scrolling; both ways of
	 * closing it clear showingTrackInfo. Cancelling the indeterminate progress dialog cancels a
	 * running fetch and removes the dialog, so the next showDialog builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		  case DIALOG_TRACK_INFO_SHOW:
		  {
			trackInfoView = LayoutInflater.from(this)
			  .inflate(R.layout.audio_track_info, null);
	        dialog = new android.support.v7.app.AlertDialog.Builder(this)
	            .setTitle((CharSequence) null)
	          .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok,
	              new DialogInterface.OnClickListener()
		      	  {
		  		    @Override
		  		    public void onClick(DialogInterface dialog, int which)
		  		    {
		    		  showingTrackInfo = false;
				  	}
		  			})
		  		    .setOnCancelListener(
			  		  new DialogInterface.OnCancelListener() {
	
	    		        @Override
	    		  	    public void onCancel(DialogInterface dialog)
	    		  	    {
			    		  showingTrackInfo = false;
		      	  	    }
		      	      }
		      	    )
	            .create();
	        break;
		  }
		  
		  case DIALOG_TRACK_INFO_PROGRESS:
		  {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
		    		  	    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
			    	
				});
			break;
		  }

		  default:
		  {
			dialog = super.onCreateDialog(id);
			break;
		  }
		}
		return dialog;
	}
	
	/**
	 * Makes share an always-visible action or removes it, keeps refresh only when refreshNeeded,
	 * and starts an animation that startRefreshAnimation had deferred. The superclass's
	 * three-argument overload completes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		  menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		  
		  if (shareMenuVisible)
		  {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		  }
		  else
		  {
			  menu.removeItem(R.id.share);			  
		  }

		  if (refreshNeeded)
		  {
			  refreshItem = menu.findItem(R.id.refresh);
			  if (refreshAnimating)
			  {
				startRefreshAnimation();
			  }
		  }
		  else
		  {
			  refreshItem = null;
			  menu.removeItem(R.id.refresh);
		  }
		  
		  return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * A delayed ad load repeats the same ad placement into the content ad layout.
	 */
	@Override
	public void onDelayedAdLoad()
	{
        super.onDelayedAdLoad();

    	// Load ads.
	    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any metadata fetch and stops the blink timer so neither keeps acting for a destroyed
	 * activity; the services were already unbound in onStop, so audioService is merely dropped.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		if (blinkController != null)
		{
			blinkController.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle menu choices set the mode but leave handled false, so the superclass also sees them;
	 * repeat choices count as handled only when a playlist exists. Unhandled items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
		switch (menuItem.getItemId())
		{
		  case R.id.goto_current_track:
		  {
			String error = getString(R.string.no_current_track);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			break;
		  }
		  
		  case R.id.stop:
		  {
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
		                   null, this, audioService.getClass()); 
				startService(intent);
			}
			break;
		  }
		  
		  case R.id.shuffle_mode_on:
		  {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		  }
		  
		  case R.id.shuffle_mode_off:
		  {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		  }
		  
		  case R.id.repeat_mode_off:
		  {
			if (playlist != null)
			{
			  setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else handled = false;
			break;
		  }
		  
		  case R.id.repeat_mode_single:
		  {
			if (playlist != null)
			{
			  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else handled = false;
			break;
		  }
		  
		  case R.id.repeat_mode_all:
		  {
			if (playlist != null)
			{
			  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else handled = false;
			break;
		  }
		  
		  case R.id.refresh:
		  {
			// The scroll position is saved first so the refreshed list can return to it.
			saveListScroll();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		  }
		  
		  case R.id.share:
		  {
    		// Share prefers the service's now-playing text plus the current item's URL, then this
    		// playlist's current item, and finally the app name.
    		String shareText = "";
			if ((audioService != null) &&
					audioService.hasTrack())
			{
	    		String title = audioService.getNowPlayingText();
	    		if ((title != null) && (title.length() > 0) &&
	    				!title.equals(getString(R.string.no_track)))
	    		{
	    			shareText = getString(R.string.listening_to, title);
	    		}
	    		AudioItem item = audioService.getCurrentItem();
	    		if ((item != null) && item.hasUrl())
	    		{
	    			if (shareText.length() > 0) shareText += " ";
	    			shareText += item.uri;
	    		}
			}
			else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1))
			{
	    		AudioItem item = playlist.getCurrentItem();
	    		shareText = buildNowPlayingText(item);
			}
			if (shareText.length() == 0)
			{
				shareText = getString(
						R.string.listening_to,
						AppInfo.getAppName(this,
								statsId));
			}
      		Intent intent=new Intent(Intent.ACTION_SEND);
      		intent.setType("text/plain");
      		intent.putExtra(Intent.EXTRA_TEXT, shareText);
  			startActivity(intent); 

			break;
		  }
		  
		  default:
		  {
			handled = false;
		  }
		}
		if (!handled) handled = super.onOptionsItemSelected(menuItem);
		return handled;
	}

	/**
	 * Saves the list position on every pause, so a later refresh or recreation can return to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		saveListScroll();

		retainedInstance = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For the info dialog it fills each field and
	 * hides heading, divider and text of empty ones. For the progress dialog it starts the fetch
	 * for pendingTrack: a live stream's Shoutcast metadata, an asset's tags through AssetInfoTask
	 * or a normal file's through FileMetadataTask; the listener objects receive the results.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_SHOW)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0))
					{
					  titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(R.string.track_has_no_title);
					}
				}

				View label = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0))
				{
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)
						trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0))
				{
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)
						trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) &&
						(trackInfoYear.length() > 0))
				{
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) 
						    trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0))
				{
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)
						trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0))
				{
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
		    		        // Posting defers the scroll until after layout, when the ScrollView
		    		        // knows its content height.
		    		        scrollView.post(new Runnable() {
		    		            @Override
		    		            public void run() {
		    		                scrollView.scrollTo(0, trackInfoScrollY);
		    		            }
		    		        });
						}
					}
				}
				else
				{
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			final AudioItem item = pendingTrack;
			if (item != null)
			{
			  // A live stream whose URI equals lastBadHtml skips the fetch and shows its basic
			  // info with empty Shoutcast data.
			  if (item.type.isLiveStream())
			  {
				// Shoutcast item.
				if (hasTrackInfoChanged(item.uri))
				{
			      pendingTrack = item;
			      MetadataFetchTask shoutcastTask = new MetadataFetchTask(
			    		  new Audio460033PlaylistListener(this, item));
			      trackInfoTask = shoutcastTask;
				  shoutcastTask.execute(item.uri);
				}
				else showTrackInfo(item, ShoutcastInfo.empty());
			  }
			  else
			  {
			    pendingTrack = item;
			    TrackInfoCallback listener = new Audio460033LoadCallback(this, item);
				 if (item.isAsset()) // Asset file?
				 {
					 // Change the file Uri to prepend the correct folder.
					 AssetInfoTask assetTask = new AssetInfoTask(listener);
					 trackInfoTask = assetTask;
					 try {
					   String fileUri = item.uri;
					   // Assets sit under the playlist's folder, so a non-empty folder is
					   // prefixed: folder "music" and URI "a.mp3" open "music/a.mp3".
					   String prefix = (playlist != null) ? playlist.folder : null;
					   if ((prefix != null) && !"".equals(prefix))
					   {
					     fileUri = prefix + "/" + fileUri;
					   }
					   assetTask.execute(getAssets().openFd(fileUri));
					 }
			         catch (IOException e) // Unable to open the file.
			         {
				      // When the asset cannot be opened, the fetch is abandoned and basic info is
				      // shown from the UI thread.
				      e.printStackTrace();

				      // Fall back on the basic metadata.
					  trackInfoTask = null;
					  pendingTrack = null;
					  
			      	  // Run the following in the main UI thread to avoid problems.
			      	  if (handler != null)
			      	  {
			      		handler.post(new Audio460033ShowDefaultInfo(this, item));
			      	  }
		      	    }
				}
				else // Normal file?
				{
					FileMetadataTask fileTask = new FileMetadataTask(listener);
					trackInfoTask = fileTask;
					fileTask.execute(item.uri);
				}
			  }
			}
			else
			{
				// Run the following in the main UI thread to avoid problems.
				if (handler != null)
				{
					// With no track to fetch, such as after a restore without a pending item, the
					// progress dialog is closed with a toast.
					handler.post(new Audio460033TrackInfoFailure(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries for the saved shuffle and repeat modes each time the menu opens;
	 * an unknown repeat mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	  MenuItem shuffleOptionsMenu = menu.findItem(R.id.shuffle_mode);
	  if (shuffleOptionsMenu != null)
	  {
		SubMenu shuffleOptionsSubMenu = shuffleOptionsMenu.getSubMenu();
		if (shuffleOptionsSubMenu != null)
		{
	  	  MenuItem modeMenuItem = shuffleOptionsSubMenu.findItem(
	  			getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
	  					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	  	  if (modeMenuItem != null) modeMenuItem.setChecked(true);
		}
	  }

	  MenuItem repeatOptionsMenu = menu.findItem(R.id.repeat_mode);
	  if (repeatOptionsMenu != null)
	  {
		SubMenu repeatOptionsSubMenu = repeatOptionsMenu.getSubMenu();
		if (repeatOptionsSubMenu != null)
		{
	  	  MenuItem modeMenuItem = null;
	  	  int menuItemId = 0;
	  	  Playlist.RepeatMode repeatMode = getRepeatMode();
	  	  switch (repeatMode)
	  	  {
	  		default:
	  		case OFF:
	  		{
	  		  menuItemId = R.id.repeat_mode_off;
	  		  break;
	  		}
	  		  
	  		case ONE_TRACK:
	  		{
	  		  menuItemId = R.id.repeat_mode_single;
	  		  break;
	  		}
	  		  
	  		case ALL_TRACKS:
	  		{
	  		  menuItemId = R.id.repeat_mode_all;
	  		  break;
	  		}
	  	  }
		  modeMenuItem = repeatOptionsSubMenu.findItem(menuItemId);
	  	  if (modeMenuItem != null) modeMenuItem.setChecked(true);
		}
	  }

	  return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Answers the storage request made by requestPermissionThenSet, whose request code is the
	 * sound kind 1 to 3; a grant sets that sound for pendingItemIndex, while a denial or an empty
	 * result does nothing. Pending state is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		boolean handled = true;
		switch (requestCode)
		{
		  case 1:
		  {
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
			    setRingtoneOrSound(pendingItemIndex,
			    		RingtoneManager.TYPE_RINGTONE);
			}
			break;
		  }
		  
		  case 2:
		  {
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
			    setRingtoneOrSound(pendingItemIndex,
			    		RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		  }
		  
		  case 3:
		  {
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
			    setRingtoneOrSound(pendingItemIndex,
			    		RingtoneManager.TYPE_ALARM);
			}
			break;
		  }
		  
		  default:
		  {
			handled = false;
			break;
		  }
		}
		if (!handled)
		{
		  super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingPermissionId = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return from the background, an expandable playlist follows the manager's status: EXPANDED
	 * starts a new expansion, SAVED a load of a file at most a day old, and other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.reset();
		
			// Check the state of the playlist.
			PlaylistStatus status = Audio460033_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
			  startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog state and menu flags under the keys onCreate reads. The scroll position is
	 * written only while the info dialog shows, so otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", currentTitle);
	}
	
	/**
	 * Re-establishes what onStop tears down: binds AudioService with the START action unless a
	 * bind is done or pending, binds the cache service, registers the three local receivers, then
	 * redraws the player. This redraw may precede the connection, which redraws again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

	    if (!serviceBound && !serviceStarting)
	    {
			serviceStarting = true;
			Intent intent = new Intent(
					"com.cyrezo.mp3.audio.action.START", null,
		            this, AudioService.class); 
			intent.putExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
		    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (!cacheBound)
	    {
			// bindService reports whether binding began; storing that lets onStop unbind only a
			// real binding.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
	    }
	    
		if (audioReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.cyrezo.mp3.broadcast.STATE_CHANGED");
	        filter.addAction("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
	        filter.addAction("com.cyrezo.mp3.broadcast.POSITION_CHANGED");
	        filter.addAction("com.cyrezo.mp3.broadcast.TRACK_CHANGED");
	        filter.addAction("com.cyrezo.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
			  broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
		  IntentFilter filter = new IntentFilter("com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.cyrezo.mp3.SetRingtoneService.ERROR");
		  filter.addCategory(Intent.CATEGORY_DEFAULT);
		  ringtoneReceiver = new SetRingtoneReceiver();
		  if (ringtoneReceiver != null)
		  {
		    broadcastManager.registerReceiver(ringtoneReceiver, filter);
		  }
		}
		if (playlistReceiver == null)
		{
		  IntentFilter filter = new IntentFilter("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	      filter.addAction("com.cyrezo.mp3.Audio460033.PlaylistManager.broadcast.ERROR");
		  filter.addCategory(Intent.CATEGORY_DEFAULT);
		  playlistReceiver = new PlaylistManagerReceiver();
		  if (playlistReceiver != null)
		  {
		    broadcastManager.registerReceiver(playlistReceiver, filter);
		  }
		}


		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. Dropping the cached title
	 * view and seek bar makes the next updatePlayerUi look them up again and ends
	 * progressUpdater's chain.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Save the playlist to a file.
		if (playlistExpandable &&
				!Audio460033_PlaylistManager.isSavingOrExpanding(this))
		{
		  savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceStarting)
		{
			// serviceStarting covers a bind whose connection has not arrived yet; it still has to
			// be unbound.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		trackTitleView = null;
		seekBar = null; 
		
		stopRefreshAnimation();
	}
	
	/**
	 * On connection, takes the service from the LocalBinder, redraws the player and resumes
	 * blinking if paused on this playlist. It then reconciles lists: a non-empty service list that
	 * isSameAs this playlist replaces it, while a missing or empty service list is replaced by
	 * this one; a different non-empty list is left alone. Pending auto-play runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			// The reference may come back null, which every use below checks.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			 
		    // Ensure the player UI is in the correct state.
		    updatePlayerUi();
			  	    
			if ((audioService != null) && isPlaylistPlaying() &&
					(audioService.getState() ==
					    AudioService.PlaybackState.Paused))
			{
				if (blinkController != null) blinkController.start();
			}
			
			// If the AudioService has a playlist that contains items and it
			// is the same as the loaded one, use the service's playlist.
			if ((playlist != null) && (audioService != null))
			{
			  Playlist servicePlaylist = audioService.getPlaylist();
              if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
              {
            	if (playlist.isSameAs(servicePlaylist))
            	{
    				playlist = servicePlaylist;
    				audioService.startIndex = 0;
    				audioService.setAutoPlay(false);

	  		        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	  		        if (adapter != null)
	  		           	adapter.setPlaylist(servicePlaylist);
            	}
              }
              else
			  {
				audioService.setPlaylist(playlist);
    			audioService.startIndex = 0;
  				audioService.setAutoPlay(false);
			  }

			  if (autoPlayTrack >= 0)
			  {
	  			playTrackAt(autoPlayTrack);
	  			autoPlayTrack = -1;
			    autoPlayPending = false;
			  }
			  else if (autoPlayPending)
			  {
	  			playTrackAt(0);
	  			autoPlayPending = false;
			  }
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, makes audio_cache.dat the active cache file, folds Audio460033_cache.dat into
	 * it, then starts a CacheSyncTask to reconcile the playlist's cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.setActiveFile("audio_cache.dat");
			  
			// Merge any temporary cache files from previous runs.
			cacheService.mergeAndDelete("Audio460033_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Puts the seek bar and elapsed time back to zero, looking the bar up again if onStop cleared
	 * it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Applies the service's broadcasts only while it holds this activity's playlist, so events for
	 * another playlist are ignored. State changes set title, buttons and blinking and redraw the
	 * list; position changes move the seek bar; new now-playing text becomes the title, blank text
	 * showing no_track; error text replaces the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistPlaying())
			{
				if ("com.cyrezo.mp3.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.cyrezo.mp3.extra.STATE");
					intent.getIntExtra("com.cyrezo.mp3.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					AudioService.PlaybackState playbackState =
							AudioService.PlaybackState.valueOf(state);
					switch (playbackState)
					{
					  case Preparing:
					  {
						  if (audioService != null)
						  {
							  setTrackTitle(audioService.getNowPlayingText());
						  }
						  updatePlayPauseButtons(true);
						  startBlink();
					      if (seekBar != null)
					      {
					        seekBar.setProgress(0);
					      }
					      setCurrentTime("0:00");
						  break;
					  }
					  
					  case Stopped:
					  {
						  resetSeekBar();
						  updatePlayPauseButtons(false);
						  startBlink();
						  // If the track title isn't already set to "No track",
						  // set it to be blank.
						  if ((currentTitle != null) &&
								  !currentTitle.equals(getString(R.string.no_track)))
						  {
						    setTrackTitle("");
						  }
					      break;
					  }

					  case Playing:
					  {
						  updatePlayerUi();
						  updatePlayPauseButtons(true);
						  startBlink();
					      break;
					  }

					  case Paused:
					  {
						  updatePlayPauseButtons(false);
				  		  if (blinkController != null) blinkController.start();
					      break;
					  }
					  
					  default:
					  {
						  break;
					  }
					}
					
					// Refresh the list in case the metadata title has changed.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.cyrezo.mp3.broadcast.POSITION_CHANGED".equals(action))
				{
					  if (seekBar != null)
					  {
				        int seekPosition = intent.getIntExtra("com.cyrezo.mp3.extra.SEEK_POSITION", 0);
					    seekBar.setProgress(seekPosition);
					    setCurrentTime(TimeFormat.format(seekPosition));
					  }
				}
				else if ("com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newStatus = intent.getStringExtra(
					        "com.cyrezo.mp3.extra.NOW_PLAYING_TEXT");
					if ((newStatus == null) || (newStatus.length() == 0))
					{
						newStatus = getString(R.string.no_track);
					}
					else // Valid non-blank string.
					{
				      // A stopped service with a real title showing gets a blank title instead of
				      // the new text, matching the Stopped case above.
				      if ((audioService != null) &&
				    		  (audioService.getState() ==
								  AudioService.PlaybackState.Stopped) &&
						      (currentTitle != null) &&
							  !currentTitle.equals(getString(R.string.no_track)))
				      {
 		                newStatus = "";
				      }
				    }
			      	setTrackTitle(newStatus);	
				}
				else if ("com.cyrezo.mp3.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.cyrezo.mp3.broadcast.ERROR".equals(action))
				{
					String errorText = intent.getStringExtra(
							"com.cyrezo.mp3.extra.ERROR_MESSAGE");
					if (errorText != null)
					{
						setTrackTitle(errorText);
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


	/**
	 * A colour of -1 leaves the controls' background as it is; detailColor goes to
	 * applyThemeColors, where -1 means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int detailColor)
	{
		if (color != -1)
		{
		  this.toolbarColor = color;

		  LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
		  if (layout != null)
		  {
			layout.setBackgroundColor(this.toolbarColor);
		  }
		}

		applyThemeColors(detailColor);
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
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for it.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (cacheService != null) && (fileName != null) &&
				(fileName.length() > 0) &&
				new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Brings the cache states of the playlist's items in line with the
	 * cached files and the current playback.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Walks every playlist item on a background thread, stopping early when cancelled. For an
		 * item the cache knows, a cached flag without its file, or with caching disabled, is
		 * cleared, and a DOWNLOADED item gets the flag when its file exists, else state NONE. With
		 * the audio service bound, QUEUED items download when auto-download is on, a stale PLAYING
		 * or STREAMING item becomes STOPPED, and the playing item becomes STREAMING, PLAYING or
		 * PAUSED.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (cacheService != null))
			{
				boolean cacheEnabled = AutoCachePrefs.isAutoCacheEnabled();
				boolean autoDownload = AutoCachePrefs.isAutoDownloadEnabled();
				if (audioService != null)
				{
					boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead of
					// the service's current item.
					AudioItem playingItem = playingThisList ?
							audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean isPlayingItem = item.matches(playingItem);
						if (cacheService.hasItem(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.cached)
							{
								// Example: flag set and caching enabled but the file deleted, so
								// the flag is cleared and changed becomes true.
								if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName)))
								{
									cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && isCachedFilePresent(cacheItem.fileName))
								{
									cacheService.setItemFlag(uri, true);
								}
								else
								{
									cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									cacheService.downloadFile(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!playingThisList || !isPlayingItem))
							{
								cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (playingThisList && isPlayingItem)
						{
							CacheItem.CacheState newState;
							if (audioService.isPlaying())
							{
								newState = audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							{
								// A stopped service leaves the playing row's state untouched.
								if (!audioService.isPaused()) continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							cacheService.setItemState(uri, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service only the cached-flag and DOWNLOADED checks run.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						if (cacheService.hasItem(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.cached)
							{
								if (cacheEnabled && isCachedFilePresent(cacheItem.fileName))
								{
									continue;
								}
								cacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cacheEnabled && isCachedFilePresent(cacheItem.fileName))
								{
									cacheService.setItemFlag(uri, true);
								}
								else
								{
									cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; redraws the list only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
