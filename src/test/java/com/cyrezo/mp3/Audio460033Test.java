package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio460033 opened from the launcher's row. The intents it starts are handed to the app's own
 * services and its binds reach their real binders; the web stand-in serves stubs/web on
 * 127.0.0.1:18080, the address its track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460033Test {

    private static final String HARBOR_BELL = "http://127.0.0.1:18080/Audio460033/harbor_bell.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<Intent> binds = new ArrayList<Intent>();
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private HttpServer web;
    private int statusRequests;
    /** Served as /7.html instead of stubs/web/7.html when set. */
    private String statusPage;
    private ActivityController<Audio460033> controller;
    private Audio460033 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        // The support library's broadcast manager is process-wide: each test starts with its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (int attempt = 0; web == null; attempt++) {
            try {
                web = StaticWebServer.start(new File("stubs/web"), StaticWebServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (attempt == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        web.createContext("/7.html", exchange -> {
            statusRequests++;
            if (statusPage != null) {
                reply(exchange, 200, statusPage);
            } else {
                StaticWebServer.serve(new File("stubs/web").getCanonicalFile(), exchange);
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        bindable(new Intent("com.cyrezo.mp3.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        controller = open(new Intent());
        screen = controller.get();
    }

    /** Leaves no screen, service or receiver behind for the tests that run next. */
    @After
    public void closeAll() {
        web.stop(0);
        for (ActivityController<?> activity : opened) {
            activity.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private ActivityController<Audio460033> open(Intent extras) throws Exception {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(start);
        MainActivity launcher = start.get();
        ListView rows = (ListView) launcher.findViewById(R.id.screens);
        String title = app.getString(R.string.Audio460033_activity_title);
        for (int row = 0; row < rows.getAdapter().getCount(); row++) {
            if (title.equals(rows.getAdapter().getItem(row).toString())) {
                shadowOf(rows).performItemClick(row);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        ActivityController<Audio460033> screen = Robolectric.buildActivity(Audio460033.class, intent).setup();
        opened.add(screen);
        runServices();
        return screen;
    }

    private void bindable(Intent bind) {
        binds.add(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service(bind.getComponent().getClassName()).onBind(bind));
    }

    private Service service(String className) {
        if (!services.containsKey(className)) {
            try {
                services.put(className, Robolectric.buildService(
                        Class.forName(className).asSubclass(Service.class)).create().get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return services.get(className);
    }

    /**
     * Runs what the app started, as the system would, until nothing is left: cancel requests
     * first (an IntentService takes them in onStartCommand, ahead of its queue), then the rest.
     */
    private void runServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (boolean more = true; more; ) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> cancels = new ArrayList<Intent>();
            List<Intent> requests = new ArrayList<Intent>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                boolean bind = false;
                for (Intent known : binds) {
                    bind |= known.filterEquals(intent);
                }
                if (!bind) {
                    (String.valueOf(intent.getAction()).endsWith(".CANCEL") ? cancels : requests).add(intent);
                }
            }
            more = !cancels.isEmpty() || !requests.isEmpty();
            for (Intent intent : cancels) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
            }
            for (Intent intent : requests) {
                Service service = service(intent.getComponent().getClassName());
                if (service instanceof IntentService) {
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private AudioService audio() {
        return (AudioService) services.get(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rowCount() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private void tap(View view) throws Exception {
        view.performClick();
        runServices();
    }

    private void option(int itemId) throws Exception {
        shadowOf(screen).clickMenuItem(itemId);
        runServices();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void rowMenu(int position, int titleRes) throws Exception {
        pick(position, titleRes);
        runServices();
    }

    private void pick(int position, int titleRes) {
        row(position).performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        int found = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(titleRes))) {
                found = i;
            }
        }
        assertTrue("no entry " + screen.getString(titleRes), found >= 0);
        shadowOf(menu).clickOnItem(found);
    }

    private String infoText(int viewId) {
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsItsTracksWithTheRemotePlaylistExpandedAndSaved() {
        assertEquals(5, rowCount());
        assertEquals("Dawn Bell", rowTitle(0));
        assertEquals("Harbor Bell", rowTitle(2));
        assertEquals("Bell Radio", rowTitle(3));
        assertEquals("Night Bell", rowTitle(4));
        assertTrue(new File(app.getFilesDir(), "Audio460033_playlist.json").exists());
    }

    @Test
    public void playsPausesSkipsAndStops() throws Exception {
        tap(row(0));
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Dawn Bell", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertNotNull(shadowOf(audio()).getLastForegroundNotification());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio().getPosition() >= 1200);
        assertEquals("0:01", text(R.id.time_current));

        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.time_current));

        tap(screen.findViewById(R.id.next));
        assertEquals("Dusk Bell", text(R.id.track_title));
        assertTrue(shown(R.id.time_current));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Dawn Bell", audio().getNowPlayingText());

        option(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnlyWhenItInterruptsNothing() throws Exception {
        Intent autoPlay = new Intent().putExtra("AutoPlayTrack", 1);
        screen = open(autoPlay).get();
        assertEquals("Dusk Bell", audio().getNowPlayingText());

        screen = open(new Intent().putExtra("AutoPlayTrack", 0)).get();
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Dusk Bell", audio().getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", 0);
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        tap(screen.findViewById(R.id.indicator_repeat));
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        option(R.id.repeat_mode_off);
        option(R.id.shuffle_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
        rowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Bell Radio\n\nTest Choir - Tone Station", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).contains(
                screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertEquals("A live bell stream", infoText(R.id.description_text));

        DataSource.setFileDescriptorTransform((fd, offset) -> "bell");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bell"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Bells");
        rowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Dawn Bell", infoText(R.id.title_text));
        assertEquals("Morning Bells", infoText(R.id.album_text));
        assertEquals("", infoText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithABadStatusPageShowsItsOwnTextAndIsNotAskedAgain() throws Exception {
        statusPage = "<html><body>Not a status</body></html>";
        rowMenu(3, R.string.audio_context_menu_track_info);
        rowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests);
        assertEquals("Bell Radio", infoText(R.id.title_text));
        assertEquals("", infoText(R.id.shoutcast_text));
    }

    @Test
    public void aProgressDialogWithNoTrackBehindItEndsInAToast() {
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private static void reply(HttpExchange exchange, int status, String page) throws IOException {
        byte[] body = page.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        rowMenu(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesARowWithItsYearAlbumAndArtistAndWhatIsPlaying() throws Exception {
        rowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Harbor Bell " + HARBOR_BELL,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioItem dawn = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        dawn.year = "2026";
        dawn.artist = "Bell Choir";
        rowMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Dawn Bell (2026, Bell Choir)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tap(row(1));
        option(R.id.share);
        assertEquals("Listening to Dusk Bell",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsATrackThenPlaysItFromTheCacheAndDeletesIt() throws Exception {
        rowMenu(2, R.string.audio_context_menu_cache_and_play);
        assertTrue(cache().isItemDownloaded(HARBOR_BELL));
        File cached = new File(cache().getItemPath(HARBOR_BELL));
        assertTrue(cached.exists());
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Harbor Bell", audio().getNowPlayingText());
        assertFalse(audio().isStreaming());

        rowMenu(2, R.string.audio_context_menu_delete_from_cache);
        assertFalse(cache().isItemDownloaded(HARBOR_BELL));
        assertFalse(cached.exists());
    }

    @Test
    public void aDownloadCancelledBeforeItRunsCachesNothing() throws Exception {
        pick(2, R.string.audio_context_menu_add_to_cache);
        rowMenu(2, R.string.audio_context_menu_cancel_caching);
        assertFalse(cache().isItemDownloaded(HARBOR_BELL));
    }

    @Test
    public void onReturnTheCacheSyncForgetsADownloadWhoseFileIsGone() throws Exception {
        rowMenu(2, R.string.audio_context_menu_add_to_cache);
        assertTrue(new File(cache().getItemPath(HARBOR_BELL)).delete());

        controller.pause().stop();
        runServices();
        controller.restart().start().resume();
        runServices();
        assertFalse(cache().isItemDownloaded(HARBOR_BELL));
    }

    @Test
    public void refreshReadsTheRemotePlaylistAgain() throws Exception {
        web.createContext("/Audio460033/evening.m3u", exchange -> reply(exchange, 200,
                "#EXTM3U\n#EXTINF:1,Night Bell\nnight_bell.wav\n#EXTINF:1,Late Bell\nnight_bell.wav\n"));
        option(R.id.refresh);
        assertEquals(6, rowCount());
        assertEquals("Late Bell", rowTitle(5));
    }

    @Test
    public void aRefreshThatFailsKeepsTheListShown() throws Exception {
        web.createContext("/Audio460033/evening.m3u", exchange -> reply(exchange, 404, "gone"));
        option(R.id.refresh);
        assertEquals(5, rowCount());
        assertEquals("Night Bell", rowTitle(4));
    }
}
