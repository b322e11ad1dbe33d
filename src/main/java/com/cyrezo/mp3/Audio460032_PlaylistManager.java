/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. A LOAD reads a file through PlaylistLoader and rejects it as STALE
 * when its timestamp falls outside the allowed age. An EXPAND builds a larger playlist from the
 * static shared playlist plus four resource string arrays through PlaylistExpander, and can save
 * the result afterwards. A SAVE writes the shared playlist. Each status change is written to
 * private preferences so the static helpers can read it without a service instance, and a CANCEL
 * is acted on at once from onStartCommand.
 */
package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrezo.mp3.Playlist.PlaylistExpander;
import com.cyrezo.mp3.Playlist.PlaylistLoader;
import com.cyrezo.mp3.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460032_PlaylistManager extends IntentService {

	
	/**
	 * This holds the last status passed to setStatus. broadcastError and the not-loaded broadcast
	 * read it, so setStatus has to run before them. The fields are volatile because onStartCommand
	 * runs on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * This is static so it outlives each service instance. It is replaced after a successful load
	 * or expand, and it is what EXPAND and SAVE act on, so one of those or setSharedPlaylist has
	 * to come first.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio460032_PlaylistManager() {
		super("Audio460032_PlaylistManager");
	}


	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// preferences are named after the action prefix without its trailing dot
		SharedPreferences settings = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		
		// An absent key gives UNKNOWN. A stored string that is not a PlaylistStatus constant name
		// would make valueOf throw IllegalArgumentException.
		return (settings != null && settings.contains("STATUS"))
				? PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
						: PlaylistStatus.UNKNOWN;
	}
	

	/**
	 * The trailing dot matters. Actions and broadcasts are appended to it, and the preferences
	 * name strips it, giving "com.cyrezo.mp3.Audio460032.PlaylistManager".
	 */
	public static String getActionPrefix()
	{
		return "com.cyrezo.mp3.Audio460032.PlaylistManager.";
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist skip its age test. An intent without the extra instead
	 * falls back to onHandleIntent's one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio460032_PlaylistManager.class);

		loadIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);

		// max age of 0 disables the staleness check
		loadIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}	
	

	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
		

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	
	
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", status);
	}


	private void saveStatus(String key, PlaylistStatus status)
	{
		// This has to match the name getStatus derives, or the static helpers would read a
		// different preferences file.
		String prefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);
		SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Cancel is handled here because onHandleIntent runs queued intents one at a time, so
			// it would only see CANCEL after the load or expand it is meant to stop. The intent is
			// still passed to super and queued, but onHandleIntent has no branch for it.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				Intent broadcastIntent;
				String filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one
				// day.
				long maxAgeMillis = intent.getLongExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);							

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING. It
					// returns null with the status left at LOADING only when the loader was
					// cancelled.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// loading was cancelled, so ignore this result
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// STATUS may be NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The receiver learns the reason only from this extra, because the action
						// is the same for every failure.
						broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} //end if LOAD intent
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Intent broadcastIntent;
				Playlist expandedPlaylist = null, playlist = sharedPlaylist;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				// Each id defaults to 0, which is never a valid resource id, so getStringArray
				// would throw Resources.NotFoundException. Callers must supply all four ids.
				int filesResId		= intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId		= intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId	= intent.getIntExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String mergeFilename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
				// A missing filename is null, which passes the "" test. The save then still runs,
				// and savePlaylist turns it into ERROR_SAVING plus an error broadcast.
				boolean nextSave = !"".equals(mergeFilename) &&
					intent.getBooleanExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{
						expander = new PlaylistExpander(playlist.id, playlist.name);
						
						if (expander != null)
						{
							// The four arrays are passed to addTracks together, so their entries
							// presumably line up by index.
							String[] files		= resources.getStringArray(filesResId);
							String[] titles		= resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes	= resources.getStringArray(trackTypesResId);
	
							// just copy existing values
							expander.key = playlist.folder;
							expander.creator = playlist.creator;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.info = playlist.info;
							
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// expansion was cancelled, so ignore this result
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// The service is notified before the broadcast, so receivers reacting to
					// PLAYLIST_EXPANDED find it already updated.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				
					if (expandedPlaylist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving comes after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (nextSave)
					{
						savePlaylist(expandedPlaylist, mergeFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} //end if EXPAND intent
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME");
				// The shared playlist may be null, and savePlaylist reports that as ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}

	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null)
		{
			try {
				// The time is taken before load, so time spent reading does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load returns null without a status change. onHandleIntent then sees
				// loader.isCancelled() and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				long ageMillis = now - loader.timestamp; 
				
				// For example, with maxAgeMillis 86,400,000 and a file stamped two days ago, the
				// age is 172,800,000, which is over the limit, so the result is STALE. A timestamp
				// later than now gives a negative age and is also STALE. A maxAgeMillis of 0 or
				// less skips the test.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, so onDestroy looks at this saver, and it leaves it
			// alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever the field holds now, so callers set a specific error status
		// first. The filename and id extras are added only when they are non-null.
		broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public void onDestroy()
	{
	    // A load in progress is cancelled when the service is destroyed, but a save is not, so a
	    // write is not cut off partway.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;

	    if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

}
