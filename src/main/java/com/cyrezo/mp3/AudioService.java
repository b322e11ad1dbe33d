package com.cyrezo.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrezo.mp3.Playlist.AdvanceReason;
import com.cyrezo.mp3.Playlist.RepeatMode;
import com.cyrezo.mp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The shared player. The audio screens bind it (a LocalBinder) to hand it their playlist and read its
 * state, and start it with the actions below to play, pause, stop and skip. It plays through
 * MediaPlayer, reports through local broadcasts, and shows a foreground notification with the
 * controls while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The names are sent as the STATE extra, and the screens read them back with valueOf.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_START = "com.cyrezo.mp3.audio.action.START";
    static final String ACTION_PLAY = "com.cyrezo.mp3.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.cyrezo.mp3.audio.action.PAUSE";
    static final String ACTION_STOP = "com.cyrezo.mp3.audio.action.STOP";
    static final String ACTION_PREV = "com.cyrezo.mp3.audio.action.PREV";
    static final String ACTION_NEXT = "com.cyrezo.mp3.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.cyrezo.mp3.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.cyrezo.mp3.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.cyrezo.mp3.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyrezo.mp3.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.cyrezo.mp3.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.cyrezo.mp3.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.cyrezo.mp3.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.cyrezo.mp3.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.cyrezo.mp3.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.cyrezo.mp3.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cyrezo.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.cyrezo.mp3.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.cyrezo.mp3.broadcast.ERROR";

    /**
     * The cache file the screens make active in AudioCacheService; a track downloaded there is
     * played from its file.
     */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static hooks.
     */
    private static AudioService instance;

    /**
     * Track index that a deferred PLAY (one whose playlist is not loaded here) starts once its
     * playlist arrives. The screens clear it when they hand over their own list.
     */
    public int startIndex;
    private boolean autoPlay;
    private String pendingPlaylistId;

    private LocalBroadcastManager broadcaster;
    private Handler handler;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Called by a playlist manager when it has read a playlist file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        playWhenPending(playlist);
    }

    /**
     * Called by a playlist manager when it has expanded a playlist from its resources.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        playWhenPending(playlist);
    }

    /**
     * The managers call from their worker thread; the player is only touched on the main thread.
     */
    private static void playWhenPending(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                advance(AdvanceReason.MANUAL);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY that names another playlist than the one held here (the deferred play after a
     * download) asks that playlist's manager to load it and plays when the list arrives.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            startIndex = index;
            autoPlay = true;
            pendingPlaylistId = playlistId;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(getString(R.string.unable_to_play_track, playlistId));
                }
            }
        } else {
            play(index);
        }
    }

    /**
     * A paused track resumes, a loaded or loading one goes on, any other index starts anew.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (state != PlaybackState.Stopped && currentItem.uri.equals(item.uri)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * An asset is opened in the playlist's asset folder, a track downloaded to the cache plays
     * from its file, anything else from its path or URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String cachedPath = getCachedPath(item.uri);
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        } else if (cachedPath != null) {
            player.setDataSource(cachedPath);
        } else {
            streaming = item.hasUrl();
            player.setDataSource(item.uri);
        }
    }

    /**
     * The cached file of a URL, or null when it is not downloaded.
     */
    static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isDownloaded(url)) {
            String path = cache.getPath(url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides the next track by its repeat and shuffle modes.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        advance(AdvanceReason.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
    }

    /**
     * After the last track an ended one leaves no track current (unless repeating), and the
     * player stops.
     */
    private void advance(AdvanceReason reason) {
        if (playlist != null) {
            playlist.advance(reason);
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void fail() {
        String title = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * The title, the controls for the current state, and a tap that opens the app.
     */
    private Notification buildNotification() {
        boolean playing = state != PlaybackState.Paused;
        Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(getPackageName()).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(playing)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous), actionIntent(ACTION_PREV))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_action_pause : R.string.audio_action_play),
                        actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next), actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), actionIntent(ACTION_STOP))
                .build();
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    // ============================================================
    // The bound API used by the screens
    // ============================================================

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track in progress goes on; the list only decides what comes next.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a deferred PLAY starts by itself once its playlist arrives.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * True while nothing is loaded, playing or paused, so a screen may start a track without
     * cutting a session short.
     */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * A prepared track (playing or paused), whose duration and position are known.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The track comes from the network, not from an asset or the cache.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title (its URL when it has none), empty when there is no track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Milliseconds into the track, -1 without a prepared track.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, -1 without a prepared track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
