package com.cyrezo.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Caching through AudioCacheService as a screen drives it (binding and Intents); the test plays
 * the system's part by running each service the app starts. Tracks come from the web stand-in
 * (stubs/server StaticWebServer) on 127.0.0.1 serving a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.cyrezo.mp3.AudioCache.broadcast.";
    private static final String EXTRA = "com.cyrezo.mp3.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private File webRoot;
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio460021_cache.dat", null);
        AudioCacheService.putCache("other.dat", null);
        webRoot = folder.newFolder("web");
        server = StaticWebServer.start(webRoot, 0);
        // Under /slow/ a file stops after its first 1000 bytes until the test opens slowGate.
        server.createContext("/slow/", exchange -> {
            byte[] body = Files.readAllBytes(new File(webRoot, exchange.getRequestURI().getPath().substring(6)).toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                slowGate.await();
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        slowGate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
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
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        service.setActiveFile("audio_cache.dat");
        return service;
    }

    /** Delivers every service start the app made, as the system would, to one instance per class. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
                running.put(name, controller);
            }
            controller.withIntent(next).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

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
        return new Intent("com.cyrezo.mp3.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadsTracksIntoTheCacheAndFindsThemThereAgain() throws Exception {
        AudioCacheService service = bind();
        String first = track("first.mp3", 40000);
        String second = track("second.mp3", 70000);
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        app.startService(cacheIntent("DOWNLOAD", first).putExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(service.download(second, false, true, play));
        await(() -> broadcast("DOWNLOADED", first) != null && broadcast("DOWNLOADED", second) != null);

        for (String uri : new String[] {first, second}) {
            CacheItem item = service.getItem(uri);
            assertEquals(CacheState.DOWNLOADED, item.state);
            assertTrue(item.cached);
            String path = service.getItemPath(item.fileName);
            assertEquals(path, broadcast("DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(path.startsWith(service.getCacheDirectory()));
            assertArrayEquals(Files.readAllBytes(new File(webRoot, uri.substring(uri.lastIndexOf('/') + 1)).toPath()),
                              Files.readAllBytes(new File(path).toPath()));
        }
        await(() -> !played.isEmpty());
        runStartedServices();

        String path = service.getItemPath(first);
        assertTrue(service.download(first, false, false, null));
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
        await(() -> broadcast("DOWNLOADED", uri) != null);
        File file = new File(service.getItemPath(uri));

        app.startService(cacheIntent("DELETE", uri));
        await(() -> broadcast("DELETED", uri) != null);

        assertFalse(file.exists());
        assertFalse(service.isItemDownloaded(uri));
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertFalse(service.deleteCached(uri));
    }

    @Test
    public void dropsTheOldestEntryAndItsFileWhenTheCacheIsFull() throws Exception {
        AudioCacheService service = bind();
        String uri = track("oldest.mp3", 20000);
        service.downloadFile(uri);
        await(() -> broadcast("DOWNLOADED", uri) != null);
        File file = new File(service.getItemPath(uri));

        for (int i = 1; i < AudioCacheService.getMaxEntries(); i++) {
            service.setItemState("http://127.0.0.1/" + i + ".mp3", CacheState.QUEUED);
        }
        assertTrue(service.hasItem(uri));
        service.setItemState("http://127.0.0.1/last.mp3", CacheState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.hasItem(uri));
        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcast("DELETED", uri).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aTrackMissingOnTheServerEndsInError() throws Exception {
        AudioCacheService service = bind();
        String uri = track("present.mp3", 10).replace("present", "missing");
        service.downloadFile(uri);
        await(() -> service.getItem(uri).state == CacheState.ERROR);

        assertFalse(service.isItemDownloaded(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        AudioCacheService service = bind();
        String uri = track("cancelled.mp3", 50000).replace("/cancelled.mp3", "/slow/cancelled.mp3");
        service.downloadFile(uri);
        await(() -> service.getItem(uri).state == CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        runStartedServices();
        slowGate.countDown();
        await(() -> service.getItem(uri).state == CacheState.CANCELLED);

        assertFalse(service.isItemDownloaded(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertEquals(null, broadcast("DOWNLOADED", uri));
    }

    @Test
    public void recordsADownloadInTheCacheFileThatWasActiveWhenItStarted() throws Exception {
        AudioCacheService service = bind();
        String uri = track("switch.mp3", 50000).replace("/switch.mp3", "/slow/switch.mp3");
        service.downloadFile(uri);
        await(() -> service.getItem(uri).state == CacheState.DOWNLOADING);
        String path = service.getItemPath(uri);

        service.setActiveFile("other.dat");
        slowGate.countDown();
        await(() -> broadcast("DOWNLOADED", uri) != null);

        assertFalse(service.hasItem(uri));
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
        await(() -> broadcast("SAVED", null) != null);
        String path = service.getItemPath(uri);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        running.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCache("audio_cache.dat", null); // a new process starts empty
        broadcasts.clear();
        AudioCacheService restarted = bind();
        restarted.setItemSize(uri, 0); // a screen touches the entry while the map loads
        await(() -> broadcast("LOADED", null) != null);

        CacheItem item = restarted.getItem(uri);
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
        old.save(oldFile);

        AudioCacheService service = bind();
        service.mergeAndDelete("Audio460021_cache.dat");
        await(() -> broadcast("LOADED", null) != null && !oldFile.exists());

        assertEquals("Audio460021_cache.dat", broadcast("LOADED", null).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemDownloaded(uri));
        assertEquals("/old/path.mp3", service.getItemPath(uri));
        assertEquals(null, AudioCacheService.getCache("Audio460021_cache.dat"));
        service.mergeAndDelete("Audio460021_cache.dat");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
