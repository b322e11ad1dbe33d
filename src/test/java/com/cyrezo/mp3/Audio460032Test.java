package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Audio460032's jobs, opened from the launcher: the services it starts are run as the system
 * would run them, and the two it binds are real instances.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460032Test {

    private static final String WEB = "http://127.0.0.1:18080/Audio460032/";

    private final Map<String, Service> services = new HashMap<>();
    private final LinkedList<Intent> queue = new LinkedList<>();
    private Application app;
    private File webRoot;
    private HttpServer server;
    private Intent audioBind;
    private Intent cacheBind;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio460032> controller;
    private Audio460032 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The support library's broadcast manager outlives a test: drop what earlier ones left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The web stand-in serves a copy of stubs/web, so a test may change what it serves.
        webRoot = Files.createTempDirectory("web").toFile();
        Path from = new File("stubs/web").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = webRoot.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
        // The track arrays name this port; another build on the machine may hold it a while.
        for (long end = System.currentTimeMillis() + 600000; server == null; Thread.sleep(200)) {
            try {
                server = StaticWebServer.start(webRoot, StaticWebServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio460032_PlaylistManager.setSharedPlaylist(null);

        audio = (AudioService) service(AudioService.class.getName());
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        audioBind = new Intent("com.cyrezo.mp3.audio.action.START", null, app, AudioService.class);
        cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind,
                new ComponentName(app, AudioService.class), audio.onBind(audioBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) launcher.findViewById(R.id.screens);
        for (int row = 0; row < rows.getAdapter().getCount(); row++) {
            if (rows.getAdapter().getItem(row).toString().equals(app.getString(R.string.Audio460032_activity_title))) {
                shadowOf(rows).performItemClick(row);
            }
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio460032.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio460032.class, started).setup();
        screen = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The screen leaves the app-wide broadcast manager, which outlives the test.
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private Service service(String name) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }

    /**
     * Delivers the service starts made so far, as the system would, and lets the app run. A
     * cancel reaches its service at once; an IntentService's queued work runs after it.
     */
    private void runServices() throws Exception {
        for (int round = 1; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists binds among the starts; a bind starts nothing.
                if (!next.filterEquals(audioBind) && !next.filterEquals(cacheBind)) {
                    if (isCancel(next)) {
                        queue.addFirst(next);
                    } else {
                        queue.addLast(next);
                    }
                }
            }
            Intent intent = queue.poll();
            if (intent == null) {
                return;
            }
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService && !isCancel(intent)) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    private static boolean isCancel(Intent intent) {
        return intent.getAction() != null && intent.getAction().endsWith(".CANCEL");
    }

    /** Runs services, background tasks and the main thread until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            runServices();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) throws Exception {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void contextAction(int position, int titleRes) throws Exception {
        pick(position, titleRes);
        runServices();
    }

    /** Long-presses a row and picks its context-menu entry with the given title. */
    private void pick(int position, int titleRes) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleRes), picked);
        screen.onContextItemSelected(picked);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** The track-info dialog once it shows. */
    private View trackInfo() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void listsItsTracksWithTheRemotePlaylistExpandedAndSaved() throws Exception {
        String[] titles = {"Low Chime", "High Chime", "Bell", "Chime Station", "Second Bell"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals("A 330 Hz chime", text(row(0), R.id.row_description));
        await(() -> Audio460032_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "Audio460032_playlist.json").exists());
    }

    @Test
    public void playsPausesSkipsAndStopsFromItsControls() throws Exception {
        row(0).performClick();
        await(() -> audio.isPlaying());
        assertEquals("Low Chime", audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Low Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getPosition(), 100);
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The elapsed time blinks while paused.
        int shown = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE + View.INVISIBLE - shown, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        await(() -> audio.isPlaying());
        assertEquals("High Chime", audio.getCurrentItem().title);
        click(R.id.prev);
        await(() -> audio.isPlaying() && "Low Chime".equals(audio.getCurrentItem().title));

        menu(R.id.stop);
        assertTrue(audio.isActive());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void keepsShuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // A new screen takes the modes from the preferences.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio460032.class).setup();
        screen = controller.get();
        await(() -> list().getAdapter() != null);
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void showsTheShoutcastStatusOfItsLiveStreamAndTheInfoOfAnAsset() throws Exception {
        contextAction(3, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime Station\n\nTest Choir - Tone Station", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("A live chime stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        contextAction(0, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Low Chime", text(info, R.id.title_text));
        assertEquals("A 330 Hz chime", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void doesNotAskAgainForAStatusPageThatWasBad() throws Exception {
        File status = new File(webRoot, "7.html");
        byte[] good = Files.readAllBytes(status.toPath());
        Files.write(status.toPath(), "no status here".getBytes("UTF-8"));
        contextAction(3, R.string.audio_context_menu_track_info);
        assertEquals("Chime Station", text(trackInfo(), R.id.title_text));

        Files.write(status.toPath(), good);
        contextAction(3, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime Station", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsATrackAsTheNotificationSoundOnceStorageIsGranted() throws Exception {
        contextAction(0, R.string.audio_context_menu_notification_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        contextAction(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell " + WEB + "bell.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        await(() -> audio.isPlaying());
        menu(R.id.share);
        assertEquals("Listening to High Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cancelsADownloadThenPlaysATrackFromTheCacheAndDeletesIt() throws Exception {
        String bell = WEB + "bell.wav";
        pick(2, R.string.audio_context_menu_add_to_cache);
        pick(2, R.string.audio_context_menu_cancel_caching);
        runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(bell).state);
        assertFalse(cache.getItem(bell).cached);

        contextAction(2, R.string.audio_context_menu_cache_and_play);
        await(() -> audio.isPlaying());
        assertEquals("Bell", audio.getCurrentItem().title);
        assertFalse(audio.isStreaming());
        assertTrue(cache.getItem(bell).cached);
        File file = new File(cache.getItemPath(bell));
        assertTrue(file.exists());

        contextAction(2, R.string.audio_context_menu_delete_from_cache);
        await(() -> !file.exists() && !cache.getItem(bell).cached);
    }

    @Test
    public void onReturnTheCacheLosesTheMarkOfATrackWhoseFileIsGone() throws Exception {
        contextAction(2, R.string.audio_context_menu_add_to_cache);
        contextAction(4, R.string.audio_context_menu_add_to_cache);
        String bell = WEB + "bell.wav";
        String second = WEB + "second_bell.wav";
        await(() -> cache.getItem(bell).cached && cache.getItem(second).cached);
        assertTrue(new File(cache.getItemPath(second)).delete());

        controller.pause().stop();
        controller.restart().resume();
        await(() -> !cache.getItem(second).cached);
        assertTrue(cache.getItem(bell).cached);
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws Exception {
        Files.write(new File(webRoot, "Audio460032/bells.m3u").toPath(),
                "#EXTM3U\n#EXTINF:1,Second Bell\nsecond_bell.wav\n#EXTINF:1,Third Bell\nbell.wav\n".getBytes("UTF-8"));
        menu(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Third Bell", text(row(5), R.id.row_title));
    }
}
