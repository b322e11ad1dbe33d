/*
 * Runs SetRingtoneService synchronously under Robolectric and judges it by the broadcasts it sends
 * and the RingtoneManager defaults afterward. A local file track should be copied and become the
 * notification sound. A live stream should produce an error broadcast and leave the ringtone
 * unset. Each test sends one intent through setSound and then reads broadcasts.get(0), so it
 * relies on the service broadcasting its result before handleIntent returns.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Registered before each test so that both result actions are captured in this instance's
        // own broadcasts list.
        ScreenTestSupport.recordBroadcasts(app, broadcasts, SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ERROR);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio460021/playlist_2")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent does the service's work on the test thread, so the assertions can follow
        // directly without waiting.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void copiesATrackToSharedStorageAndSetsItAsTheNotificationSound() throws IOException {
        File track = new File(app.getFilesDir(), "chime.mp3");
        byte[] sound = {1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(sound);
        }
        setSound(new AudioItem(track.getPath(), "Chime", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copy = app.getContentResolver().openInputStream(set)) {
            // The buffer holds eight bytes, twice the four written, so a copy longer than the
            // source would show up as a read count above four.
            byte[] copied = new byte[8];
            assertEquals(sound.length, copy.read(copied));
            assertArrayEquals(sound, Arrays.copyOf(copied, sound.length));
        }
    }

    @Test
    public void aLiveStreamIsRefusedWithError() {
        setSound(new AudioItem("http://127.0.0.1:8000/live", "Radio", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals(app.getString(R.string.unable_to_set_sound, "Radio"),
                broadcasts.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // A null default URI shows that the refused stream stored no ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
