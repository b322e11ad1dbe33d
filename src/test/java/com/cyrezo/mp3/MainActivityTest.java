package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the launcher lists the screens; each row opens its screen, and
 * what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensEachScreenFromItsRow() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screens);
        assertEquals(11, list.getAdapter().getCount());
        System.out.println("Launcher: " + launcher.getTitle());
        boolean connected = false;
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            String title = list.getAdapter().getItem(row).toString();
            shadowOf(list).performItemClick(row);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("  " + title + ": not in the build yet");
                continue;
            }
            if (!connected) {
                connectServices(launcher.getApplication());
                connected = true;
            }
            Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(title, opened.getTitle().toString());
            System.out.println("  " + title + ":");
            print(opened.getWindow().getDecorView(), "    ");
        }
    }

    /**
     * Robolectric hands a bound connection no binder of its own: give the screens' binds the
     * services' real binders, as the device would.
     */
    private static void connectServices(Application app) throws Exception {
        IBinder player = bind(app, new Intent("com.cyrezo.mp3.audio.action.START").setClassName(app, "com.cyrezo.mp3.AudioService"));
        serve(app, new Intent("com.cyrezo.mp3.audio.action.PLAY").setClassName(app, "com.cyrezo.mp3.AudioService"), player);
        bind(app, new Intent().setClassName(app, "com.cyrezo.mp3.AudioCacheService"));
    }

    private static IBinder bind(Application app, Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        serve(app, intent, binder);
        return binder;
    }

    private static void serve(Application app, Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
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
