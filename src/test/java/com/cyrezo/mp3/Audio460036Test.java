/*
 * Robolectric tests for the Audio460036 screen, each opened through open(), checking playback,
 * shuffle and repeat, track info, sound permissions, sharing, caching and refresh, mostly through
 * the base's shared flows and await. Skipping shows that prev from the first row goes to the last
 * row, and next from there returns to the first. Choosing shuffle or repeat in the menu changes
 * the service without a new toast, while the indicators show one. Tests that change what is served
 * copy stub files into a fresh temp folder first.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

    /**
     * The null check lets await poll before any dialog has been shown.
     */
    private boolean infoDialogShown() {
        return screen.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing();
    }

    private void awaitInfoDialog() throws Exception {
        await(this::infoDialogShown);
    }

    @Test
    public void listsItsTracksExpandingTheRemotePlaylistAndLoadsTheSavedListNextTime() throws Exception {
        // The screen name and the titles expected in this list.
        listsAndLoadsTheSavedList("Audio460036", "Low Tone", "Tone Radio", "Extra Tone");
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheAudioService() throws Exception {
        // Plays row 1, "High Tone", seeks to 1100 ms, then pauses and checks the blink.
        AudioService audio = playAndSeek(1, "High Tone", 1100);

        pauseAndBlink();

        // Prev goes from row 1 to row 0, "Low Tone". Prev again from the first row goes to the
        // last, "Extra Tone", and next goes back to "Low Tone".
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
        tapRepeat("Repeating the current song");
        // The menu's choices are made silently.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The latest toast is still the indicator's, while the service holds ALL_TRACKS and
        // SHUFFLE.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // After reopening with both checked, one shuffle-indicator tap turns shuffle off with its
        // toast.
        reopenWithChecked(5, R.id.repeat_mode_all, R.id.shuffle_mode_on);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheStatusOfALiveStreamAndTheTextOfAWebTrack() throws Exception {
        open();
        // Row 3 is the stream "Tone Radio".
        showsTheStandInsStreamStatus(3, "Tone Radio", this::infoDialogShown);

        pressOk();
        contextMenu(2, "Track info");
        awaitInfoDialog();
        // Row 2, a web track, gives its own title and description, no status text, and no
        // metadataTask held.
        assertEquals("Remote Tone", dialogText(R.id.title_text));
        assertEquals("A C5 tone from the web", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(screen.metadataTask);
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndNothingToAskEndsInAToast() throws Exception {
        // Only copies of the playlist and its tone are served from the new folder, and the radio's
        // status lookup fails. lastBadHtml records the radio's address.
        serveCopyOf(folder.newFolder("web"), "Audio460036/extra.m3u", "Audio460036/extra_tone.wav");
        open();
        contextMenu(3, "Track info");
        awaitInfoDialog();
        assertEquals("Tone Radio", dialogText(R.id.title_text));
        assertEquals("http://127.0.0.1:18080/Audio460036/radio", screen.lastBadHtml);

        pressOk();
        contextMenu(3, "Track info");
        // The second info holds no metadataTask right after choosing it, yet it still shows the
        // description.
        assertNull(screen.metadataTask);
        awaitInfoDialog();
        assertEquals("A live tone stream", dialogText(R.id.description_text));

        // Dialog 3 shown here ends in the unable-to-get-track-info toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAnAssetAsRingtoneAfterBothPermissionStepsAndRefusesALiveStream() throws Exception {
        writeSettingsAllowed(false);
        open();
        // Write settings is refused first, so row 1 goes through both permission steps. The
        // predicate accepts any request code but -1.
        setSoundAfterBothPermissionSteps(1, "Set as ringtone", code -> code != -1, RingtoneManager.TYPE_RINGTONE);

        // The live stream on row 3 is refused as notification sound with a toast.
        contextMenu(3, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        open();
        // Row 2's share text includes its address, and playing row 0 shares only its title.
        shareRowAndWhatIsPlaying(2, "Listening to Remote Tone http://127.0.0.1:18080/Audio460036/remote_tone.wav",
                0, "Listening to Low Tone");
    }

    @Test
    public void cachesAWebTrackDeletesItPlaysItFromTheCacheAndSyncsTheCacheOnReturn() throws Exception {
        open();
        AudioCacheService cache = service(AudioCacheService.class);
        String url = "http://127.0.0.1:18080/Audio460036/remote_tone.wav";
        cacheDeleteAndPlayFromTheCache(2, url, "Remote Tone");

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

        // One entry is appended to the served playlist, so refresh grows the list to 6 with "Extra
        // Again" at index 5.
        Files.write(new File(root, "Audio460036/extra.m3u").toPath(),
                "#EXTINF:1,Extra Again\nextra_tone.wav\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Extra Again", rowTitle(5));
    }
}
