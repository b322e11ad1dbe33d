package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * Audio460035 ("Playlist 9") as the app runs it, opened from the launcher (see ScreenTestSupport);
 * its web tracks come from the web stand-in on 127.0.0.1:18080.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460035Test extends ScreenTestSupport<Audio460035> {

    /**
     * Base address of this screen's web files; "gull_call.wav" and "station" are resolved against
     * it.
     */
    private static final String WEB = "http://127.0.0.1:18080/Audio460035/";

    public Audio460035Test() {
        super(Audio460035.class);
    }

    private boolean infoDialogShown() {
        // Both must hold: the screen's flag and the latest dialog actually showing.
        return screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing();
    }

    private void waitForInfoDialog() throws Exception {
        await(this::infoDialogShown);
    }

    @Test
    public void listsTheTracksWithThePlaylistExpandedAndReadsTheSavedListWhenTheWebIsGone() throws Exception {
        // The screen name and the titles that listsAndLoadsTheSavedList expects in this list.
        listsAndLoadsTheSavedList("Audio460035", "Harbor Bell", "Pier Radio", "Tide Tone");
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        // Plays row 1, "Low Hum", and seeks to 1100 ms.
        AudioService audio = playAndSeek(1, "Low Hum", 1100);

        screen.findViewById(R.id.pause).performClick();
        await(audio::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: its visibility differs after 500 ms of
        // main-looper time.
        int blink = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != screen.findViewById(R.id.time_current).getVisibility());

        // Prev from row 1 reaches row 0, "Harbor Bell", and next returns to "Low Hum". Each wait
        // needs both playing and the new title.
        screen.findViewById(R.id.prev).performClick();
        await(() -> audio.isPlaying() && "Harbor Bell".equals(text(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        await(() -> audio.isPlaying() && "Low Hum".equals(text(R.id.track_title)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        // After stop, the current time resets to "0:00".
        await(() -> audio.getState() == AudioService.PlaybackState.Stopped);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void keepsShuffleAndRepeatInTheSharedAudioPreferences() throws Exception {
        openFromLauncher(5);
        // Four repeat taps cycle through the current song, all songs, off, and the current song
        // again, leaving ONE_TRACK.
        tapRepeat("Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song");
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service(AudioService.class).getShuffleMode());
        assertEquals("SHUFFLE", app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));

        // Reopening shows the stored choices checked in the menu, and the service keeps ONE_TRACK.
        reopenWithChecked(5, R.id.repeat_mode_single, R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service(AudioService.class).getRepeatMode());
    }

    @Test
    public void showsALiveStreamsStatusAndAnAssetsOwnText() throws Exception {
        openFromLauncher(5);
        // Row 3 is the stream "Pier Radio". Pressing OK clears showingTrackInfo.
        showsTheStandInsStreamStatus(3, "Pier Radio", this::infoDialogShown);
        pressOk();
        assertFalse(screen.showingTrackInfo);

        contextMenu(0, "Track info");
        waitForInfoDialog();
        // Row 0 gives its own title and description, with no status text at all (null).
        assertEquals("Harbor Bell", dialogText(R.id.title_text));
        assertEquals("A 523 Hz tone", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aBadStatusPageIsNotFetchedAgainAndAnUnreadableAssetOrNoTrackEndInAToast() throws Exception {
        // Only copies of these two files are served from the new folder, and the stream's status
        // lookup fails. lastBadHtml records the station address.
        File root = serveCopyOf(folder.newFolder("web"), "Audio460035/extra.pls", "Audio460035/tide_tone.wav");
        openFromLauncher(5);
        contextMenu(3, "Track info");
        waitForInfoDialog();
        assertEquals("Pier Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals(WEB + "station", screen.lastBadHtml);
        pressOk();

        // Even with a status page there now, the stream is not asked again.
        Files.copy(new File("stubs/web/7.html").toPath(), new File(root, "7.html").toPath());
        contextMenu(3, "Track info");
        waitForInfoDialog();
        // The second info shows the description with an empty status string, so the stream was not
        // asked again.
        assertEquals("A live tone stream", dialogText(R.id.description_text));
        assertEquals("", screen.trackInfoShoutcast);
        pressOk();

        // A pending asset named "gone.wav" can't be read, so dialog 3 ends in "Unable to get track
        // info".
        screen.pendingItem = new AudioItem("gone.wav", "Gone", null, AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // Showing dialog 3 again, with no new item set, ends in a different toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAnAssetAsNotificationSoundThroughBothPermissionStepsButNoLiveStream() throws Exception {
        // Write settings is refused before opening, so setting row 1 goes through both permission
        // steps. The predicate accepts only request code 50.
        writeSettingsAllowed(false);
        openFromLauncher(5);
        setSoundAfterBothPermissionSteps(1, "Set as notification sound", code -> code == 50,
                RingtoneManager.TYPE_NOTIFICATION);

        // The live stream on row 3 is refused with a toast.
        contextMenu(3, "Set as ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAWebTrackWithItsAddressAndWhatIsPlaying() throws Exception {
        openFromLauncher(5);
        // Row 2's share text adds its address, and playing row 0 shares only its title.
        shareRowAndWhatIsPlaying(2, "Listening to Gull Call " + WEB + "gull_call.wav", 0, "Listening to Harbor Bell");
    }

    @Test
    public void cachesAWebTrackDeletesItAndDownloadsItToPlayFromTheCache() throws Exception {
        openFromLauncher(5);
        cacheDeleteAndPlayFromTheCache(2, WEB + "gull_call.wav", "Gull Call");
    }

    @Test
    public void cancelsADownloadThatIsUnderWayFromTheMenu() throws Exception {
        // The real file's bytes, so the stalled reply has the right length.
        byte[] track = Files.readAllBytes(new File("stubs/web/Audio460035/gull_call.wav").toPath());
        CountDownLatch gate = new CountDownLatch(1);
        // This track now stalls after its first kilobyte until the gate opens.
        web.createContext("/Audio460035/gull_call.wav", exchange -> {
            // The header announces the full length, but only 1024 bytes are written and flushed
            // before the handler waits on the gate. An interrupt or I/O error closes the exchange.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(track, 0, 1024);
                body.flush();
                gate.await();
                body.write(track, 1024, track.length - 1024);
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        openFromLauncher(5);
        AudioCacheService cache = service(AudioCacheService.class);
        String url = WEB + "gull_call.wav";

        contextMenu(2, "Save for offline play");
        // Waiting for DOWNLOADING makes the cancel hit a download that is running.
        await(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        contextMenu(2, "Cancel download");
        // Running started services delivers the cancel. Only then is the gate opened, and the item
        // must end CANCELLED with no file.
        runStartedServices();
        gate.countDown();
        await(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isItemDownloaded(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void openingTheScreenUnmarksACachedTrackWhoseFileIsGone() throws Exception {
        openFromLauncher(5);
        AudioCacheService cache = service(AudioCacheService.class);
        String url = WEB + "gull_call.wav";
        contextMenu(2, "Save for offline play");
        // Both the downloaded mark and the item's cached flag are awaited before closing.
        await(() -> cache.isItemDownloaded(url));
        await(() -> cache.getItem(url).cached);
        close();

        // The file is deleted while the screen is closed; reopening then clears the cached flag.
        assertTrue(new File(cache.getItemPath(url)).delete());
        openFromLauncher(5);
        await(() -> !cache.getItem(url).cached);
    }

    @Test
    public void refreshFromTheMenuExpandsTheChangedRemotePlaylist() throws Exception {
        // The copy's path is kept so the playlist can be rewritten while the screen is open.
        File pls = new File(serveCopyOf(folder.newFolder("web"), "Audio460035/extra.pls"), "Audio460035/extra.pls");
        openFromLauncher(5);

        // The new playlist has two entries, the second a live stream with length -1, so the list
        // grows to 6 with "Night Radio" at index 5.
        Files.write(pls.toPath(), ("[playlist]\nFile1=tide_tone.wav\nTitle1=Tide Tone\nLength1=1\n"
                + "File2=" + WEB + "station\nTitle2=Night Radio\nLength2=-1\n").getBytes("UTF-8"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Night Radio", rowTitle(5));
    }
}
