package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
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
import android.view.MenuItem;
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
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Audio460021 as the app runs it: opened from the launcher, its services bound and each service
 * start delivered to one instance per class (the test plays the system's part), its web tracks on
 * the web stand-in at 127.0.0.1:18080.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460021Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private HttpServer web;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private int startId;
    private ActivityController<Audio460021> controller;
    private Audio460021 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The support library's broadcast manager is a process-wide singleton: drop the receivers
        // that screens of earlier test classes left behind.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        web = serve(new File("stubs/web"));
        bindable(AudioService.class, new Intent("com.cyrezo.mp3.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        web.stop(0);
    }

    /** The web stand-in on the port the track arrays name; another test may still hold it a moment. */
    private static HttpServer serve(File root) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try {
                return StaticWebServer.start(root, StaticWebServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Serves a copy of some of the stand-in's files instead, to change or leave some out. */
    private File serveCopyOf(String... names) throws Exception {
        File root = folder.newFolder("web");
        for (String name : names) {
            File copy = new File(root, name);
            copy.getParentFile().mkdirs();
            Files.copy(new File("stubs/web", name).toPath(), copy.toPath());
        }
        web.stop(0);
        web = serve(root);
        return root;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type, Intent intent) {
        ServiceController<? extends Service> service = running.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            running.put(type.getName(), service);
        }
        return (T) service.get();
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        Service service = service(type, intent);
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Delivers every service start the app made, as the system would (Robolectric lists binds too). */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.contains(new Intent.FilterComparison(next))) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            service(type, next);
            running.get(type.getName()).withIntent(next).startCommand(0, ++startId);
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

    /** Starts the app, taps the screen's row in the launcher and waits until its list shows. */
    private Audio460021 openFromLauncher(int tracks) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.screens);
        shadowOf(screens).performItemClick(2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio460021.class, started).setup();
        screen = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == tracks);
        return screen;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("no context menu entry " + title);
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText(int viewId) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsItsTracksExpandingTheRemotePlaylistAndLoadsTheSavedListNextTime() throws Exception {
        openFromLauncher(5);
        assertEquals("Morning Tone", rowTitle(0));
        assertEquals("Tone Station", rowTitle(3));
        assertEquals("Dusk Tone", rowTitle(4));
        await(() -> app.getFileStreamPath("Audio460021_playlist.json").exists());

        controller.pause().stop().destroy();
        web.stop(0);
        web = serve(new File("nothing"));
        openFromLauncher(5);
        assertEquals("Dusk Tone", rowTitle(4));
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheAudioService() throws Exception {
        openFromLauncher(5);
        AudioService audio = service(AudioService.class, null);

        row(0).performClick();
        await(audio::isPlaying);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Morning Tone", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentTitle());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getPosition() >= 1200);
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        await(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        await(() -> audio.isPlaying() && "Evening Tone".equals(text(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.prev).performClick();
        await(() -> audio.isPlaying() && "Morning Tone".equals(text(R.id.track_title)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> audio.getState() == AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void keepsShuffleAndRepeatChosenOnTheIndicatorsAndInTheMenu() throws Exception {
        openFromLauncher(5);
        AudioService audio = service(AudioService.class, null);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (String toast : toasts) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        openFromLauncher(5);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void showsTheStatusOfALiveStreamAndTheTagsOfAnAsset() throws Exception {
        openFromLauncher(5);
        contextMenu(3, "Track info");
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        String lines = System.getProperty("line.separator");
        assertEquals("Tone Station" + lines + lines + "Test Choir - Tone Station", dialogText(R.id.title_text));
        assertEquals(String.join(lines, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), dialogText(R.id.shoutcast_text));

        pressOk();
        contextMenu(0, "Track info");
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Tone", dialogText(R.id.title_text));
        assertEquals("A 440 Hz tone", dialogText(R.id.description_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithABadStatusPageIsNotAskedAgainAndAMissingTrackEndsInAToast() throws Exception {
        serveCopyOf("Audio460021/more.m3u", "Audio460021/dusk_tone.wav");
        openFromLauncher(5);
        contextMenu(3, "Track info");
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone Station", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));

        pressOk();
        contextMenu(3, "Track info");
        assertEquals(null, screen.infoTask);
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAnAssetAsRingtoneAfterBothPermissionStepsAndRefusesALiveStream() throws Exception {
        writeSettingsAllowed(false);
        openFromLauncher(5);
        contextMenu(0, "Set as ringtone");
        pressOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        while (settings.requestCode == -1) {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettingsAllowed(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        contextMenu(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /** The user's switch on the system's "modify system settings" screen. */
    private void writeSettingsAllowed(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        openFromLauncher(5);
        contextMenu(2, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Noon Tone http://127.0.0.1:18080/Audio460021/noon_tone.wav", shared.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        await(service(AudioService.class, null)::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesAWebTrackDeletesItAndPlaysItFromTheCache() throws Exception {
        openFromLauncher(5);
        AudioCacheService cache = service(AudioCacheService.class, null);
        AudioService audio = service(AudioService.class, null);
        String url = "http://127.0.0.1:18080/Audio460021/noon_tone.wav";

        contextMenu(2, "Save for offline play");
        await(() -> cache.isItemDownloaded(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        contextMenu(2, "Delete download");
        await(() -> !file.exists());

        contextMenu(2, "Download and play");
        await(() -> audio.isPlaying() && cache.isItemDownloaded(url));
        assertEquals("Noon Tone", text(R.id.track_title));
        assertFalse(audio.isStreaming());
    }

    @Test
    public void refreshesTheRemotePlaylistFromTheMenu() throws Exception {
        File root = serveCopyOf("Audio460021/more.m3u", "Audio460021/dusk_tone.wav");
        openFromLauncher(5);

        Files.write(new File(root, "Audio460021/more.m3u").toPath(),
                "#EXTINF:2,Dusk Again\ndusk_tone.wav\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Dusk Again", rowTitle(5));
    }
}
