/*
 * Runs the Audio460021 screen under Robolectric, one user job per test, through helpers it
 * inherits from ScreenTestSupport for launching, waiting and reading views. Most tests open the
 * screen with its five rows. They then act through a row, a button, the options menu or a row's
 * context menu, and check the AudioService, the shown views, the latest toast or dialog, or the
 * intent the screen started. Tests that need the served files to differ first serve a fresh copy
 * of the remote playlist and its track from a temporary folder.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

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
        listsAndLoadsTheSavedList("Audio460021", "Morning Tone", "Tone Station", "Dusk Tone");
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheAudioService() throws Exception {
        // A 1200 ms position is expected to read 0:01 on the elapsed-time label, since the part
        // below a whole second is not shown.
        AudioService audio = playAndSeek(0, "Morning Tone", 1200);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:01", text(R.id.time_current));

        pauseAndBlink();

        // Next from Morning Tone is expected to reach Evening Tone and prev to return, so these
        // titles follow the row order.
        screen.findViewById(R.id.next).performClick();
        await(() -> audio.isPlaying() && "Evening Tone".equals(text(R.id.track_title)));
        // Skipping resumes play, so the elapsed time must be shown again after the pause's
        // blinking.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.prev).performClick();
        await(() -> audio.isPlaying() && "Morning Tone".equals(text(R.id.track_title)));

        // Stop lives in the options menu; afterwards the play button returns and the elapsed time
        // is back at 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> audio.getState() == AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void keepsShuffleAndRepeatChosenOnTheIndicatorsAndInTheMenu() throws Exception {
        openFromLauncher(5);
        AudioService audio = service(AudioService.class);
        tapRepeat("Repeating the current song", "Repeating all songs", "Repeat is off");
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // After the three taps repeat is off, so choosing all tracks from the menu is what sets
        // ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The menu of a reopened screen must show both choices checked, and the service keeps
        // shuffle on.
        reopenWithChecked(5, R.id.repeat_mode_all, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void showsTheStatusOfALiveStreamAndTheTagsOfAnAsset() throws Exception {
        openFromLauncher(5);
        showsTheStandInsStreamStatus(3, "Tone Station",
                () -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());

        pressOk();
        contextMenu(0, "Track info");
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Morning Tone", dialogText(R.id.title_text));
        assertEquals("A 440 Hz tone", dialogText(R.id.description_text));
        // An asset has no stream status, so that view yields no text.
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithABadStatusPageIsNotAskedAgainAndAMissingTrackEndsInAToast() throws Exception {
        // The fresh folder holds just the remote playlist and its track, the setting in which the
        // stream's status lookup is expected to fail.
        serveCopyOf(folder.newFolder("web"), "Audio460021/more.m3u", "Audio460021/dusk_tone.wav");
        openFromLauncher(5);
        contextMenu(3, "Track info");
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone Station", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));

        pressOk();
        contextMenu(3, "Track info");
        // No info task after the second ask shows that the failed stream was not queried again.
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
        setSoundAfterBothPermissionSteps(0, "Set as ringtone", code -> code != -1, RingtoneManager.TYPE_RINGTONE);

        // Row 3 is the live stream, which has no file to set as a sound.
        contextMenu(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        openFromLauncher(5);
        shareRowAndWhatIsPlaying(2, "Listening to Noon Tone http://127.0.0.1:18080/Audio460021/noon_tone.wav",
                1, "Listening to Evening Tone");
    }

    @Test
    public void cachesAWebTrackDeletesItAndPlaysItFromTheCache() throws Exception {
        openFromLauncher(5);
        cacheDeleteAndPlayFromTheCache(2, "http://127.0.0.1:18080/Audio460021/noon_tone.wav", "Noon Tone");
    }

    @Test
    public void refreshesTheRemotePlaylistFromTheMenu() throws Exception {
        File root = serveCopyOf(folder.newFolder("web"), "Audio460021/more.m3u", "Audio460021/dusk_tone.wav");
        openFromLauncher(5);

        // Appending one entry makes the list grow from five to six only if refresh fetches the
        // playlist again.
        Files.write(new File(root, "Audio460021/more.m3u").toPath(),
                "#EXTINF:2,Dusk Again\ndusk_tone.wav\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Dusk Again", rowTitle(5));
    }
}
