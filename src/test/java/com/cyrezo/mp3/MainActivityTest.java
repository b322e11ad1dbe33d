package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start (README): the launcher lists the screens; each row opens its screen, and
 * what the screen shows is printed. As on a device, the services the app starts run and its
 * binds reach the real services; the web stand-in serves stubs/web.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    private final List<ActivityController<? extends Activity>> screens =
            new ArrayList<ActivityController<? extends Activity>>();
    private final Intent[] bindings = new Intent[2];
    private HttpServer web;

    @Before
    public void startWeb() throws Exception {
        // The port is the one the track arrays name; another test may still hold it a moment.
        for (int attempt = 0; web == null; attempt++) {
            try {
                web = StaticWebServer.start(new File("stubs/web"), StaticWebServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stop() {
        // The app's statics outlive the test: its screens and services end as on a device.
        try {
            for (ActivityController<? extends Activity> screen : screens) {
                screen.pause().stop().destroy();
            }
        } finally {
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            web.stop(0);
        }
    }

    @Test
    public void opensEachScreenFromItsRow() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = launcher.getApplication();
        ListView list = (ListView) launcher.findViewById(R.id.screens);
        assertEquals(11, list.getAdapter().getCount());
        System.out.println("Launcher: " + launcher.getTitle());
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            String title = list.getAdapter().getItem(row).toString();
            shadowOf(list).performItemClick(row);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("  " + title + ": not in the build yet");
                continue;
            }
            if (services.isEmpty()) {
                connectServices(app);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            screens.add(controller);
            Activity opened = controller.get();
            RecyclerView tracks = (RecyclerView) opened.findViewById(R.id.recycler);
            for (long end = SystemClock.uptimeMillis() + 5000; tracks.getChildCount() == 0
                    && SystemClock.uptimeMillis() < end; ) {
                runStartedServices(app);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(title, opened.getTitle().toString());
            System.out.println("  " + title + ":");
            print(opened.getWindow().getDecorView(), "    ");
        }
    }

    /**
     * Robolectric hands a bound connection no binder of its own: the screens' binds get the
     * services' real binders.
     */
    private void connectServices(Application app) throws Exception {
        Intent start = new Intent("com.cyrezo.mp3.audio.action.START").setClassName(app, "com.cyrezo.mp3.AudioService");
        Intent play = new Intent("com.cyrezo.mp3.audio.action.PLAY").setClassName(app, "com.cyrezo.mp3.AudioService");
        Intent cache = new Intent().setClassName(app, "com.cyrezo.mp3.AudioCacheService");
        bindings[0] = start;
        bindings[1] = cache;
        for (Intent bind : new Intent[]{start, play, cache}) {
            IBinder binder = service(bind.getComponent().getClassName()).onBind(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        }
    }

    private Service service(String name) throws Exception {
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            services.put(name, service);
        }
        return service.get();
    }

    /**
     * Robolectric only records startService: hand each started intent to its service. It
     * records the binding intents too; binding starts nothing.
     */
    private void runStartedServices(Application app) throws Exception {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.filterEquals(bindings[0]) || started.filterEquals(bindings[1])) {
                continue;
            }
            Service service = service(started.getComponent().getClassName());
            // An IntentService's own worker thread does not run here: its job runs in turn.
            if (service instanceof IntentService && !String.valueOf(started.getAction()).endsWith(".CANCEL")) {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
            } else {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
