package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio460033 opened from the launcher's row (see ScreenTestSupport), what it starts run in turn;
 * the web stand-in serves stubs/web on 127.0.0.1:18080, the address its track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460033Test extends ScreenTestSupport<Audio460033> {

    /**
     * Address of the row-2 track. It is both the suffix expected in that row's share text and the
     * key AudioCacheService is asked about in the cache tests.
     */
    private static final String HARBOR_BELL = "http://127.0.0.1:18080/Audio460033/harbor_bell.wav";

    /** The screens a test opens besides the first. */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * The screen class goes to the base so the launcher row it opens is this screen's.
     */
    public Audio460033Test() {
        super(Audio460033.class);
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // The status page is served first so it is already in place when the screen opens.
        serveStatusPage();
        openFromLauncher();
    }

    @After
    public void closeOthers() {
        // Only screens added by open() are in this list, taken down in lifecycle order: pause,
        // then stop, then destroy.
        for (ActivityController<?> activity : opened) {
            activity.pause().stop().destroy();
        }
    }

    /** Opens the screen again from the launcher, extras added, and runs what it starts. */
    private ActivityController<Audio460033> open(Intent extras) throws Exception {
        // The new controller is recorded before services run, so @After still closes it if running
        // them throws.
        ActivityController<Audio460033> screen = launch(extras);
        opened.add(screen);
        // Services run before returning so the caller can assert on AudioService at once, as the
        // auto-play test does.
        runServicesInTurn();
        return screen;
    }

    private int rowCount() {
        // Counts adapter items, so each entry taken from the remote playlist counts as its own
        // row.
        return list().getAdapter().getItemCount();
    }

    private void tap(View view) throws Exception {
        // The click alone does not settle the service side, so services are run before the next
        // assertion.
        view.performClick();
        runServicesInTurn();
    }

    @Test
    public void listsItsTracksWithTheRemotePlaylistExpandedAndSaved() {
        // Five rows, with "Night Bell" as the last, taken from the remote playlist. The JSON file
        // under the app's files dir shows the expanded list was written out.
        assertEquals(5, rowCount());
        assertEquals("Dawn Bell", rowTitle(0));
        assertEquals("Harbor Bell", rowTitle(2));
        assertEquals("Bell Radio", rowTitle(3));
        assertEquals("Night Bell", rowTitle(4));
        assertTrue(new File(app.getFilesDir(), "Audio460033_playlist.json").exists());
    }

    @Test
    public void playsPausesSkipsAndStops() throws Exception {
        // Tapping row 0 starts "Dawn Bell", and its total time reads "0:01".
        tap(row(0));
        assertEquals(AudioService.PlaybackState.Playing, service(AudioService.class).getState());
        assertEquals("Dawn Bell", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertNotNull(shadowOf(service(AudioService.class)).getLastForegroundNotification());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. Idling the main
        // looper lets the seek run, so a 1200 ms progress leaves the position at 1200 or more and
        // shows "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service(AudioService.class).getPosition() >= 1200);
        assertEquals("0:01", text(R.id.time_current));

        // Right after pausing, the current time is hidden while the play button shows.
        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service(AudioService.class).getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.time_current));

        // Next moves from row 0 to row 1, "Dusk Bell", and the current time shows again. Prev
        // returns to row 0, checked through the service's now-playing text.
        tap(screen.findViewById(R.id.next));
        assertEquals("Dusk Bell", text(R.id.track_title));
        assertTrue(shown(R.id.time_current));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Dawn Bell", service(AudioService.class).getNowPlayingText());

        // Stop comes from the options menu and leaves the play button shown.
        chooseOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service(AudioService.class).getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnlyWhenItInterruptsNothing() throws Exception {
        // AutoPlayTrack 1 starts row 1, "Dusk Bell".
        Intent autoPlay = new Intent().putExtra("AutoPlayTrack", 1);
        screen = open(autoPlay).get();
        assertEquals("Dusk Bell", service(AudioService.class).getNowPlayingText());

        // A second open asking for row 0 while "Dusk Bell" plays leaves "Dusk Bell" playing.
        screen = open(new Intent().putExtra("AutoPlayTrack", 0)).get();
        assertEquals(AudioService.PlaybackState.Playing, service(AudioService.class).getState());
        assertEquals("Dusk Bell", service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        // Shuffle and repeat are kept in the "com.cyrezo.mp3.AudioActivity" preferences. One tap
        // on the shuffle indicator stores "SHUFFLE" under PLAYLIST_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", 0);
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service(AudioService.class).getShuffleMode());
        // Two taps on the repeat indicator end on ALL_TRACKS.
        tap(screen.findViewById(R.id.indicator_repeat));
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(AudioService.class).getRepeatMode());

        // The off choices from the menu store "OFF" under REPEAT_MODE and set shuffle back to
        // SEQUENTIAL.
        chooseOption(R.id.repeat_mode_off);
        chooseOption(R.id.shuffle_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service(AudioService.class).getShuffleMode());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
        // Row 3 is the stream "Bell Radio". Its title text is the title, a blank line and "Test
        // Choir - Tone Station". Its status text holds the current-listeners string formatted with
        // 12 and 9.
        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Bell Radio\n\nTest Choir - Tone Station", dialogTextOrEmpty(R.id.title_text));
        assertTrue(dialogTextOrEmpty(R.id.shoutcast_text).contains(
                screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertEquals("A live bell stream", dialogTextOrEmpty(R.id.description_text));

        // Row 0's album tag is checked through showsAnAssetsTag against "Morning Bells".
        showsAnAssetsTag(0, "Dawn Bell", MediaMetadataRetriever.METADATA_KEY_ALBUM, R.id.album_text, "Morning Bells");
    }

    @Test
    public void aStreamWithABadStatusPageShowsItsOwnTextAndIsNotAskedAgain() throws Exception {
        // The status page is swapped only after the screen opened, so the fetch happens at the
        // first track info. Asking twice still makes one request, and both the status text and the
        // title's extra line stay empty.
        statusPage = "<html><body>Not a status</body></html>";
        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests);
        assertEquals("Bell Radio", dialogTextOrEmpty(R.id.title_text));
        assertEquals("", dialogTextOrEmpty(R.id.shoutcast_text));
    }

    @Test
    public void aProgressDialogWithNoTrackBehindItEndsInAToast() {
        // Dialog 3 is shown with no track set behind it. Idling the looper runs its creation,
        // which ends in the unable-to-get-track-info toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings errored, the screen must ask for that permission first. The dialog's
        // positive button is pressed, the looper is idled, and the started activity is handed to
        // allowSettingsAndStorage with TYPE_RINGTONE.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        allowSettingsAndStorage(shadowOf(screen).getNextStartedActivity(), RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void sharesARowWithItsYearAlbumAndArtistAndWhatIsPlaying() throws Exception {
        // Row 2's share text is "Listening to", its title and its address.
        chooseFromRowMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Harbor Bell " + HARBOR_BELL,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Year and artist are set straight on the adapter's row-0 item. Its share text then gains
        // "(2026, Bell Choir)" and no address.
        AudioItem dawn = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        dawn.year = "2026";
        dawn.artist = "Bell Choir";
        chooseFromRowMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Dawn Bell (2026, Bell Choir)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Once row 1 plays, share from the options menu gives only the playing title, "Listening
        // to Dusk Bell".
        tap(row(1));
        chooseOption(R.id.share);
        assertEquals("Listening to Dusk Bell",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsATrackThenPlaysItFromTheCacheAndDeletesIt() throws Exception {
        // After caching and playing, the file exists and the service plays "Harbor Bell" with
        // isStreaming false.
        chooseFromRowMenu(2, R.string.audio_context_menu_cache_and_play);
        assertTrue(service(AudioCacheService.class).isItemDownloaded(HARBOR_BELL));
        File cached = new File(service(AudioCacheService.class).getItemPath(HARBOR_BELL));
        assertTrue(cached.exists());
        assertEquals(AudioService.PlaybackState.Playing, service(AudioService.class).getState());
        assertEquals("Harbor Bell", service(AudioService.class).getNowPlayingText());
        assertFalse(service(AudioService.class).isStreaming());

        // Deleting from the cache clears both the downloaded mark and the file.
        chooseFromRowMenu(2, R.string.audio_context_menu_delete_from_cache);
        assertFalse(service(AudioCacheService.class).isItemDownloaded(HARBOR_BELL));
        assertFalse(cached.exists());
    }

    @Test
    public void aDownloadCancelledBeforeItRunsCachesNothing() throws Exception {
        // The add is only picked, then cancelling is chosen, and the track ends up not downloaded.
        pickFromRowMenu(2, R.string.audio_context_menu_add_to_cache);
        chooseFromRowMenu(2, R.string.audio_context_menu_cancel_caching);
        assertFalse(service(AudioCacheService.class).isItemDownloaded(HARBOR_BELL));
    }

    @Test
    public void onReturnTheCacheSyncForgetsADownloadWhoseFileIsGone() throws Exception {
        // Row 2 and its address go to the shared check.
        cacheSyncOnReturnDropsAGoneFile(2, HARBOR_BELL);
    }

    @Test
    public void refreshReadsTheRemotePlaylistAgain() throws Exception {
        web.createContext("/Audio460033/evening.m3u", exchange -> reply(exchange, 200,
                "#EXTM3U\n#EXTINF:1,Night Bell\nnight_bell.wav\n#EXTINF:1,Late Bell\nnight_bell.wav\n"));
        chooseOption(R.id.refresh);
        assertEquals(6, rowCount());
        assertEquals("Late Bell", rowTitle(5));
    }

    @Test
    public void aRefreshThatFailsKeepsTheListShown() throws Exception {
        // A 404 on refresh leaves the five rows, with "Night Bell" still at index 4.
        web.createContext("/Audio460033/evening.m3u", exchange -> reply(exchange, 404, "gone"));
        chooseOption(R.id.refresh);
        assertEquals(5, rowCount());
        assertEquals("Night Bell", rowTitle(4));
    }
}
