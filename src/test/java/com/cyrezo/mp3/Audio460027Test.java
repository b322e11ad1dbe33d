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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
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
 * Audio460027 as the launcher starts it: its intents go to the app's own services, which answer
 * through the service binders and local broadcasts; the web stand-in serves stubs/web on
 * 127.0.0.1:18080, the port the screen's track arrays name, with this test's Shoutcast status.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460027Test {

    private HttpServer server;
    /** The Shoutcast status page the stand-in serves as /7.html. */
    private String statusPage = "<html><body>7,1,20,50,5,128,Radio 27 Live</body></html>";
    private volatile int statusRequests;
    /** What the stand-in serves as the screen's remote PLS instead of its file, when set. */
    private String stationsPage;
    private Application app;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private ActivityController<Audio460027> controller;
    private Audio460027 screen;

    @Before
    public void setUp() throws Exception {
        // Another run on this machine may hold the port for a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = StaticWebServer.start(new File("stubs/web"), StaticWebServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (tries == 1200) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            reply(exchange, statusPage);
        });
        server.createContext("/Audio460027/stations.pls", exchange -> {
            if (stationsPage != null) {
                reply(exchange, stationsPage);
            } else {
                StaticWebServer.serve(new File("stubs/web").getCanonicalFile(), exchange);
            }
        });
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        bindable(new Intent("com.cyrezo.mp3.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));

        controller = Robolectric.buildActivity(Audio460027.class).setup();
        screen = controller.get();
        deliverStartedServices();
    }

    private static void reply(HttpExchange exchange, String page) throws IOException {
        byte[] body = page.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // The support library's broadcast manager is process-wide: leave no receiver behind.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private final List<Intent> bindIntents = new ArrayList<Intent>();

    private boolean isBindIntent(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(
                        Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Hands each intent the app started to its service, as the system would, until none is left:
     * an IntentService takes a CANCEL in onStartCommand, ahead of the intents queued before it.
     */
    private void deliverStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!isBindIntent(intent)) { // Robolectric lists binds among the started services
                started.add(intent);
            }
        }
        if (started.isEmpty()) {
            return;
        }
        for (Intent intent : started) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService && String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : started) {
            Service service = service(intent.getComponent().getClassName());
            if (!(service instanceof IntentService)) {
                service.onStartCommand(intent, 0, 1);
            } else if (!String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        deliverStartedServices();
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private String rowTitle(int position) {
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    private AudioService audio() {
        return (AudioService) services.get(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    private void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        deliverStartedServices();
    }

    private void chooseOption(int menuItemId) throws Exception {
        shadowOf(screen).clickMenuItem(menuItemId);
        deliverStartedServices();
    }

    /**
     * Long-presses the row and picks the entry titled titleRes from the context menu it opens.
     */
    private void chooseFromRowMenu(int position, int titleRes) throws Exception {
        pickFromRowMenu(position, titleRes);
        deliverStartedServices();
    }

    private void pickFromRowMenu(int position, int titleRes) {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleRes));
    }

    private String dialogText(int viewId) {
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private boolean visible(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsItsTracksExpandedByItsManagerAndSavesThem() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Morning Tone", rowTitle(0));
        assertEquals("Remote Chime", rowTitle(2));
        assertEquals("Radio 27 Live", rowTitle(3));
        assertTrue(new File(app.getFilesDir(), "Audio460027_playlist.json").exists());
    }

    @Test
    public void anEmptySavedPlaylistIsExpandedAgainRatherThanTakenAsACancel() throws Exception {
        app.openFileOutput("Audio460027_playlist.json", Context.MODE_PRIVATE).close();
        screen = Robolectric.buildActivity(Audio460027.class).setup().get();
        deliverStartedServices();
        assertNotNull(list().getAdapter());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheAudioService() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        deliverStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertEquals("Morning Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertTrue(visible(R.id.pause));
        assertNotNull(shadowOf(audio()).getLastForegroundNotification());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio().getState());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.time_current)); // blinking while paused

        click(R.id.next);
        assertEquals("Evening Chime", audio().getNowPlayingText());
        assertTrue(visible(R.id.time_current));
        click(R.id.prev);
        assertEquals("Morning Tone", audio().getNowPlayingText());

        chooseOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio().getState());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenuAndAreKept() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        chooseOption(R.id.repeat_mode_single);
        chooseOption(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStreamAndTheTagsOfAnAsset() throws Exception {
        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests);
        assertTrue(dialogText(R.id.shoutcast_text).contains(
                screen.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(dialogText(R.id.title_text).endsWith("Radio 27 Live"));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Bench");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Morning Tone", dialogText(R.id.title_text));
        assertEquals("Test Bench", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgain() throws Exception {
        statusPage = "<html><body>No status here</body></html>";
        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Radio 27 Live", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));

        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests);
        assertEquals("Radio 27 Live", dialogText(R.id.title_text));
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStorageGrants() throws Exception {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        deliverStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesARowWithItsAddressAndWhatIsPlaying() throws Exception {
        chooseFromRowMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Chime http://127.0.0.1:18080/Audio460027/remote_chime.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        deliverStartedServices();
        chooseOption(R.id.share);
        assertEquals("Listening to Morning Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesARemoteTrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        String uri = "http://127.0.0.1:18080/Audio460027/remote_chime.wav";
        chooseFromRowMenu(2, R.string.audio_context_menu_add_to_cache);
        assertTrue(cache().isItemDownloaded(uri));
        File cached = new File(cache().getItemPath(uri));
        assertTrue(cached.exists());

        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        deliverStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audio().getState());
        assertFalse(audio().isStreaming());

        chooseFromRowMenu(2, R.string.audio_context_menu_delete_from_cache);
        assertFalse(cache().isItemDownloaded(uri));
        assertFalse(cached.exists());
    }

    @Test
    public void onReturnTheCacheSyncDropsADownloadWhoseFileIsGone() throws Exception {
        String uri = "http://127.0.0.1:18080/Audio460027/remote_chime.wav";
        chooseFromRowMenu(2, R.string.audio_context_menu_add_to_cache);
        assertTrue(new File(cache().getItemPath(uri)).delete());

        controller.pause().stop();
        deliverStartedServices();
        controller.restart().start().resume();
        deliverStartedServices();
        assertFalse(cache().isItemDownloaded(uri));
    }

    @Test
    public void aDownloadCancelledBeforeItRunsLeavesNothingCached() throws Exception {
        String uri = "http://127.0.0.1:18080/Audio460027/remote_chime.wav";
        pickFromRowMenu(2, R.string.audio_context_menu_add_to_cache);
        chooseFromRowMenu(2, R.string.audio_context_menu_cancel_caching);
        assertFalse(cache().isItemDownloaded(uri));
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(uri).state);
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromTheWeb() throws Exception {
        stationsPage = "[playlist]\nFile1=live\nTitle1=Radio 27 Live\nLength1=-1\n"
                + "File2=night\nTitle2=Radio 27 Night\nLength2=-1\n";
        chooseOption(R.id.refresh);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Radio 27 Night", rowTitle(4));
    }
}
