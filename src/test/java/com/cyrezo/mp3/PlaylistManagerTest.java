/*
 * Drives Audio460021_PlaylistManager directly through onStartCommand with LOAD, SAVE, EXPAND and
 * CANCEL intents, and checks each job's outcome in three places: the local broadcast it answers
 * with, the status readStatus returns, and the manager's static current playlist. run records how
 * many broadcasts have arrived, starts the job, and then await polls until one more has come,
 * idling the main looper so that queued broadcasts reach the recorder. setUp clears shared static
 * state before each test, and tearDown destroys the service. The expansion tests either serve
 * stubs/web on StaticWebServer's default port, or hold that port with a socket that never answers.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's jobs, run as the screens start them: intents to Audio460021's manager,
 * answered by local broadcasts and the stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Requests are named PREFIX + "action." + name and answers PREFIX + "broadcast." + name; every
     * extra key is EXTRA + name, for example EXTRA + "FILENAME".
     */
    static final String PREFIX = "com.cyrezo.mp3.Audio460021.PlaylistManager.";
    static final String EXTRA = "com.cyrezo.mp3.PlaylistManager.extra.";
    /**
     * Kept in the app's private file storage (openFileOutput), where the tests write it and the
     * manager reads and writes it.
     */
    static final String FILE = "Audio460021_playlist.json";

    /**
     * Every recorded answer, in arrival order; an index into this list is how run and await find
     * the broadcast belonging to one job.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private ServiceController<Audio460021_PlaylistManager> controller;
    /**
     * Raised before each onStartCommand, so every start gets its own id, as the system would give.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Screens opened by earlier tests would still receive (and change) this test's playlists.
        ScreenTestSupport.resetLocalBroadcasts();
        // The five answer actions the manager's jobs end with; any other broadcast is not
        // recorded.
        List<String> actions = new ArrayList<>();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(PREFIX + "broadcast." + name);
        }
        ScreenTestSupport.recordBroadcasts(app, received, actions.toArray(new String[0]));
        // The current playlist is static, so it would otherwise carry over from the previous test;
        // for example, a SAVE with nothing loaded would then succeed.
        Audio460021_PlaylistManager.setCurrentPlaylist(null);
        // The service is only created here; each test hands it jobs through onStartCommand.
        controller = Robolectric.buildService(Audio460021_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * An explicit intent to the manager class; the FILENAME extra is added only when filename is
     * non-null, since CANCEL carries none.
     */
    static Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(), Audio460021_PlaylistManager.class);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the job as startService would and waits for the broadcast that ends it. */
    Intent run(Intent intent) throws InterruptedException {
        // The size is taken before the start, so the answer to this job is the broadcast at that
        // index even if later jobs answer after it.
        int before = received.size();
        controller.get().onStartCommand(intent, 0, ++startId);
        return await(before);
    }

    /** The broadcast at index, once it has come (the manager works on its own thread). */
    Intent await(int index) throws InterruptedException {
        // Up to 1000 passes of 10 ms, which is about ten seconds; the main looper is idled on each
        // pass so that broadcasts posted there are delivered.
        for (int i = 0; i < 1000 && received.size() <= index; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no broadcast " + index, received.size() > index);
        return received.get(index);
    }

    /**
     * addTracks pairs its four arrays by position: file i, title i, description i and type i make
     * track i. There is one track for each of the asset, url and stream types.
     */
    static Playlist sample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.cyrezo.mp3.Audio460021", "Tones");
        // Checked after a round trip as the loaded playlist's folder.
        expander.key = "Audio460021/playlist_2";
        expander.creator = "Cyrezo";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.addTracks(
                new String[]{"morning.wav", "http://127.0.0.1:18080/a.mp3", "http://127.0.0.1:18080/station"},
                new String[]{"Morning", "Remote", "Radio"},
                new String[]{"first", "second", "third"},
                new String[]{"asset", "url", "stream"}).build();
    }

    /**
     * Writes raw text as UTF-8, replacing the file, so the tests can feed the manager files whose
     * timestamp or content they choose.
     */
    void writeFile(String text) throws Exception {
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadReadsAFreshFileAndHandsItOn() throws Exception {
        Playlist saved = sample();
        // PlaylistLoader.save stamps the file, so the LOAD below sees it as fresh.
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        Intent result = run(intent("LOAD", FILE));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", result.getAction());
        assertEquals("com.cyrezo.mp3.Audio460021", result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio460021_PlaylistManager.readStatus(app));
        Playlist loaded = Audio460021_PlaylistManager.getCurrentPlaylist();
        // Beyond isSameAs, the folder, creator, repeat mode, description and each track's type are
        // checked one by one after the round trip.
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Audio460021/playlist_2", loaded.folder);
        assertEquals("Cyrezo", loaded.creator);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(1).isCacheable());
        assertTrue(loaded.getItem(2).type.isLiveStream());
        assertEquals("second", loaded.getItem(1).description);
    }

    @Test
    public void loadTurnsDownAStaleOrFutureFileUnlessMaxAgeIsZero() throws Exception {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
        long day = 86400000L;
        // The timestamp is two days back; the intent carries no MAX_AGE_MILLISECS extra, and the
        // manager answers NOT_LOADED with STALE, so its default limit is under two days.
        writeFile("{\"timestamp\":" + (System.currentTimeMillis() - 2 * day) + ",\"playlist\":{\"id\":\"old\",\"tracks\":[]}}");
        Intent stale = run(intent("LOAD", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // The test expects the same two-day-old file to load through createLoadIntent.
        Intent anyAge = run(Audio460021_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", anyAge.getAction());
        assertEquals("old", Audio460021_PlaylistManager.getCurrentPlaylist().id);

        // The timestamp is one day ahead, so the file's age is −1 day. It is still refused as
        // STALE under a two-day limit, which means a future timestamp fails regardless of the
        // limit.
        writeFile("{\"timestamp\":" + (System.currentTimeMillis() + day) + ",\"playlist\":{\"id\":\"new\",\"tracks\":[]}}");
        Intent future = run(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 2 * day));
        assertEquals("STALE", future.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAMissingOrBrokenFileIsNotLoaded() throws Exception {
        // Nothing has written FILE yet in this test, so the answer is NOT_FOUND rather than an
        // error.
        Intent missing = run(intent("LOAD", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Text that is not JSON gives ERROR_LOADING, and the same status is also stored.
        writeFile("not json");
        Intent broken = run(intent("LOAD", FILE));
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio460021_PlaylistManager.readStatus(app));

        // An empty file is treated like a broken one, not like a missing one.
        writeFile("");
        assertEquals("ERROR_LOADING", run(intent("LOAD", FILE)).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio460021_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsTheError() throws Exception {
        // setUp cleared the current playlist, so a SAVE with nothing to save answers ERROR with
        // ERROR_SAVING.
        Intent none = run(intent("SAVE", FILE));
        assertEquals(PREFIX + "broadcast.ERROR", none.getAction());
        assertEquals("ERROR_SAVING", none.getStringExtra(EXTRA + "STATUS"));

        Audio460021_PlaylistManager.setCurrentPlaylist(sample());
        Intent result = run(intent("SAVE", FILE));

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", result.getAction());
        assertEquals(FILE, result.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio460021_PlaylistManager.readStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // A fresh loader reads the stored timestamp back; being within a minute of now shows that
        // the save stamps the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertTrue(loader.toPlaylist(app).isSameAs(sample()));
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(app, FILE);
        // Started without run, which would wait for a broadcast; the test expects the following
        // LOAD to end as CANCELLED_LOADING with no playlist set.
        controller.get().onStartCommand(intent("CANCEL", null), 0, ++startId);

        Intent result = run(intent("LOAD", FILE));

        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("CANCELLED_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, Audio460021_PlaylistManager.getCurrentPlaylist());
    }

    /** The EXPAND request as Audio460021 sends it, after handing over its seed playlist. */
    static Intent expandIntent(boolean save) {
        // The seed holds only the key, the load mode and the id; the tracks come from the four
        // resource arrays named in the intent's extras.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        seed.key = "Audio460021/playlist_2";
        seed.loadMode = Playlist.LoadMode.AUTOMATIC;
        seed.playlistId = "com.cyrezo.mp3.Audio460021";
        // Placed as the current playlist before the EXPAND intent is built, since the test reads
        // the expanded result back from there.
        Audio460021_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent intent = intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio460021_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio460021_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio460021_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio460021_track_types);
        // Without SAVE_AFTER_EXPANDING, the expansion writes no file (checked in the next test).
        return save ? intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true) : intent;
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSavesTheResult() throws Exception {
        HttpServer server = StaticWebServer.start(new File("stubs/web"), StaticWebServer.DEFAULT_PORT);
        // The audio service waits to play the fifth track of this playlist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The audio service is started on the fifth track (index 4) of the playlist id before any
        // expansion has happened; after expansion, its now-playing text becomes that track's
        // title.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.withIntent(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 4)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "com.cyrezo.mp3.Audio460021")).startCommand(0, 1);
        try {
            Intent expanded = run(expandIntent(true));
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            assertEquals("com.cyrezo.mp3.Audio460021", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = Audio460021_PlaylistManager.getCurrentPlaylist();
            // The five tracks of the expanded result; index 4 is the fifth.
            assertEquals(5, playlist.size());
            assertEquals("Audio460021/playlist_2", playlist.folder);
            assertEquals("http://127.0.0.1:18080/Audio460021/dusk_tone.wav", playlist.getUri(4));
            assertEquals("Dusk Tone", playlist.getItem(4).title);

            // The save is reported as the broadcast right after PLAYLIST_EXPANDED, so the test
            // waits for the next index instead of starting another job.
            Intent saved = await(received.indexOf(expanded) + 1);
            assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
            assertEquals(PlaylistStatus.SAVED, Audio460021_PlaylistManager.readStatus(app));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, FILE);
            assertTrue(loader.toPlaylist(app).isSameAs(playlist));
            assertEquals("Dusk Tone", audio.get().getNowPlayingText());
        } finally {
            // Stopping the server and the audio service here keeps the port and the player from
            // leaking into later tests, even when an assertion fails.
            server.stop(0);
            audio.destroy();
        }
    }

    @Test
    public void expandWithoutSaveWritesNoFileAndAFailedFetchIsAnError() throws Exception {
        HttpServer server = StaticWebServer.start(new File("stubs/web"), StaticWebServer.DEFAULT_PORT);
        try {
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", run(expandIntent(false)).getAction());
            assertEquals(PlaylistStatus.EXPANDED, Audio460021_PlaylistManager.readStatus(app));
            assertFalse(app.getFileStreamPath(FILE).exists());
        } finally {
            server.stop(0);
        }

        // The server has now stopped, so the fetch fails: the answer is ERROR with
        // ERROR_EXPANDING, and nothing is written even though saving was asked for.
        Intent error = run(expandIntent(true));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aCancelBeforeAnExpansionEndsItWithOneReport() throws Exception {
        // Three starts are queued back to back without waiting. The cancel ends the expansion
        // behind it with a single ERROR report, while the SAVE after it still runs and saves the
        // seed that expandIntent set.
        int before = received.size();
        controller.get().onStartCommand(intent("CANCEL", null), 0, ++startId);
        controller.get().onStartCommand(expandIntent(false), 0, ++startId);
        controller.get().onStartCommand(intent("SAVE", FILE), 0, ++startId);

        assertEquals("CANCELLED_EXPANDING", await(before).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", await(before + 1).getAction());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheWeb() throws Exception {
        // The socket is bound on loopback at the default port with a backlog of 1; it accepts the
        // manager's request but never replies, so the expansion blocks on reading.
        ServerSocket silent = new ServerSocket(StaticWebServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress());
        try {
            int before = received.size();
            controller.get().onStartCommand(expandIntent(true), 0, ++startId);
            // Blocks until the manager connects.
            Socket request = silent.accept();
            // Once the request has come, the manager waits for an answer that never comes.
            new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
            // Sent while the manager is still blocked waiting for the reply.
            controller.get().onStartCommand(intent("CANCEL", null), 0, ++startId);

            Intent cancelled = await(before);
            // The request is closed only after the answer has arrived, so the cancel alone is what
            // ended the wait.
            request.close();
            assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
            assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
            assertFalse(app.getFileStreamPath(FILE).exists());
        } finally {
            silent.close();
        }
    }
}
