/*
 * Runs the Audio460032 screen through the same jobs as Audio460031Test, with servicesInTurn set.
 * Because of this, a test can pick add-to-cache and then cancel before runServicesInTurn lets the
 * requests run. Before each test, the web root is a fresh copy in a temporary folder. A test can
 * therefore rewrite the status page or the remote playlist on disk instead of installing a
 * handler. The fields audio, cache, controller, screen and folder, and helpers such as tap and
 * chooseOption, come from ScreenTestSupport.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * Audio460032's jobs, opened from the launcher (see ScreenTestSupport): the services it starts run
 * in turn on the test's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460032Test extends ScreenTestSupport<Audio460032> {

    /**
     * Base URL of this screen's remote tracks; share text and cache keys are built from it.
     */
    private static final String WEB = "http://127.0.0.1:18080/Audio460032/";

    private File webRoot;

    public Audio460032Test() {
        super(Audio460032.class);
        // Sixty-second tracks give the 1:00 total and a 0:30 midpoint.
        trackMillis = 60000;
        servicesInTurn = true;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // The web stand-in serves a copy of stubs/web, so a test may change what it serves.
        webRoot = serveCopyOfAll(folder.newFolder("web"));
        // Clears the manager's static playlist so one loaded by an earlier test is not reused.
        Audio460032_PlaylistManager.setSharedPlaylist(null);
        openFromLauncher(5);
    }

    private String text(View view, int id) {
        // Takes any view, so the same helper reads rows, the window and dialog contents.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void contextAction(int position, int titleRes) throws Exception {
        pick(position, titleRes);
        // Runs the queued services so the action's work is done when this returns.
        runServicesInTurn();
    }

    /** Long-presses a row and picks its context-menu entry with the given title. */
    private void pick(int position, int titleRes) throws Exception {
        contextMenu(position, screen.getString(titleRes));
    }

    /** The track-info dialog once it shows. */
    private View trackInfo() throws Exception {
        // The dialog may show only after queued work finishes, so this waits for an AlertDialog
        // that is actually showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dismissed right away so the next call waits for a new dialog; its views are still read
        // from the returned scroll view.
        dialog.dismiss();
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void listsItsTracksWithTheRemotePlaylistExpandedAndSaved() throws Exception {
        String[] titles = {"Low Chime", "High Chime", "Bell", "Chime Station", "Second Bell"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals("A 330 Hz chime", text(row(0), R.id.row_description));
        // Here the save is awaited in the test itself, since this setup does not wait for it.
        await(() -> Audio460032_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), "Audio460032_playlist.json").exists());
    }

    @Test
    public void playsPausesSkipsAndStopsFromItsControls() throws Exception {
        row(0).performClick();
        await(() -> audio.isPlaying());
        assertEquals("Low Chime", audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Low Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the main looper is idled, so the position is allowed 100 ms of drift around 30000.
        assertEquals(30000, audio.getPosition(), 100);
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The elapsed time blinks while paused.
        int shown = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // VISIBLE is 0 and INVISIBLE is 4, so the sum minus the earlier value flips between them:
        // shown 0 expects 4, and shown 4 expects 0.
        assertEquals(View.VISIBLE + View.INVISIBLE - shown, screen.findViewById(R.id.time_current).getVisibility());

        tap(R.id.next);
        await(() -> audio.isPlaying());
        assertEquals("High Chime", audio.getCurrentItem().title);
        tap(R.id.prev);
        await(() -> audio.isPlaying() && "Low Chime".equals(audio.getCurrentItem().title));

        chooseOption(R.id.stop);
        // Checked at once, without await, since stopping is expected to finish within the menu
        // call.
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void keepsShuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        tap(R.id.indicator_repeat);
        // Two taps move repeat from off to one track and then to all tracks.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        chooseOption(R.id.shuffle_mode_off);
        chooseOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // A new screen takes the modes from the preferences.
        controller.pause().stop().destroy();
        // Built with no intent, so the modes can only come from the preferences.
        controller = Robolectric.buildActivity(Audio460032.class).setup();
        screen = controller.get();
        await(() -> list().getAdapter() != null);
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }

    @Test
    public void showsTheShoutcastStatusOfItsLiveStreamAndTheInfoOfAnAsset() throws Exception {
        contextAction(3, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime Station\n\nTest Choir - Tone Station", text(info, R.id.title_text));
        // The whole status text, laid out from the 7.html page in the served copy.
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("A live chime stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        contextAction(0, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Low Chime", text(info, R.id.title_text));
        assertEquals("A 330 Hz chime", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void doesNotAskAgainForAStatusPageThatWasBad() throws Exception {
        File status = new File(webRoot, "7.html");
        byte[] good = Files.readAllBytes(status.toPath());
        // Replaces the status page with text that holds no status, so the first dialog shows the
        // plain title.
        Files.write(status.toPath(), "no status here".getBytes("UTF-8"));
        contextAction(3, R.string.audio_context_menu_track_info);
        assertEquals("Chime Station", text(trackInfo(), R.id.title_text));

        Files.write(status.toPath(), good);
        contextAction(3, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime Station", text(info, R.id.title_text));
        // Even with the good page restored, the bad result is remembered and no status section
        // appears.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsATrackAsTheNotificationSoundOnceStorageIsGranted() throws Exception {
        contextAction(0, R.string.audio_context_menu_notification_sound);
        // Nothing is set before the permission steps are completed.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Passes null where the other test passes the settings intent it captured.
        allowSettingsAndStorage(null, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        shareRowAndWhatIsPlaying(2, "Listening to Bell " + WEB + "bell.wav", 1, "Listening to High Chime");
    }

    @Test
    public void cancelsADownloadThenPlaysATrackFromTheCacheAndDeletesIt() throws Exception {
        String bell = WEB + "bell.wav";
        pick(2, R.string.audio_context_menu_add_to_cache);
        pick(2, R.string.audio_context_menu_cancel_caching);
        // Add and cancel are both queued before either runs, and the cancel leaves the item
        // CANCELLED and not cached.
        runServicesInTurn();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(bell).state);
        assertFalse(cache.getItem(bell).cached);

        contextAction(2, R.string.audio_context_menu_cache_and_play);
        await(() -> audio.isPlaying());
        assertEquals("Bell", audio.getCurrentItem().title);
        assertFalse(audio.isStreaming());
        // Cache-and-play leaves the track marked cached and playing from its local file.
        assertTrue(cache.getItem(bell).cached);
        File file = new File(cache.getItemPath(bell));
        assertTrue(file.exists());

        contextAction(2, R.string.audio_context_menu_delete_from_cache);
        await(() -> !file.exists() && !cache.getItem(bell).cached);
    }

    @Test
    public void onReturnTheCacheLosesTheMarkOfATrackWhoseFileIsGone() throws Exception {
        contextAction(2, R.string.audio_context_menu_add_to_cache);
        contextAction(4, R.string.audio_context_menu_add_to_cache);
        String bell = WEB + "bell.wav";
        String second = WEB + "second_bell.wav";
        await(() -> cache.getItem(bell).cached && cache.getItem(second).cached);
        // Only the second file is removed, so the sync on return must clear only that mark.
        assertTrue(new File(cache.getItemPath(second)).delete());

        controller.pause().stop();
        controller.restart().resume();
        await(() -> !cache.getItem(second).cached);
        assertTrue(cache.getItem(bell).cached);
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws Exception {
        // Overwrites the served playlist with two entries; Third Bell points at bell.wav, and the
        // list grows to six rows with Third Bell last.
        Files.write(new File(webRoot, "Audio460032/bells.m3u").toPath(),
                "#EXTM3U\n#EXTINF:1,Second Bell\nsecond_bell.wav\n#EXTINF:1,Third Bell\nbell.wav\n".getBytes("UTF-8"));
        chooseOption(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Third Bell", text(row(5), R.id.row_title));
    }
}
