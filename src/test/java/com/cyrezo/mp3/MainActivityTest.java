/*
 * Clicks each row of the launcher's list in turn and builds the activity the click asks for. It
 * waits until that screen's recycler shows rows, checks its title against the row text and prints
 * the visible text of its window. A row whose class cannot be loaded is reported and skipped.
 * runServicesInTurn comes from the ScreenTestSupport base class, and each opened screen is kept so
 * it can be paused, stopped and destroyed after the test.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): the launcher lists the screens; each row opens its screen, and
 * what the screen shows is printed. As on a device, the services the app starts run in turn and
 * its binds reach the real services; the web stand-in serves stubs/web (see ScreenTestSupport).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTestSupport<MainActivity> {

    /**
     * Kept so closeScreens can end every opened screen, even when an assertion fails partway.
     */
    private final List<ActivityController<? extends Activity>> screens =
            new ArrayList<ActivityController<? extends Activity>>();

    public MainActivityTest() {
        super(MainActivity.class);
    }

    @After
    public void closeScreens() {
        // The app's statics outlive the test: its screens end as on a device.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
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
            // Robolectric records the started activity instead of launching it, so the Intent is
            // taken from the shadow and the screen is built here.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("  " + title + ": not in the build yet");
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            screens.add(controller);
            Activity opened = controller.get();
            RecyclerView tracks = (RecyclerView) opened.findViewById(R.id.recycler);
            // Stops when the recycler has a child or 5000 ms of uptime pass. Each pass runs the
            // started services and idles the main looper 100 ms, so screens that fill from a
            // service get time to load.
            for (long end = SystemClock.uptimeMillis() + 5000; tracks.getChildCount() == 0
                    && SystemClock.uptimeMillis() < end; ) {
                runServicesInTurn();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Each screen's title must equal the text of the row that opened it.
            assertEquals(title, opened.getTitle().toString());
            System.out.println("  " + title + ":");
            print(opened.getWindow().getDecorView(), "    ");
        }
    }

    /**
     * Prints the text of every visible TextView, buttons included, in tree order. An invisible
     * view hides its whole subtree, empty text is skipped, and the indent is the same at every
     * depth, so the output is flat.
     */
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
