/*
 * Runs every test once for each of the two screens; each run gets the screen class, its
 * track-title array and its asset folder key. The tests open the screen through the
 * ScreenTestSupport helpers and check rows, dialogs and toasts. They read the screen's playlist
 * manager through its SharedPreferences "STATUS" value and through the queue of services the app
 * started. The manager's prefs name and action strings are both built from the screen's simple
 * class name.
 */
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

import org.junit.Test;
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
public class Audio460019And460020Test extends ScreenTestSupport<Activity> {

    /**
     * "{2}" labels each run by its folder key, so a failure shows which screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio460019.class, R.array.Audio460019_track_titles, "Audio460019/playlist_0"},
                {Audio460020.class, R.array.Audio460020_track_titles, "Audio460020/playlist_1"}});
    }

    private final Class<Activity> screenClass;
    private final String name;
    private final String[] titles;
    private final String folderKey;

    @SuppressWarnings("unchecked")
    public Audio460019And460020Test(Class<? extends Activity> screen, int titlesRes, String folderKey) {
        // The runner passes Class<? extends Activity>, while the base class needs Class<Activity>,
        // hence the unchecked cast.
        super((Class<Activity>) screen);
        screenClass = (Class<Activity>) screen;
        name = screen.getSimpleName();
        // app comes from the base class and is already set once super returns, so the titles can
        // be read in the constructor.
        titles = app.getResources().getStringArray(titlesRes);
        this.folderKey = folderKey;
    }

    private String managerStatus() {
        // "" when the manager has never stored a status.
        return managerPrefs().getString("STATUS", "");
    }

    private SharedPreferences managerPrefs() {
        // For example, the first screen reads "com.cyrezo.mp3.Audio460019.PlaylistManager".
        return app.getSharedPreferences("com.cyrezo.mp3." + name + ".PlaylistManager", 0);
    }

    private boolean infoDialogShown() {
        // Only a showing AlertDialog counts, so a dialog that was dismissed with pressOk does not
        // satisfy a later wait.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private void awaitInfoDialog() throws Exception {
        await(this::infoDialogShown);
    }

    /** True when the screen asked its manager for that action (the started services are let go). */
    private boolean askedManager(String action) {
        boolean asked = false;
        // Drains the whole started-service queue, even after a match, so each call sees only the
        // services started since the previous one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            asked |= ("com.cyrezo.mp3." + name + ".PlaylistManager.action." + action).equals(next.getAction());
        }
        return asked;
    }

    @Test
    public void listsItsTracksExpandedFromItsArraysSavesThemAndLoadsTheSavedListNextTime() throws Exception {
        openFromLauncher(3);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        // Waits until the manager reports SAVED and the saved JSON file exists, because the second
        // launch must read that file.
        await(() -> "SAVED".equals(managerStatus()) && app.getFileStreamPath(name + "_playlist.json").exists());

        close();
        openFromLauncher(3);
        // The second launch finds the saved list, so the manager reports FRESH instead of
        // expanding the arrays again.
        assertEquals("FRESH", managerStatus());
        assertEquals(titles[2], rowTitle(2));
    }

    @Test
    public void playsATappedRowThroughTheAudioService() throws Exception {
        assertEquals(titles[1], playRow(3, 1).getCurrentItem().title);
    }

    @Test
    public void showsTheStatusOfItsLiveStreamAndTheTagsOfAnAsset() throws Exception {
        openFromLauncher(3);
        showsTheStandInsStreamStatus(2, titles[2], this::infoDialogShown);
        assertEquals("Live stream", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.year_heading));

        pressOk();
        // Every asset file descriptor maps to the data-source key "asset", so the tags registered
        // under that key reach whichever retriever reads tone 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Bench");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
        contextMenu(0, "Track info");
        awaitInfoDialog();
        assertEquals(titles[0], dialogText(R.id.title_text));
        assertEquals("Test Bench", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.genre_text));
        // Tags the asset lacks are hidden, and an asset gets no Shoutcast section.
        assertNull(dialogText(R.id.year_heading));
        assertNull(dialogText(R.id.album_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAnAssetThatCannotBeOpenedEndsInAToast() throws Exception {
        // Writes a saved playlist before launch: an asset that does not exist and a stream on a
        // local server. The key and playlist id match the screen, so it loads this list in place
        // of its arrays.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
        saved.key = folderKey;
        saved.playlistId = screenClass.getName();
        saved.addTracks(new String[] {"gone.wav", "http://127.0.0.1:18080/" + name + "/station"},
                new String[] {"Gone", "Station"}, new String[] {"", "Live"}, new String[] {"asset", "stream"});
        new Playlist.PlaylistLoader(saved.build()).save(app, name + "_playlist.json");
        // The stream is first served without a 7.html page.
        serveCopyOf(folder.newFolder("no-status"), name + "/station");
        openFromLauncher(2);

        contextMenu(1, "Track info");
        awaitInfoDialog();
        assertEquals("Station", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        pressOk();
        // The status page is back, but the stream whose page was missing is not asked again.
        serveCopyOf(folder.newFolder("status"), "7.html", name + "/station");
        contextMenu(1, "Track info");
        awaitInfoDialog();
        assertEquals("Station", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("Live", dialogText(R.id.description_text));

        pressOk();
        contextMenu(0, "Track info");
        // "gone.wav" is not among the assets, so reading its tags fails and only a toast appears.
        await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startsNoLoadWhileItsManagerIsLoadingAndNoSaveWhileItIsSaving() throws Exception {
        openFromLauncher(3);
        // With the status already SAVING when the screen closes, it must not send a SAVE request
        // of its own.
        managerPrefs().edit().putString("STATUS", "SAVING").commit();
        close();
        // This call also drains the services started by the first launch, so the check at the next
        // launch sees only new ones.
        assertFalse(askedManager("SAVE"));
        managerPrefs().edit().putString("STATUS", "SAVED").commit();
        openFromLauncher(3);
        close();
        assertTrue(askedManager("SAVE"));

        managerPrefs().edit().putString("STATUS", "LOADING").commit();
        // Opened directly, without the launcher helper, while the status reads LOADING, so a LOAD
        // request would be a duplicate.
        controller = Robolectric.buildActivity(screenClass).setup();
        assertFalse(askedManager("LOAD"));
    }
}
