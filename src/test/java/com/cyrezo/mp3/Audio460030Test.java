/*
 * Runs the Audio460030 screen under Robolectric, with checks that wait for their conditions
 * through await rather than stepping services by hand. Before each test, asset file descriptors
 * are given names by their offset so that tag data can be registered for one asset, and the
 * manager's static current playlist is cleared. After each test that naming is undone. Rows are
 * acted on through a hand-built context menu fed to the row's own holder. Some tests seed a saved
 * one-track playlist or run their own HTTP server to control what the screen reads.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio460030's jobs, opened from the launcher as the app starts it (see ScreenTestSupport). The
 * remote tracks, the remote playlist and the Shoutcast status come from the web stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460030Test extends ScreenTestSupport<Audio460030> {

    /**
     * Base address of the remote tracks, used to build the expected share text and cache keys.
     */
    private static final String WEB = "http://127.0.0.1:18080/Audio460030/";
    /**
     * Asset folder of the screen's tracks; the tag test opens an asset inside it to learn its
     * offset.
     */
    private static final String ASSETS = "Audio460030/playlist_5/";

    public Audio460030Test() {
        super(Audio460030.class);
        // Ten seconds per track is why the total time reads 0:10.
        trackMillis = 10000;
    }

    @Before
    public void setUpTracks() throws Exception {
        // Robolectric names a file descriptor by its object; an asset is named by its offset here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The manager's current playlist is set through a static method, so it is cleared so that
        // each test starts with no list from an earlier one.
        Audio460030_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void resetTracks() {
        // The transform is static Robolectric state; resetting it keeps this asset naming from
        // reaching other tests.
        DataSource.reset();
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = screen.recyclerView.getAdapter();
        // Returns zero before the adapter is set, so await conditions can poll the row count
        // before the list exists.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /** Opens the screen from the launcher and waits until its manager has saved the list too. */
    @Override
    Audio460030 openFromLauncher(int tracks) throws Exception {
        super.openFromLauncher(tracks);
        // Waiting for SAVED as well as the row count means the manager's saved list is also in
        // place before the test goes on.
        await(() -> rows() == tracks && Audio460030_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        return screen;
    }

    /** Leaves a saved playlist file of one track, as an earlier run of the screen would. */
    private void savePlaylist(String file, String title, String type) throws Exception {
        // Builds a one-track playlist under this screen's class name and asset key, with an empty
        // description, and saves it under the file name the screen writes, so a launch shows that
        // track instead of the expanded list.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio460030.class.getName(), "Saved");
        saved.key = "Audio460030/playlist_5";
        Playlist playlist = saved.addTracks(new String[]{file}, new String[]{title}, new String[]{""}, new String[]{type}).build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio460030_playlist.json");
    }

    /** A context menu as the platform hands one to a long-pressed row. */
    static class RowMenu extends RoboMenu implements ContextMenu {
        RowMenu(Context context) {
            super(context);
        }

        /**
         * RoboMenu is not a ContextMenu, so these header calls exist only to satisfy the
         * interface: they do nothing and return the menu, and only the added items matter.
         */
        @Override public ContextMenu setHeaderTitle(int titleRes) {
            return this;
        }

        @Override public ContextMenu setHeaderTitle(CharSequence title) {
            return this;
        }

        @Override public ContextMenu setHeaderIcon(int iconRes) {
            return this;
        }

        @Override public ContextMenu setHeaderIcon(Drawable icon) {
            return this;
        }

        @Override public ContextMenu setHeaderView(View view) {
            return this;
        }

        @Override public void clearHeader() {
        }
    }

    /** Long-presses a row and picks the entry with the given title; null when it is not offered. */
    private MenuItem contextEntry(int position, int titleRes) {
        RowMenu menu = new RowMenu(screen);
        // row(position) runs first, its result unused, so that the row is in place before its
        // holder is looked up.
        row(position);
        RecyclerView.ViewHolder holder = screen.recyclerView.findViewHolderForAdapterPosition(position);
        ((View.OnCreateContextMenuListener) holder).onCreateContextMenu(menu, holder.itemView, null);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, and null comes back when none matches,
            // which a test uses to check that an entry is absent.
            if (app.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int position, int titleRes) {
        // The screen must report the entry as handled.
        assertTrue(screen.onContextItemSelected(contextEntry(position, titleRes)));
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // An await on a condition that is already true serves as a settle step after the click.
        await(() -> true);
    }

    private void awaitState(AudioService.PlaybackState state) throws Exception {
        await(() -> audio.getState() == state);
        // The extra await settles the views after the state changes.
        await(() -> true);
    }

    private View visible(int id) {
        View view = screen.findViewById(id);
        // Null for a hidden view lets asserts read assertNotNull as shown and assertNull as not
        // shown.
        return view.getVisibility() == View.VISIBLE ? view : null;
    }

    private Dialog awaitDialog(Class<?> type) throws Exception {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromTheLauncherAndListsItsTracksWithTheRemotePlaylistExpanded() throws Exception {
        openFromLauncher(5);

        assertEquals("Harbor Bell", rowTitle(0));
        assertEquals("Remote Chime", rowTitle(2));
        assertEquals("Harbor Radio", rowTitle(3));
        assertEquals("Far Chime", rowTitle(4));
        assertTrue(app.getFileStreamPath("Audio460030_playlist.json").exists());
    }

    @Test
    public void refreshExpandsASavedPlaylistAnew() throws Exception {
        savePlaylist("harbor_bell.wav", "Saved Bell", "asset");
        // Only the saved track shows on launch, so the saved file was read rather than the list
        // expanded.
        openFromLauncher(1);
        assertEquals("Saved Bell", rowTitle(0));

        // Refresh must replace the saved list with the five expanded rows and save again.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        await(() -> rows() == 5 && Audio460030_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);

        assertEquals("Harbor Bell", rowTitle(0));
    }

    @Test
    public void playsPausesSkipsAndStopsThroughTheAudioService() throws Exception {
        openFromLauncher(5);

        row(1).performClick();
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals("Low Hum", audio.getCurrentItem().title);
        assertNotNull(visible(R.id.pause));
        assertNull(visible(R.id.play));
        assertEquals("0:10", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertNotNull(shadowOf(audio).getLastForegroundNotification());

        click(R.id.pause);
        awaitState(AudioService.PlaybackState.Paused);
        assertNotNull(visible(R.id.play));
        click(R.id.play);
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals("Low Hum", audio.getCurrentItem().title);

        click(R.id.next);
        // From Low Hum, next is expected to reach Remote Chime, and two prevs to reach Harbor
        // Bell, following the row order.
        await(() -> "Remote Chime".equals(audio.getCurrentItem().title));
        click(R.id.prev);
        click(R.id.prev);
        await(() -> "Harbor Bell".equals(audio.getCurrentItem().title));
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals(audio.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
        awaitState(AudioService.PlaybackState.Stopped);
        assertNotNull(visible(R.id.play));
    }

    @Test
    public void theElapsedTimeBlinksWhilePausedAndStaysShownWhilePlaying() throws Exception {
        openFromLauncher(5);
        TextView time = (TextView) screen.findViewById(R.id.time_current);
        row(0).performClick();
        awaitState(AudioService.PlaybackState.Playing);
        // Four half-second steps while playing must never hide the elapsed time.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        click(R.id.pause);
        awaitState(AudioService.PlaybackState.Paused);
        boolean hidden = false;
        boolean shown = false;
        // While paused the label must be seen both hidden and shown over two seconds; the test
        // does not fix which phase comes first.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= time.getVisibility() == View.INVISIBLE;
            shown |= time.getVisibility() == View.VISIBLE;
        }
        assertTrue(hidden && shown);

        click(R.id.play);
        awaitState(AudioService.PlaybackState.Playing);
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenuAndAreKept() throws Exception {
        openFromLauncher(5);

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The menu's repeat off must be handled; the result for shuffle off is not checked.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off)));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));

        android.content.SharedPreferences prefs = app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", 0);
        // Both menu choices are stored at once in the AudioActivity preferences.
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // A real menu is inflated from the resource so that onPrepareOptionsMenu has items to
        // check.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        // The checks must follow the latest state: shuffle turned back on by the indicator, and
        // repeat off from the menu.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfTheLiveStreamAndTheTagsOfAnAsset() throws Exception {
        openFromLauncher(5);

        pick(3, R.string.audio_context_menu_track_info);
        Dialog radio = awaitDialog(AlertDialog.class);
        TextView title = (TextView) radio.findViewById(R.id.title_text);
        // The stream's title is expected to end with the song from the status page served for it.
        assertTrue(title.getText().toString().endsWith("Test Choir - Tone Station"));
        TextView status = (TextView) radio.findViewById(R.id.shoutcast_text);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.getText().toString().startsWith(app.getString(R.string.metadata_status_online)));
        ((AlertDialog) radio).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The asset's start offset gives the name that the transform set up before each test
        // assigns to it, so the tags below attach to this asset.
        long offset = app.getAssets().openFd(ASSETS + "harbor_bell.wav").getStartOffset();
        DataSource bell = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Quartet");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coastal Signals");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        pick(0, R.string.audio_context_menu_track_info);
        // The dismissed radio dialog stays the latest until a new one appears, so the wait skips
        // it before the tags are read.
        await(() -> ShadowDialog.getLatestDialog() != radio && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog tags = awaitDialog(AlertDialog.class);
        assertEquals("Harbor Bell", ((TextView) tags.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Quartet", ((TextView) tags.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Coastal Signals", ((TextView) tags.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) tags.findViewById(R.id.year_text)).getText().toString());
        // An asset has no stream status, so its status view is gone.
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedEndsInAToast() throws Exception {
        // gone.wav is not among the assets, so opening it for its tags fails.
        savePlaylist("gone.wav", "Gone", "asset");
        openFromLauncher(1);

        pick(0, R.string.audio_context_menu_track_info);
        await(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aStreamWhoseStatusPageIsRefusedIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // A server on the loopback address with port 0 gets a free port from the system; its
        // handler counts requests and answers 404, where -1 means no response body.
        HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        station.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        station.start();
        try {
            // The saved playlist points the one stream row at that server, so the status lookup
            // goes there.
            savePlaylist("http://127.0.0.1:" + station.getAddress().getPort() + "/live", "Quiet Radio", "stream");
            openFromLauncher(1);

            pick(0, R.string.audio_context_menu_track_info);
            AlertDialog first = (AlertDialog) awaitDialog(AlertDialog.class);
            // One request is made for the first info dialog, and the refused status leaves the
            // status view gone.
            assertEquals(1, asked.get());
            assertEquals(View.GONE, first.findViewById(R.id.shoutcast_text).getVisibility());
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            pick(0, R.string.audio_context_menu_track_info);
            await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            Dialog again = awaitDialog(AlertDialog.class);
            assertEquals("Quiet Radio", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
            // There is still one request after asking again, so the refused status page is not
            // fetched a second time.
            assertEquals(1, asked.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            station.stop(0);
        }
    }

    @Test
    public void setsATrackAsNotificationSoundAfterThePermissionSteps() throws Exception {
        openFromLauncher(5);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Refusing write settings makes the screen ask before it opens the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        pick(0, R.string.audio_context_menu_notification_sound);
        AlertDialog ask = (AlertDialog) awaitDialog(AlertDialog.class);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher's start of this screen comes first in the record.
        Intent settings = null;
        while (settings == null || !Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.cyrezo.mp3", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The setting is allowed before the result comes back; 0 is RESULT_CANCELED, so moving on
        // to the storage request shows that the screen checks the setting again rather than the
        // result code.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered with the same request code 2 that the screen used.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Success is the default notification sound being set.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        openFromLauncher(5);

        pick(2, R.string.audio_context_menu_share);
        Intent row = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, row.getAction());
        assertEquals("text/plain", row.getType());
        assertEquals(app.getString(R.string.listening_to, "Remote Chime " + WEB + "remote_chime.wav"),
                row.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        awaitState(AudioService.PlaybackState.Playing);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent playing = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, audio.getNowPlayingText()), playing.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsARemoteTrackPlaysItFromTheCacheAndDeletesIt() throws Exception {
        openFromLauncher(5);
        String uri = WEB + "remote_chime.wav";
        // An asset row offers no add-to-cache entry, so the lookup finds none.
        assertNull(contextEntry(0, R.string.audio_context_menu_add_to_cache));

        // Cache-and-play must download the remote track and play it from the file, not stream it.
        pick(2, R.string.audio_context_menu_cache_and_play);
        awaitState(AudioService.PlaybackState.Playing);
        assertEquals("Remote Chime", audio.getCurrentItem().title);
        assertFalse(audio.isStreaming());
        assertTrue(cache.isItemDownloaded(uri));
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());

        pick(2, R.string.audio_context_menu_delete_from_cache);
        // Deleting removes both the file and the cache record.
        await(() -> !file.exists() && !cache.isItemDownloaded(uri));
    }

    @Test
    public void onReturnTheCacheRecordOfAVanishedFileIsDropped() throws Exception {
        openFromLauncher(5);
        String uri = WEB + "remote_chime.wav";
        pick(2, R.string.audio_context_menu_add_to_cache);
        await(() -> cache.isItemDownloaded(uri));
        // The cached file is removed without going through the cache, which leaves a record
        // pointing to no file.
        assertTrue(new File(cache.getItemPath(uri)).delete());

        controller.pause().stop();
        // Returning to the screen is expected to sync the cache and drop that record.
        controller.restart().resume();

        await(() -> !cache.isItemDownloaded(uri));
    }
}
