package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Audio460035 ("Playlist 9") as the app runs it: the launcher opens it, its binds reach the real
 * AudioService and AudioCacheService, every service start it makes is delivered to one running
 * instance per service class, and its web tracks come from the web stand-in on 127.0.0.1:18080.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460035Test {

    private static final String WEB = "http://127.0.0.1:18080/Audio460035/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private HttpServer web;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private int startId;
    private ActivityController<Audio460035> opened;
    private Audio460035 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One broadcast manager serves the whole process: forget receivers of earlier test classes.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache service keeps its open cache files in a static map: start from none.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        web = StaticWebServer.start(new File("stubs/web"), StaticWebServer.DEFAULT_PORT);
        bindTo(AudioService.class, new Intent("com.cyrezo.mp3.audio.action.START", null, app, AudioService.class));
        bindTo(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        close();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        web.stop(0);
    }

    private void close() {
        if (opened != null) {
            opened.pause().stop().destroy();
            opened = null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T running(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type, service);
        }
        return (T) service.get();
    }

    private void bindTo(Class<? extends Service> type, Intent intent) {
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                running(type).onBind(intent));
    }

    /** Plays the system's part for each startService the app made (binds are listed there too). */
    @SuppressWarnings("unchecked")
    private void deliverStarts() throws Exception {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                running(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in 10 s");
            }
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Taps "Playlist 9" in the launcher, starts what it asks for and waits for the rows. */
    private void openFromLauncher(int rows) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screens);
        int position = 0;
        while (!"Playlist 9".equals(list.getAdapter().getItem(position).toString())) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        opened = Robolectric.buildActivity(Audio460035.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = opened.get();
        waitFor(() -> tracks().getAdapter() != null && tracks().getAdapter().getItemCount() == rows);
    }

    private RecyclerView tracks() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = tracks();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String shown(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private void longPress(int position, String entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (entry.equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry " + entry + " for row " + position);
    }

    private void waitForInfoDialog() throws Exception {
        waitFor(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
    }

    private String infoLine(int viewId) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheTracksWithThePlaylistExpandedAndReadsTheSavedListWhenTheWebIsGone() throws Exception {
        openFromLauncher(5);
        assertEquals("Harbor Bell", title(0));
        assertEquals("Pier Radio", title(3));
        assertEquals("Tide Tone", title(4));
        waitFor(() -> app.getFileStreamPath("Audio460035_playlist.json").exists());

        close();
        web.stop(0);
        web = StaticWebServer.start(temp.newFolder("empty"), StaticWebServer.DEFAULT_PORT);
        openFromLauncher(5);
        assertEquals("Tide Tone", title(4));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        openFromLauncher(5);
        AudioService audio = running(AudioService.class);

        row(1).performClick();
        waitFor(audio::isPlaying);
        assertEquals("Low Hum", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_total));
        assertEquals("Low Hum", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentTitle());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getPosition() >= 1100);

        screen.findViewById(R.id.pause).performClick();
        waitFor(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int blink = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.prev).performClick();
        waitFor(() -> audio.isPlaying() && "Harbor Bell".equals(shown(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        waitFor(() -> audio.isPlaying() && "Low Hum".equals(shown(R.id.track_title)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(() -> audio.getState() == AudioService.PlaybackState.Stopped);
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void keepsShuffleAndRepeatInTheSharedAudioPreferences() throws Exception {
        openFromLauncher(5);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        for (String toast : toasts) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, running(AudioService.class).getShuffleMode());
        assertEquals("SHUFFLE", app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));

        close();
        openFromLauncher(5);
        Menu menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, running(AudioService.class).getRepeatMode());
    }

    @Test
    public void showsALiveStreamsStatusAndAnAssetsOwnText() throws Exception {
        openFromLauncher(5);
        longPress(3, "Track info");
        waitForInfoDialog();
        String br = System.getProperty("line.separator");
        assertEquals("Pier Radio" + br + br + "Test Choir - Tone Station", infoLine(R.id.title_text));
        assertEquals("Stream is online" + br + "Listeners: 12 (9 unique)" + br + "Peak listeners: 30" + br
                + "Max listeners: 100" + br + "Bitrate: 128 kbps", infoLine(R.id.shoutcast_text));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen.showingTrackInfo);

        longPress(0, "Track info");
        waitForInfoDialog();
        assertEquals("Harbor Bell", infoLine(R.id.title_text));
        assertEquals("A 523 Hz tone", infoLine(R.id.description_text));
        assertNull(infoLine(R.id.shoutcast_text));
    }

    @Test
    public void aBadStatusPageIsNotFetchedAgainAndAnUnreadableAssetOrNoTrackEndInAToast() throws Exception {
        web.stop(0);
        File root = temp.newFolder("web");
        root.toPath().resolve("Audio460035").toFile().mkdirs();
        for (String name : new String[]{"Audio460035/extra.pls", "Audio460035/tide_tone.wav"}) {
            Files.copy(new File("stubs/web", name).toPath(), new File(root, name).toPath());
        }
        web = StaticWebServer.start(root, StaticWebServer.DEFAULT_PORT);
        openFromLauncher(5);
        longPress(3, "Track info");
        waitForInfoDialog();
        assertEquals("Pier Radio", infoLine(R.id.title_text));
        assertNull(infoLine(R.id.shoutcast_text));
        assertEquals(WEB + "station", screen.lastBadHtml);
        answer(DialogInterface.BUTTON_POSITIVE);

        // Even with a status page there now, the stream is not asked again.
        Files.copy(new File("stubs/web/7.html").toPath(), new File(root, "7.html").toPath());
        longPress(3, "Track info");
        waitForInfoDialog();
        assertEquals("A live tone stream", infoLine(R.id.description_text));
        assertEquals("", screen.trackInfoShoutcast);
        answer(DialogInterface.BUTTON_POSITIVE);

        screen.pendingItem = new AudioItem("gone.wav", "Gone", null, AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAnAssetAsNotificationSoundThroughBothPermissionStepsButNoLiveStream() throws Exception {
        allowWriteSettings(false);
        openFromLauncher(5);
        longPress(1, "Set as notification sound");
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        while (settings.requestCode != 50) {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        longPress(3, "Set as ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void sharesAWebTrackWithItsAddressAndWhatIsPlaying() throws Exception {
        openFromLauncher(5);
        longPress(2, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Gull Call " + WEB + "gull_call.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        waitFor(running(AudioService.class)::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Harbor Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesAWebTrackDeletesItAndDownloadsItToPlayFromTheCache() throws Exception {
        openFromLauncher(5);
        AudioCacheService cache = running(AudioCacheService.class);
        AudioService audio = running(AudioService.class);
        String url = WEB + "gull_call.wav";

        longPress(2, "Save for offline play");
        waitFor(() -> cache.isItemDownloaded(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());
        longPress(2, "Delete download");
        waitFor(() -> !file.exists());

        longPress(2, "Download and play");
        waitFor(() -> audio.isPlaying() && cache.isItemDownloaded(url));
        assertEquals("Gull Call", shown(R.id.track_title));
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelsADownloadThatIsUnderWayFromTheMenu() throws Exception {
        byte[] track = Files.readAllBytes(new File("stubs/web/Audio460035/gull_call.wav").toPath());
        CountDownLatch gate = new CountDownLatch(1);
        // This track now stalls after its first kilobyte until the gate opens.
        web.createContext("/Audio460035/gull_call.wav", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(track, 0, 1024);
                body.flush();
                gate.await();
                body.write(track, 1024, track.length - 1024);
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        openFromLauncher(5);
        AudioCacheService cache = running(AudioCacheService.class);
        String url = WEB + "gull_call.wav";

        longPress(2, "Save for offline play");
        waitFor(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        longPress(2, "Cancel download");
        deliverStarts();
        gate.countDown();
        waitFor(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isItemDownloaded(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void openingTheScreenUnmarksACachedTrackWhoseFileIsGone() throws Exception {
        openFromLauncher(5);
        AudioCacheService cache = running(AudioCacheService.class);
        String url = WEB + "gull_call.wav";
        longPress(2, "Save for offline play");
        waitFor(() -> cache.isItemDownloaded(url));
        waitFor(() -> cache.getItem(url).cached);
        close();

        assertTrue(new File(cache.getItemPath(url)).delete());
        openFromLauncher(5);
        waitFor(() -> !cache.getItem(url).cached);
    }

    @Test
    public void refreshFromTheMenuExpandsTheChangedRemotePlaylist() throws Exception {
        web.stop(0);
        File root = temp.newFolder("web");
        File pls = new File(root, "Audio460035/extra.pls");
        pls.getParentFile().mkdirs();
        Files.copy(new File("stubs/web/Audio460035/extra.pls").toPath(), pls.toPath());
        web = StaticWebServer.start(root, StaticWebServer.DEFAULT_PORT);
        openFromLauncher(5);

        Files.write(pls.toPath(), ("[playlist]\nFile1=tide_tone.wav\nTitle1=Tide Tone\nLength1=1\n"
                + "File2=" + WEB + "station\nTitle2=Night Radio\nLength2=-1\n").getBytes("UTF-8"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> tracks().getAdapter().getItemCount() == 6);
        assertEquals("Night Radio", title(5));
    }
}
