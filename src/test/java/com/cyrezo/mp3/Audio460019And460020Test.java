package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * The two screens written for their callbacks and managers, Audio460019 (Playlist 0) and
 * Audio460020 (Playlist 1), each opened from the launcher (see ScreenTestSupport). Each lists two
 * asset tones and a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio460019And460020Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio460019.class, R.array.Audio460019_track_titles, "Audio460019/playlist_0"},
                {Audio460020.class, R.array.Audio460020_track_titles, "Audio460020/playlist_1"}});
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Class<Activity> screen;
    private final ScreenTestSupport<Activity> app;
    private final String name;
    private final String[] titles;
    private final String folderKey;

    @SuppressWarnings("unchecked")
    public Audio460019And460020Test(Class<? extends Activity> screen, int titlesRes, String folderKey) {
        this.screen = (Class<Activity>) screen;
        app = new ScreenTestSupport<>(this.screen);
        name = screen.getSimpleName();
        titles = app.app.getResources().getStringArray(titlesRes);
        this.folderKey = folderKey;
    }

    @Before
    public void setUp() throws Exception {
        app.setUp();
    }

    @After
    public void tearDown() {
        app.tearDown();
    }

    private String managerStatus() {
        return managerPrefs().getString("STATUS", "");
    }

    private SharedPreferences managerPrefs() {
        return app.app.getSharedPreferences("com.cyrezo.mp3." + name + ".PlaylistManager", 0);
    }

    private void awaitInfoDialog() throws Exception {
        app.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** True when the screen asked its manager for that action (the started services are let go). */
    private boolean askedManager(String action) {
        boolean asked = false;
        for (Intent next; (next = shadowOf(app.app).getNextStartedService()) != null; ) {
            asked |= ("com.cyrezo.mp3." + name + ".PlaylistManager.action." + action).equals(next.getAction());
        }
        return asked;
    }

    @Test
    public void listsItsTracksExpandedFromItsArraysSavesThemAndLoadsTheSavedListNextTime() throws Exception {
        app.openFromLauncher(3);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], app.rowTitle(i));
        }
        app.await(() -> "SAVED".equals(managerStatus()) && app.app.getFileStreamPath(name + "_playlist.json").exists());

        app.close();
        app.openFromLauncher(3);
        assertEquals("FRESH", managerStatus());
        assertEquals(titles[2], app.rowTitle(2));
    }

    @Test
    public void playsATappedRowThroughTheAudioService() throws Exception {
        app.openFromLauncher(3);
        AudioService audio = app.service(AudioService.class);
        app.row(1).performClick();
        app.await(audio::isPlaying);
        assertEquals(titles[1], audio.getCurrentItem().title);
    }

    @Test
    public void showsTheStatusOfItsLiveStreamAndTheTagsOfAnAsset() throws Exception {
        app.openFromLauncher(3);
        app.contextMenu(2, "Track info");
        awaitInfoDialog();
        String lines = System.getProperty("line.separator");
        assertEquals(titles[2] + lines + lines + "Test Choir - Tone Station", app.dialogText(R.id.title_text));
        assertEquals(String.join(lines, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), app.dialogText(R.id.shoutcast_text));
        assertEquals("Live stream", app.dialogText(R.id.description_text));

        app.pressOk();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Bench");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        app.contextMenu(0, "Track info");
        awaitInfoDialog();
        assertEquals(titles[0], app.dialogText(R.id.title_text));
        assertEquals("Test Bench", app.dialogText(R.id.artist_text));
        assertEquals("2024", app.dialogText(R.id.year_text));
        assertNull(app.dialogText(R.id.album_text));
        assertNull(app.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAnAssetThatCannotBeOpenedEndsInAToast() throws Exception {
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app.app);
        saved.key = folderKey;
        saved.playlistId = screen.getName();
        saved.addTracks(new String[] {"gone.wav", "http://127.0.0.1:18080/" + name + "/station"},
                new String[] {"Gone", "Station"}, new String[] {"", "Live"}, new String[] {"asset", "stream"});
        new Playlist.PlaylistLoader(saved.build()).save(app.app, name + "_playlist.json");
        app.serveCopyOf(folder.newFolder("no-status"), name + "/station");
        app.openFromLauncher(2);

        app.contextMenu(1, "Track info");
        awaitInfoDialog();
        assertEquals("Station", app.dialogText(R.id.title_text));
        assertNull(app.dialogText(R.id.shoutcast_text));
        app.pressOk();
        // The status page is back, but the stream whose page was missing is not asked again.
        app.serveCopyOf(folder.newFolder("status"), "7.html", name + "/station");
        app.contextMenu(1, "Track info");
        awaitInfoDialog();
        assertEquals("Station", app.dialogText(R.id.title_text));
        assertNull(app.dialogText(R.id.shoutcast_text));
        assertEquals("Live", app.dialogText(R.id.description_text));

        app.pressOk();
        app.contextMenu(0, "Track info");
        app.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startsNoLoadWhileItsManagerIsLoadingAndNoSaveWhileItIsSaving() throws Exception {
        app.openFromLauncher(3);
        managerPrefs().edit().putString("STATUS", "SAVING").commit();
        app.close();
        assertFalse(askedManager("SAVE"));
        managerPrefs().edit().putString("STATUS", "SAVED").commit();
        app.openFromLauncher(3);
        app.close();
        assertTrue(askedManager("SAVE"));

        managerPrefs().edit().putString("STATUS", "LOADING").commit();
        app.controller = Robolectric.buildActivity(screen).setup();
        assertFalse(askedManager("LOAD"));
    }
}
