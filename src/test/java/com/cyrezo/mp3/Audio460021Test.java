package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/**
 * Audio460021 as the app runs it, opened from the launcher (see ScreenTestSupport), its web tracks
 * on the web stand-in at 127.0.0.1:18080.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460021Test extends ScreenTestSupport<Audio460021> {

    public Audio460021Test() {
        super(Audio460021.class);
    }

    @Test
    public void listsItsTracksExpandingTheRemotePlaylistAndLoadsTheSavedListNextTime() throws Exception {
        openFromLauncher(5);
        assertEquals("Morning Tone", rowTitle(0));
        assertEquals("Tone Station", rowTitle(3));
        assertEquals("Dusk Tone", rowTitle(4));
        await(() -> app.getFileStreamPath("Audio460021_playlist.json").exists());

        close();
        serveCopyOf(new File("nothing"));
        openFromLauncher(5);
        assertEquals("Dusk Tone", rowTitle(4));
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheAudioService() throws Exception {
        openFromLauncher(5);
        AudioService audio = service(AudioService.class);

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
        AudioService audio = service(AudioService.class);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (String toast : toasts) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        close();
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
        serveCopyOf(folder.newFolder("web"), "Audio460021/more.m3u", "Audio460021/dusk_tone.wav");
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

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        openFromLauncher(5);
        contextMenu(2, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Noon Tone http://127.0.0.1:18080/Audio460021/noon_tone.wav", shared.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        await(service(AudioService.class)::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesAWebTrackDeletesItAndPlaysItFromTheCache() throws Exception {
        openFromLauncher(5);
        AudioCacheService cache = service(AudioCacheService.class);
        AudioService audio = service(AudioService.class);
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
        File root = serveCopyOf(folder.newFolder("web"), "Audio460021/more.m3u", "Audio460021/dusk_tone.wav");
        openFromLauncher(5);

        Files.write(new File(root, "Audio460021/more.m3u").toPath(),
                "#EXTINF:2,Dusk Again\ndusk_tone.wav\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Dusk Again", rowTitle(5));
    }
}
