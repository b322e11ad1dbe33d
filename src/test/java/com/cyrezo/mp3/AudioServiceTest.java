/*
 * Runs AudioService under Robolectric's media player, bound as a screen binds it and then
 * commanded through start Intents. It checks the state the service reports, the state, error and
 * now-playing broadcasts it sends, and its foreground notification. Setup makes every track last
 * 1000 ms, so advancing the main looper by that much ends the current track. Playlists are built
 * from asset names, paths or URLs. In one test a playlist saved to JSON reaches the service
 * through the playlist manager, which is started by the PendingIntent carried on the play request.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.cyrezo.mp3.AudioService.PlaybackState;
import com.cyrezo.mp3.Playlist.RepeatMode;
import com.cyrezo.mp3.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Each start command gets the next id, as the system numbers them.
     */
    private int startId;

    @Before
    public void bindAsAScreenDoes() {
        // Every track lasts one second and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ScreenTestSupport.recordBroadcasts(app, broadcasts, AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_ERROR, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind returns a LocalBinder whose serviceRef holds the service object the tests call
        // directly.
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(bind)).serviceRef.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = new File(files[i]).getName();
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.key = "Audio460021/playlist_2";
        // No type given: each one is told from the name (an asset), path or URL.
        return expander.addTracks(files, titles, titles, new String[0]).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends the action without EXTRA_TRACK_INDEX.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        // Drains the main looper so the work the command posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToTheEnd() {
        // 1000 ms is the duration every track gets in setup, so the current track reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Returns the EXTRA_STATE of the latest state broadcast, or null if none was sent.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return state;
    }

    @Test
    public void playsPausesSkipsAndStopsATwoTrackPlaylist() {
        service.setPlaylist(playlist("list", "morning_tone.wav", "evening_tone.wav"));
        // morning_tone.wav has no path or scheme, so it is taken as an asset and does not stream.
        send(service.getPlayAction(), 0);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastState());
        assertEquals("morning_tone.wav", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, notification.actions.length);

        // 400 ms into the one-second track, so the pause lands inside it, before its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        // Resuming without a track index continues from the paused position.
        assertEquals(pausedAt, service.getPosition());

        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("evening_tone.wav", service.getCurrentItem().title);
        send(service.getPrevAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After stop no track is loaded and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", lastState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffleMode() {
        Playlist list = playlist("list", "/music/one.mp3", "/music/two.mp3", "/music/three.mp3");
        service.setPlaylist(list);
        // Index 2 is the last track; with the repeat mode left unset, its end stops playback.
        send(service.getPlayAction(), 2);
        playToTheEnd();
        assertEquals(PlaybackState.Stopped, service.getState());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 1 instead of advancing.
        send(service.getPlayAction(), 1);
        playToTheEnd();
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        send(service.getPlayAction(), 2);
        playToTheEnd();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.shuffle();
        for (int track = 0; track < 3; track++) {
            // The expected successor comes from advancing the list itself and then restoring the
            // index. The service's own advance at track end must land on the same index, which
            // relies on advance giving the same result when repeated from the same place in the
            // shuffled order.
            int playing = list.getCurrentIndex();
            list.advance(Playlist.AdvanceReason.AUTOMATIC);
            int next = list.getCurrentIndex();
            list.setCurrentIndex(playing);
            playToTheEnd();
            assertEquals(next, list.getCurrentIndex());
            assertEquals(list.getItem(next), service.getCurrentItem());
        }
    }

    @Test
    public void anUnplayableTrackSendsError() {
        // Robolectric's player throws this IOException when the path is set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/broken.mp3"), new IOException("unreadable"));
        service.setPlaylist(playlist("list", "/music/broken.mp3"));
        send(service.getPlayAction(), 0);
        // The error must be the last broadcast recorded once the command has been handled.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        // The message is the unable_to_play_track string formatted with the track's file name.
        assertEquals(app.getString(R.string.unable_to_play_track, "broken.mp3"), error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aDeferredPlayLoadsItsPlaylistThenPlaysTheCachedFile() throws IOException {
        File cached = new File(app.getCacheDir(), "remote.mp3");
        cached.createNewFile();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath("http://127.0.0.1/remote.mp3", cached.getPath());
        cache.setDownloaded("http://127.0.0.1/remote.mp3", true);
        // Registered under AudioService.CACHE_FILE, so the remote URL can be resolved to the local
        // file.
        AudioCacheService.putCache(AudioService.CACHE_FILE, cache);
        // Streaming it would fail: only the cached file plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/remote.mp3"), new IOException("offline"));
        // A playlist with another id is current, so the play request for
        // com.cyrezo.mp3.Audio460021 cannot be served from it.
        service.setPlaylist(playlist("other", "/music/one.mp3"));
        Playlist saved = playlist("com.cyrezo.mp3.Audio460021", "/music/one.mp3", "http://127.0.0.1/remote.mp3");
        new Playlist.PlaylistLoader(saved).save(app, "Audio460021_playlist.json");

        Intent load = Audio460021_PlaylistManager.createLoadIntent(app, "Audio460021_playlist.json");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "com.cyrezo.mp3.Audio460021")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
        // Index 1 is the remote track; until the playlist arrives, the service stays stopped.
        controller.withIntent(play).startCommand(0, ++startId);
        assertTrue(service.isStopped());

        // The manager reads the file and hands the playlist to the waiting service.
        Intent started = shadowOf(app).getNextStartedService();
        // getNextStartedService yields the load Intent sent through the PendingIntent, and
        // handleIntent runs it on the test thread.
        Robolectric.buildIntentService(Audio460021_PlaylistManager.class, started).create().handleIntent();
        // Draining the main looper lets the service act on the delivered playlist before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("com.cyrezo.mp3.Audio460021", service.getPlaylist().id);
        // remote.mp3 is the title taken from the URL's last segment.
        assertEquals("remote.mp3", service.getNowPlayingText());
        assertFalse(service.isStreaming());
    }
}
