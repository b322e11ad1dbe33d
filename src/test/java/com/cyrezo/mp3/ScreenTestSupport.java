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
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The app as an audio screen's tests run it: the screen opened from the launcher, AudioService and
 * AudioCacheService bound with their real binders, each service start delivered to one instance per
 * class (the test plays the system's part), the web stand-in serving stubs/web on 127.0.0.1:18080.
 * Services run as on a device (runStartedServices, await), or in turn on the test's thread
 * (runServicesInTurn, and await when servicesInTurn is set). A test class extends it (its set-up
 * and tear-down run around each test); a service's test may hold one just to run the services the
 * app starts, calling tearDown() from @After.
 */
public class ScreenTestSupport<A extends Activity> {

    /** Where a test keeps files of its own, such as a copy of the stand-in's. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screenClass;
    /** How long each track lasts (ms); a test class may set it in its constructor. */
    int trackMillis = 1500;
    /** The services the screen binds, bound by setUp(). */
    AudioService audio;
    AudioCacheService cache;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /** The service starts delivered so far, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private int startId;
    /** Set by a test whose services run in turn on its own thread (runServicesInTurn) while it waits. */
    boolean servicesInTurn;
    HttpServer web;
    /** What serveStatusPage serves, and how often it was asked for. */
    String statusPage;
    volatile int statusRequests;
    ActivityController<A> controller;
    A screen;

    ScreenTestSupport(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        resetLocalBroadcasts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        // The cache service keeps its open cache files in a static map: start from none.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        web = serve(new File("stubs/web"));
        bindable(AudioService.class, new Intent("com.cyrezo.mp3.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        close();
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        if (web != null) {
            web.stop(0);
        }
    }

    /**
     * The support library's broadcast manager is a process-wide singleton: drops the receivers that
     * screens of earlier tests left behind.
     */
    static void resetLocalBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Records the local broadcasts with these actions (category DEFAULT, as the app sends them) in into. */
    static BroadcastReceiver recordBroadcasts(Context context, List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        return recorder;
    }

    /** Leaves the screen as the user does (pause, stop, destroy). */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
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

    /** Serves a copy of some of the stand-in's files in root instead, to change or leave some out. */
    File serveCopyOf(File root, String... names) throws Exception {
        for (String name : names) {
            File copy = new File(root, name);
            copy.getParentFile().mkdirs();
            Files.copy(new File("stubs/web", name).toPath(), copy.toPath());
        }
        web.stop(0);
        web = serve(root);
        return root;
    }

    /** Serves statusPage as the stand-in's Shoutcast status (/7.html), its own file while that is null. */
    void serveStatusPage() {
        serveInstead("/7.html", () -> {
            statusRequests++;
            return statusPage;
        });
    }

    /** Serves at path the page a test gives, or the stand-in's own file there while it gives none. */
    void serveInstead(String path, Supplier<String> page) {
        web.createContext(path, exchange -> {
            String text = page.get();
            if (text != null) {
                reply(exchange, 200, text);
            } else {
                StaticWebServer.serve(new File("stubs/web").getCanonicalFile(), exchange);
            }
        });
    }

    /** Answers a request to the web stand-in with a page of the test's own. */
    static void reply(HttpExchange exchange, int status, String page) throws IOException {
        byte[] body = page.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Serves a copy of all the stand-in's files in root instead, for a test to change. */
    File serveCopyOfAll(File root) throws Exception {
        Path from = new File("stubs/web").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            return serveCopyOf(root, files.filter(Files::isRegularFile)
                    .map(file -> from.relativize(file).toString()).toArray(String[]::new));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) running.get(type.getName()).get();
    }

    /** The running instance of a service, created with intent when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type, Intent intent) {
        ServiceController<? extends Service> service = running.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            running.put(type.getName(), service);
        }
        return (T) service.get();
    }

    /** Ends a running service, as the system does when its process goes. */
    void destroyService(Class<? extends Service> type) {
        running.remove(type.getName()).destroy();
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        Service service = service(type, intent);
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Delivers every service start the app made, as the system would (Robolectric lists binds too). */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.contains(new Intent.FilterComparison(next))) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            service(type, next);
            delivered.add(next);
            running.get(type.getName()).withIntent(next).startCommand(0, ++startId);
        }
    }

    /**
     * Runs what the app started at once on the test's thread, until nothing is left: cancel requests
     * first (an IntentService takes them in onStartCommand, ahead of its queue), then each request
     * in turn (an IntentService's onHandleIntent), the main thread's messages in between.
     */
    @SuppressWarnings("unchecked")
    void runServicesInTurn() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (boolean more = true; more; ) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> cancels = new ArrayList<>();
            List<Intent> requests = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (!binds.contains(new Intent.FilterComparison(next))) {
                    (String.valueOf(next.getAction()).endsWith(".CANCEL") ? cancels : requests).add(next);
                }
            }
            more = !cancels.isEmpty() || !requests.isEmpty();
            for (Intent next : cancels) {
                service((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next)
                        .onStartCommand(next, 0, ++startId);
            }
            for (Intent next : requests) {
                Service service = service((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next);
                delivered.add(next);
                if (service instanceof IntentService) {
                    handle.invoke(service, next);
                } else {
                    service.onStartCommand(next, 0, ++startId);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (servicesInTurn) {
                runServicesInTurn();
            } else {
                runStartedServices();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** Starts the app, taps the screen's row (its title) in the launcher and waits until its list shows. */
    A openFromLauncher(int tracks) throws Exception {
        controller = launch(new Intent());
        screen = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == tracks);
        return screen;
    }

    /**
     * Starts the app, taps the screen's row in the launcher and runs what the screen starts at once
     * on the test's thread: its services in turn, its AsyncTasks as they are executed.
     */
    A openFromLauncher() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = launch(new Intent());
        screen = controller.get();
        runServicesInTurn();
        return screen;
    }

    /** Starts the app and taps the screen's row (its title) in the launcher, extras added to what it starts. */
    ActivityController<A> launch(Intent extras) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.screens);
        CharSequence title = app.getPackageManager().getActivityInfo(new ComponentName(app, screenClass), 0)
                .loadLabel(app.getPackageManager());
        int position = 0;
        while (!title.equals(screens.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(screens).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screenClass, started.putExtras(extras)).setup();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    void contextMenu(int position, String title) {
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

    /** Long-presses a row of a screen whose row menu is a dialog, and picks the entry titled titleRes. */
    void pickFromRowMenu(int position, int titleRes) {
        row(position).performLongClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no entry " + screen.getString(titleRes));
    }

    /** Taps a view of the screen and runs what it starts in turn. */
    void tap(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        runServicesInTurn();
    }

    /** Picks an item of the screen's options menu and runs what it starts in turn. */
    void chooseOption(int itemId) throws Exception {
        shadowOf(screen).clickMenuItem(itemId);
        runServicesInTurn();
    }

    /** Picks the entry titled titleRes from a row's dialog menu and runs what it starts in turn. */
    void chooseFromRowMenu(int position, int titleRes) throws Exception {
        pickFromRowMenu(position, titleRes);
        runServicesInTurn();
    }

    boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** The text of a view in the latest dialog, empty when it is hidden. */
    String dialogTextOrEmpty(int viewId) {
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a view in the latest dialog, null when it is hidden. */
    String dialogText(int viewId) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The user's switch on the system's "modify system settings" screen. */
    void writeSettingsAllowed(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the screen with its tracks listed, taps a row and waits until the audio service plays. */
    AudioService playRow(int tracks, int position) throws Exception {
        openFromLauncher(tracks);
        AudioService audio = service(AudioService.class);
        row(position).performClick();
        await(audio::isPlaying);
        return audio;
    }

    /**
     * Plays a row of the screen's five tracks (each a second and a half long): its title shows on the
     * screen and in the notification, and dragging the seek bar to seekTo (ms) moves the playback there.
     */
    AudioService playAndSeek(int position, String title, int seekTo) throws Exception {
        AudioService audio = playRow(5, position);
        assertEquals(title, text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(title, shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentTitle());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekTo, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getPosition() >= seekTo);
        return audio;
    }

    /** Pauses the playing track: play shows, and the elapsed time blinks (hidden, then shown half a second on). */
    void pauseAndBlink() throws Exception {
        screen.findViewById(R.id.pause).performClick();
        await(service(AudioService.class)::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /**
     * Saves a row (url) from its dialog menu, its file then gone: the screen's cache sync, run when
     * the user comes back to the screen, drops the download. Runs the services in turn.
     */
    void cacheSyncOnReturnDropsAGoneFile(int position, String url) throws Exception {
        chooseFromRowMenu(position, R.string.audio_context_menu_add_to_cache);
        assertTrue(new File(service(AudioCacheService.class).getItemPath(url)).delete());

        controller.pause().stop();
        runServicesInTurn();
        controller.restart().start().resume();
        runServicesInTurn();
        assertFalse(service(AudioCacheService.class).isItemDownloaded(url));
    }

    /**
     * Lists the screen's five tracks (rows 0, 3 and 4 checked), waits until the list is saved as
     * name_playlist.json, and lists it from there once the web serves nothing.
     */
    void listsAndLoadsTheSavedList(String name, String first, String stream, String last) throws Exception {
        openFromLauncher(5);
        assertEquals(first, rowTitle(0));
        assertEquals(stream, rowTitle(3));
        assertEquals(last, rowTitle(4));
        await(() -> app.getFileStreamPath(name + "_playlist.json").exists());

        close();
        serveCopyOf(folder.newFolder("empty"));
        openFromLauncher(5);
        assertEquals(last, rowTitle(4));
    }

    /**
     * Picks "Track info" on a live stream's row and waits until shown tells that the screen shows it:
     * the row's title over the stand-in's song, and the stand-in's Shoutcast status (its 7.html).
     */
    void showsTheStandInsStreamStatus(int position, String title, BooleanSupplier shown) throws Exception {
        contextMenu(position, "Track info");
        await(shown);
        String lines = System.getProperty("line.separator");
        assertEquals(title + lines + lines + "Test Choir - Tone Station", dialogText(R.id.title_text));
        assertEquals(String.join(lines, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), dialogText(R.id.shoutcast_text));
    }

    /**
     * Picks "Track info" from the dialog menu of an asset's row, its file tagged with value under key
     * (MediaMetadataRetriever's): the row's title shows, the tag in the view viewId, and no Shoutcast status.
     */
    void showsAnAssetsTag(int position, String title, int key, int viewId, String value) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), key, value);
        chooseFromRowMenu(position, R.string.audio_context_menu_track_info);
        assertEquals(title, dialogTextOrEmpty(R.id.title_text));
        assertEquals(value, dialogTextOrEmpty(viewId));
        assertEquals("", dialogTextOrEmpty(R.id.shoutcast_text));
    }

    /** Taps the repeat indicator once for each toast, which it shows in turn. */
    void tapRepeat(String... toasts) {
        for (String toast : toasts) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    /** Opens the screen anew, its tracks listed, and finds these items checked in its options menu. */
    void reopenWithChecked(int tracks, int... items) throws Exception {
        close();
        openFromLauncher(tracks);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        for (int item : items) {
            assertTrue(menu.findItem(item).isChecked());
        }
    }

    /**
     * Shares a row from its context menu, then, once a tap on another row plays, what is playing from
     * the options menu; returns what the row's share sent.
     */
    Intent shareRowAndWhatIsPlaying(int position, String rowText, int playing, String playingText) throws Exception {
        contextMenu(position, screen.getString(R.string.audio_context_menu_share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(rowText, shared.getStringExtra(Intent.EXTRA_TEXT));

        row(playing).performClick();
        await(service(AudioService.class)::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(playingText, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        return shared;
    }

    /**
     * Saves a web row for offline play, deletes the download, then has it downloaded and played: it
     * plays from the cache, titled title.
     */
    void cacheDeleteAndPlayFromTheCache(int position, String url, String title) throws Exception {
        AudioCacheService cache = service(AudioCacheService.class);
        AudioService audio = service(AudioService.class);
        contextMenu(position, "Save for offline play");
        await(() -> cache.isItemDownloaded(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        contextMenu(position, "Delete download");
        await(() -> !file.exists());

        contextMenu(position, "Download and play");
        await(() -> audio.isPlaying() && cache.isItemDownloaded(url));
        assertEquals(title, text(R.id.track_title));
        assertFalse(audio.isStreaming());
    }

    /**
     * Picks a row's context menu entry that sets a sound while writing settings is not allowed, and
     * agrees to the dialog; the settings screen it then opens for a result (the first whose request
     * code is one of settingsRequest) is taken through allowSettingsAndStorage.
     */
    void setSoundAfterBothPermissionSteps(int position, String entry, IntPredicate settingsRequest, int type) throws Exception {
        contextMenu(position, entry);
        pressOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        while (!settingsRequest.test(settings.requestCode)) {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        }
        allowSettingsAndStorage(settings.intent, type);
    }

    /**
     * The steps before a sound of type (RingtoneManager's) is set: on the system's settings screen
     * the screen opened (settings, null where it opens none) writing settings is allowed, then the
     * storage permission the screen asks is granted; waits until the sound is set.
     */
    void allowSettingsAndStorage(Intent settings, int type) throws Exception {
        if (settings != null) {
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            writeSettingsAllowed(true);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
    }
}
