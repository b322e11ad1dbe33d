package com.cyrezo.mp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * What Audio460019 and Audio460020 share: the list comes from the screen's playlist manager (LOAD,
 * EXPAND from the track arrays when nothing was loaded, SAVE), a tapped row plays through
 * AudioService, and a row's context menu shows the track's info through the screen's callbacks
 * PlaylistListener, LoadCallback, ShowDefaultInfo and TrackInfoFailure, which reach the fields and
 * steps below.
 */
abstract class ManagedPlaylistActivity extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /** The manager's playlist file, e.g. "Audio460019_playlist.json". */
    abstract String playlistFile();

    /** The screen's title, asset folder and its four track arrays (files, titles, descriptions, types). */
    abstract int titleRes();

    abstract String folder();

    abstract int[] trackArrays();

    /** The screen's own playlist manager. */
    abstract Class<?> managerClass();

    abstract Intent loadIntent();

    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract boolean isManagerLoading();

    abstract boolean isManagerSaving();

    /**
     * The screen's callbacks PlaylistListener (stream status), LoadCallback (tags),
     * ShowDefaultInfo (own text), TrackInfoFailure (failure).
     */
    abstract MetadataFetchTask.ItemListener statusListener(AudioItem item);

    abstract TrackInfoCallback tagsCallback(AudioItem item);

    abstract Runnable defaultInfo(AudioItem item);

    abstract Runnable failure();

    volatile String lastBadHtml;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean trackInfoAvailable;

    Playlist playlist;
    AudioService audioService;
    TrackInfoLoader<?, ?> infoTask;
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
        }

        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                playlist = currentPlaylist();
                recyclerView.setAdapter(new PlaylistAdapter(ManagedPlaylistActivity.this, ManagedPlaylistActivity.this,
                        ManagedPlaylistActivity.this, playlist, R.layout.audio_list_row));
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes());
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        String prefix = actionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // A load or expansion already running reports to this receiver too.
        if (!isManagerLoading()) {
            startService(loadIntent());
        }
        bindService(new Intent("com.cyrezo.mp3.audio.action.START", null, this, AudioService.class),
                playerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The playlist skeleton goes into the manager's slot; the manager fills it from the track
     * arrays and saves it.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = folder();
        expander.playlistId = getClass().getName();
        setCurrentPlaylist(expander.build());
        Intent intent = new Intent(actionPrefix() + "action.EXPAND", null,
                this, managerClass());
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILES_RES_ID", trackArrays()[0]);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TITLES_RES_ID", trackArrays()[1]);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackArrays()[2]);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackArrays()[3]);
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", playlistFile());
        intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The shown list (the manager's current one) is saved, unless the manager is busy with it.
        if (playlist != null && !isManagerSaving()) {
            Intent intent = new Intent(actionPrefix() + "action.SAVE", null,
                    this, managerClass());
            intent.putExtra("com.cyrezo.mp3.PlaylistManager.extra.FILENAME", playlistFile());
            startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(playerConnection);
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.cyrezo.mp3.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Track info: a live stream's Shoutcast status (unless its status page was bad last time), or
     * the tags of an asset; dialog 3 shows while they are fetched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = menuItem.getGroupId() == 6 ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        showDialog(3);
        if (item.type.isLiveStream()) {
            if (item.uri.equals(lastBadHtml)) {
                handler.post(defaultInfo(item));
            } else {
                MetadataFetchTask task = new MetadataFetchTask(statusListener(item));
                infoTask = task;
                task.execute(item.uri);
            }
        } else {
            AssetInfoTask task = new AssetInfoTask(tagsCallback(item));
            try {
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                infoTask = task;
            } catch (IOException e) {
                handler.post(failure());
            }
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if (dialogId == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // A cancelled lookup shows nothing.
            progress.setOnCancelListener(dialog -> {
                if (infoTask != null) {
                    infoTask.cancel(true);
                }
            });
            return progress;
        }
        if (dialogId == 2) {
            View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            ((TextView) view.findViewById(R.id.title_text)).setText(trackTitle);
            showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, null);
            showField(view, R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
            showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
            showField(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackLocation);
            return new AlertDialog.Builder(this)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * A field's heading, line and text show only when it has a value.
     */
    static void showField(View view, int headingId, int lineId, int textId, String value) {
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) view.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * A live stream's Shoutcast status as track info; the empty status (no status page) leaves
     * only the item's own text.
     */
    static void showShoutcastInfo(ManagedPlaylistActivity activity, AudioItem item, ShoutcastInfo info) {
        activity.removeDialog(3);
        finishTrackInfoFetch(activity);
        String lines = System.getProperty("line.separator");
        activity.trackTitle = info.getSongTitle().length() > 0
                ? item.title + lines + lines + info.getSongTitle() : item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = info == ShoutcastInfo.empty() ? "" : activity.getString(
                info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lines + activity.getString(R.string.metadata_current_listeners, info.currentListeners,
                        info.uniqueListeners)
                + lines + activity.getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lines + activity.getString(R.string.metadata_max_listeners, info.maxListeners)
                + lines + activity.getString(R.string.metadata_bitrate, info.bitrate);
        activity.trackLocation = item.description;
        fillInMissingTitle(activity);
        activity.trackInfoAvailable = true;
        dismissTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    /**
     * The lookup is over.
     */
    static void finishTrackInfoFetch(ManagedPlaylistActivity activity) {
        activity.infoTask = null;
    }

    /**
     * The fields are set: a track without a title says so.
     */
    static void fillInMissingTitle(ManagedPlaylistActivity activity) {
        if (TextUtils.isEmpty(activity.trackTitle)) {
            activity.trackTitle = activity.getString(R.string.track_has_no_title);
        }
    }

    /**
     * The info dialog of an earlier track is dropped, so dialog 2 is built from the new fields.
     */
    static void dismissTrackInfoDialog(ManagedPlaylistActivity activity) {
        activity.removeDialog(2);
    }
}
