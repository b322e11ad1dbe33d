/*
 * Drives AudioCacheService the way a screen does: it binds to the service for direct calls and
 * starts it with action Intents. Results are checked through the broadcasts it sends, the item
 * states it reports and the files it writes. setUp clears the static cache maps and starts a local
 * HTTP server over a temporary folder, with an extra /slow/ path that stalls mid-transfer. It also
 * records six cache broadcast actions into one list. Tests wait on that list or on item states
 * through the system helper, which also runs the services the app starts, and tearDown opens the
 * stall gate before stopping the server.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrezo.mp3.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Caching through AudioCacheService as a screen drives it (binding and Intents); the test plays
 * the system's part by running each service the app starts. Tracks come from the web stand-in
 * (stubs/server StaticWebServer) on 127.0.0.1 serving a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every cache broadcast action; setUp and broadcast() append a suffix such as
     * DOWNLOADED.
     */
    private static final String BROADCAST = "com.cyrezo.mp3.AudioCache.broadcast.";
    /**
     * Prefix of the extra keys read from broadcasts and put on start Intents, for example EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.cyrezo.mp3.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private File webRoot;
    /**
     * The /slow/ handler waits on this after its first 1000 bytes. A latch cannot be closed again,
     * so once counted down every later slow response also runs straight through.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /** Plays the system's part: runs the services the app starts. */
    private final ScreenTestSupport<Activity> system = new ScreenTestSupport<>(Activity.class);
    /**
     * Broadcasts in arrival order; broadcast() searches from the front, so the first match wins.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // putCache is static, so the maps outlive a single test; each cache file name used here is
        // reset to null before anything binds.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio460021_cache.dat", null);
        AudioCacheService.putCache("other.dat", null);
        webRoot = folder.newFolder("web");
        // Port 0 lets the system pick a free port; track() reads the real one back through
        // server.getAddress().
        server = StaticWebServer.start(webRoot, 0);
        // Under /slow/ a file stops after its first 1000 bytes until the test opens slowGate.
        server.createContext("/slow/", exchange -> {
            // substring(6) drops the six characters of "/slow/", so /slow/switch.mp3 reads
            // switch.mp3 from webRoot.
            byte[] body = Files.readAllBytes(new File(webRoot, exchange.getRequestURI().getPath().substring(6)).toPath());
            // The full length is announced up front, so the client keeps waiting for the rest of
            // the body while this handler is blocked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Needs files of at least 1000 bytes; the slow tracks in these tests are 50000.
                out.write(body, 0, 1000);
                out.flush();
                slowGate.await();
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag; the response then stays short of its announced
                // length.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        List<String> actions = new ArrayList<>();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            actions.add(BROADCAST + action);
        }
        // The receiver is kept so tearDown can unregister it from LocalBroadcastManager.
        recorder = ScreenTestSupport.recordBroadcasts(app, broadcasts, actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        // Opened first so a handler still parked in slowGate.await() can finish before the server
        // stops.
        slowGate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        system.tearDown();
        server.stop(0);
    }

    private String track(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(new File(webRoot, name).toPath(), bytes);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Binds the cache service the way a screen does on connecting. */
    private AudioCacheService bind() {
        Intent bind = new Intent(app, AudioCacheService.class);
        // system.service creates the service as the system would; its onBind returns a LocalBinder
        // whose serviceRef holds the service object.
        LocalBinder<?> binder = (LocalBinder<?>) system.service(AudioCacheService.class, bind).onBind(bind);
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        // audio_cache.dat is the file later tests read back through getFileStreamPath.
        service.setActiveFile("audio_cache.dat");
        return service;
    }

    /**
     * A null uri matches any broadcast with the action, and the result is null while nothing
     * matching has been recorded.
     */
    private Intent broadcast(String action, String uri) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action) &&
                (uri == null || uri.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }

    private Intent cacheIntent(String action, String uri) {
        // E.g. suffix DELETE gives action com.cyrezo.mp3.AudioCache.action.DELETE, aimed at
        // AudioCacheService, with the track URL in FROM_URI.
        return new Intent("com.cyrezo.mp3.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadsTracksIntoTheCacheAndFindsThemThereAgain() throws Exception {
        AudioCacheService service = bind();
        String first = track("first.mp3", 40000);
        String second = track("second.mp3", 70000);
        List<Intent> played = new ArrayList<>();
        // Collects the test.PLAY broadcast that the PendingIntent given to download() sends, so
        // the test can wait for it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The first track goes through a start Intent and the second through the bound method, so
        // both routes into downloading are exercised.
        app.startService(cacheIntent("DOWNLOAD", first).putExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(service.download(second, false, true, play));
        // Both downloads may run at once; the wait ends only when each URL has its DOWNLOADED
        // broadcast.
        system.await(() -> broadcast("DOWNLOADED", first) != null && broadcast("DOWNLOADED", second) != null);

        for (String uri : new String[] {first, second}) {
            CacheItem item = service.getItem(uri);
            assertEquals(CacheState.DOWNLOADED, item.state);
            assertTrue(item.cached);
            String path = service.getItemPath(item.fileName);
            assertEquals(path, broadcast("DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(path.startsWith(service.getCacheDirectory()));
            // The served file is the URL's part after its last slash, e.g. first.mp3, compared
            // byte for byte with the cached copy.
            assertArrayEquals(Files.readAllBytes(new File(webRoot, uri.substring(uri.lastIndexOf('/') + 1)).toPath()),
                              Files.readAllBytes(new File(path).toPath()));
        }
        system.await(() -> !played.isEmpty());
        system.runStartedServices();

        String path = service.getItemPath(first);
        // Asking again for a cached track gives ALREADY_IN_CACHE with the same path, state READY,
        // the foreground stopped and no service started.
        assertTrue(service.download(first, false, false, null));
        // Runs the work queued on the main looper so the broadcast is recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, broadcast("ALREADY_IN_CACHE", first).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheState.READY, service.getItem(first).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        AudioCacheService service = bind();
        String uri = track("gone.mp3", 20000);
        service.downloadFile(uri);
        system.await(() -> broadcast("DOWNLOADED", uri) != null);
        File file = new File(service.getItemPath(uri));

        // Deletion goes through a DELETE start Intent, which the system helper runs.
        app.startService(cacheIntent("DELETE", uri));
        system.await(() -> broadcast("DELETED", uri) != null);

        assertFalse(file.exists());
        assertFalse(service.isItemDownloaded(uri));
        assertEquals(CacheState.READY, service.getItem(uri).state);
        // Deleting a track that is no longer cached returns false.
        assertFalse(service.deleteCached(uri));
    }

    @Test
    public void dropsTheOldestEntryAndItsFileWhenTheCacheIsFull() throws Exception {
        AudioCacheService service = bind();
        String uri = track("oldest.mp3", 20000);
        service.downloadFile(uri);
        system.await(() -> broadcast("DOWNLOADED", uri) != null);
        File file = new File(service.getItemPath(uri));

        // The downloaded entry plus getMaxEntries() - 1 queued ones fill the map exactly, e.g. 1 +
        // 9 = 10 for a maximum of 10, so the track is still present.
        for (int i = 1; i < AudioCacheService.getMaxEntries(); i++) {
            service.setItemState("http://127.0.0.1/" + i + ".mp3", CacheState.QUEUED);
        }
        assertTrue(service.hasItem(uri));
        // One entry past the maximum pushes out the oldest one, the downloaded track, together
        // with its file.
        service.setItemState("http://127.0.0.1/last.mp3", CacheState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.hasItem(uri));
        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcast("DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aTrackMissingOnTheServerEndsInError() throws Exception {
        AudioCacheService service = bind();
        // present.mp3 exists on the server, but the URL is rewritten to missing.mp3, which it does
        // not have.
        String uri = track("present.mp3", 10).replace("present", "missing");
        service.downloadFile(uri);
        system.await(() -> service.getItem(uri).state == CacheState.ERROR);

        assertFalse(service.isItemDownloaded(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        AudioCacheService service = bind();
        // Going through /slow/ holds the transfer after 1000 bytes, keeping the item in
        // DOWNLOADING long enough to cancel.
        String uri = track("cancelled.mp3", 50000).replace("/cancelled.mp3", "/slow/cancelled.mp3");
        service.downloadFile(uri);
        system.await(() -> service.getItem(uri).state == CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        system.runStartedServices();
        // Releasing the stalled response lets the transfer end, so the item can reach CANCELLED.
        slowGate.countDown();
        system.await(() -> service.getItem(uri).state == CacheState.CANCELLED);

        assertFalse(service.isItemDownloaded(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertEquals(null, broadcast("DOWNLOADED", uri));
    }

    @Test
    public void recordsADownloadInTheCacheFileThatWasActiveWhenItStarted() throws Exception {
        AudioCacheService service = bind();
        String uri = track("switch.mp3", 50000).replace("/switch.mp3", "/slow/switch.mp3");
        service.downloadFile(uri);
        system.await(() -> service.getItem(uri).state == CacheState.DOWNLOADING);
        String path = service.getItemPath(uri);

        // The active map switches while the transfer is stalled; the finished download must still
        // be recorded in audio_cache.dat.
        service.setActiveFile("other.dat");
        slowGate.countDown();
        system.await(() -> broadcast("DOWNLOADED", uri) != null);

        assertFalse(service.hasItem(uri));
        // A fresh map reads audio_cache.dat from disk, since the service's active map is now
        // other.dat.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getMaxEntries(), null);
        saved.load(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getPath(uri));
        assertTrue(new File(path).exists());
    }

    @Test
    public void keepsTheCacheAcrossARestart() throws Exception {
        AudioCacheService service = bind();
        String uri = track("kept.mp3", 30000);
        service.downloadFile(uri);
        // SAVED shows the map has been written, so audio_cache.dat exists before the restart.
        system.await(() -> broadcast("SAVED", null) != null);
        String path = service.getItemPath(uri);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        system.destroyService(AudioCacheService.class);
        AudioCacheService.putCache("audio_cache.dat", null); // a new process starts empty
        // Cleared so the LOADED broadcast awaited below comes from the restarted service.
        broadcasts.clear();
        AudioCacheService restarted = bind();
        restarted.setItemSize(uri, 0); // a screen touches the entry while the map loads
        system.await(() -> broadcast("LOADED", null) != null);

        CacheItem item = restarted.getItem(uri);
        // The early setItemSize call must not replace the loaded entry: state, cached flag and
        // path all come from the saved file.
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(path, restarted.getItemPath(uri));
    }

    @Test
    public void mergesAScreensOldCacheFileAndDeletesIt() throws Exception {
        String uri = "http://127.0.0.1/old.mp3";
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxEntries(), null);
        old.setPath(uri, "/old/path.mp3");
        old.setDownloaded(uri, true);
        old.setState(uri, CacheState.DOWNLOADED);
        File oldFile = app.getFileStreamPath("Audio460021_cache.dat");
        // A map holding one downloaded entry is saved under Audio460021_cache.dat for the service
        // to merge.
        old.save(oldFile);

        AudioCacheService service = bind();
        service.mergeAndDelete("Audio460021_cache.dat");
        // The wait needs both the LOADED broadcast and the old file gone from disk.
        system.await(() -> broadcast("LOADED", null) != null && !oldFile.exists());

        assertEquals("Audio460021_cache.dat", broadcast("LOADED", null).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemDownloaded(uri));
        assertEquals("/old/path.mp3", service.getItemPath(uri));
        // No static map is kept under the merged file's name afterwards.
        assertEquals(null, AudioCacheService.getCache("Audio460021_cache.dat"));
        // Merging a file that no longer exists starts no service.
        service.mergeAndDelete("Audio460021_cache.dat");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
