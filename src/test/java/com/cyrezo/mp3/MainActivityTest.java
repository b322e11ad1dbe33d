package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensByTitleAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screens);

        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Playlist 2", list.getAdapter().getItem(2).toString());

        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.cyrezo.mp3.Audio460021", started.getComponent().getClassName());
    }
}
