package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Audio460022's jobs, from the launcher as the app starts it: the services it starts run in
 * turn, and the two it binds are real instances.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460022Test {

    private static final String WEB = "http://127.0.0.1:18080/Audio460022/";

    private final Map<Class<?>, Service> services = new HashMap<>();
    private Application app;
    private File web;
    private HttpServer server;
    private ActivityController<Audio460022> controller;
    private Audio460022 screen;
    private AudioService audio;
    private AudioCacheService cache;
    private Intent audioBinding;
    private Intent cacheBinding;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        audioBinding = new Intent("com.cyrezo.mp3.audio.action.START", null, app, AudioService.class);
        cacheBinding = new Intent(app, AudioCacheService.class);
        web = Files.createTempDirectory("web").toFile();
        try (Stream<Path> files = Files.walk(new File("stubs/web").toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = web.toPath().resolve(new File("stubs/web").toPath().relativize(from));
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        write("7.html", "<html><body>4,1,9,50,3,96,Tone Station - Evening</body></html>");
        // The port is the one the track arrays name; another test run may hold it a while.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = StaticWebServer.start(web, StaticWebServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("com.cyrezo.mp3.Audio460022.PlaylistManager", Context.MODE_PRIVATE).edit().clear().commit();
        Audio460022_PlaylistManager.setLoadedPlaylist(null);
        audio = (AudioService) service(AudioService.class);
        cache = (AudioCacheService) service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBinding,
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBinding,
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        // The launcher's row for this screen opens it.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screens);
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio460022.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio460022.class, started).setup();
        screen = controller.get();
        runServices();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(web, name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    /**
     * Runs the services started so far, as the system would, and what they start in turn;
     * background tasks and the main thread's messages run in between.
     */
    private void runServices() throws Exception {
        for (int round = 0; round < 200; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists the binding intents too; binding starts nothing.
            if (intent.filterEquals(audioBinding) || intent.filterEquals(cacheBinding)) {
                continue;
            }
            Service service = service(Class.forName(intent.getComponent().getClassName()));
            if (service instanceof IntentService && (intent.getAction() == null || !intent.getAction().endsWith(".CANCEL"))) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) throws Exception {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Long-presses a row and picks the context-menu entry with the given title.
     */
    private void contextAction(int position, int titleRes) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        View row = row(position);
        ((View.OnCreateContextMenuListener) list().getChildViewHolder(row)).onCreateContextMenu(menu, row, null);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(titleRes), picked);
        screen.onContextItemSelected(picked);
        runServices();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void listsItsTracksWithTheRemotePlaylistExpanded() throws Exception {
        RecyclerView.Adapter adapter = list().getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals("Morning tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Night tone", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio460022_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio460022_playlist.json").exists());
    }
}
