/*
 * Runs the Audio460027 screen under Robolectric with its started services run in turn. The status
 * page is held in statusPage, and the remote PLS can be replaced through stationsPage. Before each
 * test both are put in place on the server and the screen is opened from the launcher. Tests then
 * act through rows, indicators, the options menu and a row's context menu with helpers from
 * ScreenTestSupport. They check the AudioService, the AudioCacheService, the stored preferences,
 * the track info dialog and the intents the screen started.
 */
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
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Audio460027 as the launcher starts it (see ScreenTestSupport), what it starts run in turn; the web
 * stand-in serves stubs/web on 127.0.0.1:18080, the port the screen's track arrays name, with this
 * test's Shoutcast status.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460027Test extends ScreenTestSupport<Audio460027> {

    /** What the stand-in serves as the screen's remote PLS instead of its file, when set. */
    private String stationsPage;

    public Audio460027Test() {
        super(Audio460027.class);
        // The test expects the first and fifth fields of this page in the listeners text and the
        // last field as the end of the stream's title.
        statusPage = "<html><body>7,1,20,50,5,128,Radio 27 Live</body></html>";
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        serveStatusPage();
        // The lambda reads the field when it is called, not now, so a test that sets stationsPage
        // later, as the refresh test does, changes what is served next.
        serveInstead("/Audio460027/stations.pls", () -> stationsPage);
        openFromLauncher();
    }

    @Test
    public void showsItsTracksExpandedByItsManagerAndSavesThem() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Morning Tone", rowTitle(0));
        assertEquals("Remote Chime", rowTitle(2));
        assertEquals("Radio 27 Live", rowTitle(3));
        // The manager writes the expanded list to this file, which a later launch of the screen
        // reads.
        assertTrue(new File(app.getFilesDir(), "Audio460027_playlist.json").exists());
    }

    @Test
    public void anEmptySavedPlaylistIsExpandedAgainRatherThanTakenAsACancel() throws Exception {
        // Creates a zero-length saved file before a second screen is built and its services run.
        app.openFileOutput("Audio460027_playlist.json", Context.MODE_PRIVATE).close();
        screen = Robolectric.buildActivity(Audio460027.class).setup().get();
        runServicesInTurn();
        assertNotNull(list().getAdapter());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheAudioService() throws Exception {
        row(0).performClick();
        runServicesInTurn();
        assertEquals(AudioService.PlaybackState.Playing, service(AudioService.class).getState());
        assertEquals("Morning Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertTrue(shown(R.id.pause));
        assertNotNull(shadowOf(service(AudioService.class)).getLastForegroundNotification());

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service(AudioService.class).getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.time_current)); // blinking while paused

        tap(R.id.next);
        // Next from the first row is expected to play Evening Chime, the second row.
        assertEquals("Evening Chime", service(AudioService.class).getNowPlayingText());
        assertTrue(shown(R.id.time_current));
        tap(R.id.prev);
        assertEquals("Morning Tone", service(AudioService.class).getNowPlayingText());

        // Stop sits in the options menu and brings the play button back.
        chooseOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service(AudioService.class).getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenuAndAreKept() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", 0);
        tap(R.id.indicator_shuffle);
        // Each indicator tap is written to the AudioActivity preferences at once, under
        // PLAYLIST_MODE for shuffle and REPEAT_MODE for repeat.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service(AudioService.class).getShuffleMode());
        tap(R.id.indicator_repeat);
        // Two taps from the starting mode end on ALL_TRACKS.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(AudioService.class).getRepeatMode());

        // Menu choices write the same keys, replacing what the taps stored.
        chooseOption(R.id.repeat_mode_single);
        chooseOption(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStreamAndTheTagsOfAnAsset() throws Exception {
        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        // There has been one status request for the stream so far; the failure test relies on this
        // count staying at one.
        assertEquals(1, statusRequests);
        assertTrue(dialogTextOrEmpty(R.id.shoutcast_text).contains(
                screen.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(dialogTextOrEmpty(R.id.title_text).endsWith("Radio 27 Live"));

        // Registers a year for the data source named asset before the asset's dialog reads its
        // tags, next to the artist the helper checks.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        showsAnAssetsTag(0, "Morning Tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, R.id.artist_text, "Test Bench");
        assertEquals("2024", dialogTextOrEmpty(R.id.year_text));
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgain() throws Exception {
        statusPage = "<html><body>No status here</body></html>";
        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Radio 27 Live", dialogTextOrEmpty(R.id.title_text));
        // A page without the status line leaves the status view empty while the title still shows.
        assertEquals("", dialogTextOrEmpty(R.id.shoutcast_text));

        chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        // There is still one request after asking again, so a bad status page is not fetched
        // twice.
        assertEquals(1, statusRequests);
        assertEquals("Radio 27 Live", dialogTextOrEmpty(R.id.title_text));
    }

    @Test
    public void setsATrackAsRingtoneAfterTheSettingsAndStorageGrants() throws Exception {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Write settings are refused, so the screen must go through its ask dialog and the
        // settings screen before the grant.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings intent is taken from the plain started-activity record.
        allowSettingsAndStorage(shadowOf(screen).getNextStartedActivity(), RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void sharesARowWithItsAddressAndWhatIsPlaying() throws Exception {
        chooseFromRowMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A shared row names its title and full address; sharing from the menu names only the
        // playing title.
        assertEquals("Listening to Remote Chime http://127.0.0.1:18080/Audio460027/remote_chime.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        runServicesInTurn();
        chooseOption(R.id.share);
        assertEquals("Listening to Morning Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesARemoteTrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        String uri = "http://127.0.0.1:18080/Audio460027/remote_chime.wav";
        chooseFromRowMenu(2, R.string.audio_context_menu_add_to_cache);
        assertTrue(service(AudioCacheService.class).isItemDownloaded(uri));
        // The cached file is taken before the delete so that its removal from disk can be checked.
        File cached = new File(service(AudioCacheService.class).getItemPath(uri));
        assertTrue(cached.exists());

        row(2).performClick();
        runServicesInTurn();
        assertEquals(AudioService.PlaybackState.Playing, service(AudioService.class).getState());
        // Not streaming shows that the playing row came from the cached file.
        assertFalse(service(AudioService.class).isStreaming());

        chooseFromRowMenu(2, R.string.audio_context_menu_delete_from_cache);
        assertFalse(service(AudioCacheService.class).isItemDownloaded(uri));
        assertFalse(cached.exists());
    }

    @Test
    public void onReturnTheCacheSyncDropsADownloadWhoseFileIsGone() throws Exception {
        cacheSyncOnReturnDropsAGoneFile(2, "http://127.0.0.1:18080/Audio460027/remote_chime.wav");
    }

    @Test
    public void aDownloadCancelledBeforeItRunsLeavesNothingCached() throws Exception {
        String uri = "http://127.0.0.1:18080/Audio460027/remote_chime.wav";
        // The add is only picked here, so the download has not run when the cancel is chosen.
        pickFromRowMenu(2, R.string.audio_context_menu_add_to_cache);
        chooseFromRowMenu(2, R.string.audio_context_menu_cancel_caching);
        assertFalse(service(AudioCacheService.class).isItemDownloaded(uri));
        assertEquals(CacheItem.CacheState.CANCELLED, service(AudioCacheService.class).getItem(uri).state);
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromTheWeb() throws Exception {
        // A second live entry in the PLS should add a fifth row, at the end.
        stationsPage = "[playlist]\nFile1=live\nTitle1=Radio 27 Live\nLength1=-1\n"
                + "File2=night\nTitle2=Radio 27 Night\nLength2=-1\n";
        chooseOption(R.id.refresh);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Radio 27 Night", rowTitle(4));
    }
}
