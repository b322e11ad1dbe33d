package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
 * Audio460036 (Playlist 10) as the app runs it, opened from the launcher (see ScreenTestSupport).
 * Its list: two asset tones, a web tone, a live stream and a remote M3U with one more tone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460036Test extends ScreenTestSupport<Audio460036> {

    public Audio460036Test() {
        super(Audio460036.class);
    }

    private void open() throws Exception {
        openFromLauncher(5);
    }

    private void awaitInfoDialog() throws Exception {
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsItsTracksExpandingTheRemotePlaylistAndLoadsTheSavedListNextTime() throws Exception {
        open();
        assertEquals("Low Tone", rowTitle(0));
        assertEquals("Tone Radio", rowTitle(3));
        assertEquals("Extra Tone", rowTitle(4));
        await(() -> app.getFileStreamPath("Audio460036_playlist.json").exists());

        close();
        serveCopyOf(folder.newFolder("empty"));
        open();
        assertEquals("Extra Tone", rowTitle(4));
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheAudioService() throws Exception {
        open();
        AudioService audio = service(AudioService.class);

        row(1).performClick();
        await(audio::isPlaying);
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("High Tone", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentTitle());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getPosition() >= 1100);

        screen.findViewById(R.id.pause).performClick();
        await(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.prev).performClick();
        await(() -> audio.isPlaying() && "Low Tone".equals(text(R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        await(() -> audio.isPlaying() && "Extra Tone".equals(text(R.id.track_title)));
        screen.findViewById(R.id.next).performClick();
        await(() -> audio.isPlaying() && "Low Tone".equals(text(R.id.track_title)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> audio.getState() == AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void keepsShuffleAndRepeatChosenOnTheIndicatorsAndInTheMenu() throws Exception {
        open();
        AudioService audio = service(AudioService.class);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The menu's choices are made silently.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        close();
        open();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheStatusOfALiveStreamAndTheTextOfAWebTrack() throws Exception {
        open();
        contextMenu(3, "Track info");
        awaitInfoDialog();
        String lines = System.getProperty("line.separator");
        assertEquals("Tone Radio" + lines + lines + "Test Choir - Tone Station", dialogText(R.id.title_text));
        assertEquals(String.join(lines, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), dialogText(R.id.shoutcast_text));

        pressOk();
        contextMenu(2, "Track info");
        awaitInfoDialog();
        assertEquals("Remote Tone", dialogText(R.id.title_text));
        assertEquals("A C5 tone from the web", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(screen.metadataTask);
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndNothingToAskEndsInAToast() throws Exception {
        serveCopyOf(folder.newFolder("web"), "Audio460036/extra.m3u", "Audio460036/extra_tone.wav");
        open();
        contextMenu(3, "Track info");
        awaitInfoDialog();
        assertEquals("Tone Radio", dialogText(R.id.title_text));
        assertEquals("http://127.0.0.1:18080/Audio460036/radio", screen.lastBadHtml);

        pressOk();
        contextMenu(3, "Track info");
        assertNull(screen.metadataTask);
        awaitInfoDialog();
        assertEquals("A live tone stream", dialogText(R.id.description_text));

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAnAssetAsRingtoneAfterBothPermissionStepsAndRefusesALiveStream() throws Exception {
        writeSettingsAllowed(false);
        open();
        contextMenu(1, "Set as ringtone");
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

        contextMenu(3, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        contextMenu(2, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Remote Tone http://127.0.0.1:18080/Audio460036/remote_tone.wav",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        await(service(AudioService.class)::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesAWebTrackDeletesItPlaysItFromTheCacheAndSyncsTheCacheOnReturn() throws Exception {
        open();
        AudioCacheService cache = service(AudioCacheService.class);
        AudioService audio = service(AudioService.class);
        String url = "http://127.0.0.1:18080/Audio460036/remote_tone.wav";

        contextMenu(2, "Save for offline play");
        await(() -> cache.isItemDownloaded(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        contextMenu(2, "Delete download");
        await(() -> !file.exists());

        contextMenu(2, "Download and play");
        await(() -> audio.isPlaying() && cache.isItemDownloaded(url));
        assertEquals("Remote Tone", text(R.id.track_title));
        assertFalse(audio.isStreaming());

        // Back on the screen, its cache sync drops a download whose file is gone.
        assertTrue(new File(cache.getItemPath(url)).delete());
        controller.pause().stop();
        controller.restart().start().resume();
        await(() -> !cache.isItemDownloaded(url));
    }

    @Test
    public void refreshesTheRemotePlaylistFromTheMenu() throws Exception {
        File root = folder.newFolder("web");
        serveCopyOf(root, "Audio460036/extra.m3u", "Audio460036/extra_tone.wav");
        open();

        Files.write(new File(root, "Audio460036/extra.m3u").toPath(),
                "#EXTINF:1,Extra Again\nextra_tone.wav\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Extra Again", rowTitle(5));
    }
}
