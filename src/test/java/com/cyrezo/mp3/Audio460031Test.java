/*
 * Drives the Audio460031 screen under Robolectric the way a user would, through rows, context
 * menus, the options menu and its controls. Before each test, the manager's static playlist is
 * cleared, the screen is opened from the launcher, and setup waits until the playlist is saved.
 * The fields screen, audio, cache, web, controller and delivered come from ScreenTestSupport. Most
 * assertions read the playback service or the download cache once await has run the started
 * services and drained the main looper. Tests that need a different server reply register their
 * own handler on web before touching the screen.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Audio460031 (Playlist 6) opened from the launcher (see ScreenTestSupport), its jobs run on its own
 * tracks. Remote tracks, the remote playlist and the Shoutcast status page come from the web
 * stand-in on 127.0.0.1:18080.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460031Test extends ScreenTestSupport<Audio460031> {

    /**
     * Base URL of this screen's remote entries; the expected live-stream URI, share text and cache
     * keys are all built from it.
     */
    private static final String WEB = "http://127.0.0.1:18080/Audio460031/";

    public Audio460031Test() {
        super(Audio460031.class);
        // With 60000 ms per track, the total time reads 1:00 and a seek to 30000 lands at 0:30.
        trackMillis = 60000; // every track lasts a minute
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // The current playlist is held statically by the manager, so clearing it keeps one loaded
        // in an earlier test from passing for this screen's load.
        Audio460031_PlaylistManager.setCurrentPlaylist(null);
        openFromLauncher(5);
        // Every test starts after the loaded playlist has been written out, which the first test
        // confirms through the JSON file.
        await(() -> Audio460031_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
    }

    private void idle() throws Exception {
        // Services run first, so whatever they post to the main looper is drained by the idle that
        // follows.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits as ScreenTestSupport does, then lets what the condition set off run once more. */
    @Override
    void await(BooleanSupplier done) throws Exception {
        super.await(done);
        idle();
    }

    /**
     * Long-presses a row and picks the entry with the given title from its context menu.
     */
    private void pick(int position, int title) throws Exception {
        // The context menu entry is matched by its displayed title, so the resource id is turned
        // into text first.
        contextMenu(position, screen.getString(title));
    }

    /**
     * The options menu as the screen builds and prepares it.
     */
    private Menu options() {
        // A fresh MenuBuilder on each call, created and then prepared, so checked states reflect
        // the modes at the moment of the call rather than an earlier menu.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        screen.onOptionsItemSelected(options().findItem(id));
    }

    @Test
    public void listsItsTracksWithTheRemotePlaylistExpandedAndSaved() throws Exception {
        // Rows 3 and 4 come from expanding the remote playlist in place; the refresh test serves a
        // replacement that keeps these two and adds a third.
        String[] titles = {"Low Bell", "High Bell", "Harbor Tone", "Harbor Radio", "Pier Tone"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        Playlist shown = Audio460031_PlaylistManager.getCurrentPlaylist();
        assertTrue(shown.getItem(0).isAsset());
        assertTrue(shown.getItem(2).isCacheable());
        assertTrue(shown.getItem(3).type.isLiveStream());
        // The remote playlist's relative entry "live" is resolved against WEB.
        assertEquals(WEB + "live", shown.getItem(3).uri);
        assertEquals(PlaylistStatus.SAVED, Audio460031_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio460031_playlist.json").exists());
        // Nothing has played yet, so the title area shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }
    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        row(0).performClick();
        await(() -> audio.isPlaying());
        assertEquals("Low Bell", audio.getCurrentItem().title);
        assertEquals("Low Bell", text(R.id.track_title));
        // The 60000 ms track length formatted as m:ss.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Playback runs with a foreground notification, which the service's shadow records.
        assertNotNull(shadowOf(audio).getLastForegroundNotification());

        screen.findViewById(R.id.next).performClick();
        // The title is checked along with isPlaying, because isPlaying is already true before the
        // skip takes effect.
        await(() -> audio.isPlaying() && "High Bell".equals(audio.getCurrentItem().title));
        screen.findViewById(R.id.prev).performClick();
        await(() -> audio.isPlaying() && "Low Bell".equals(audio.getCurrentItem().title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms is half the
        // one-minute track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        await(() -> audio.getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        // Paused, the elapsed time blinks.
        screen.findViewById(R.id.pause).performClick();
        await(() -> audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The blink phase at the moment of pausing is unknown, so the check compares against the
        // visibility seen before 500 ms pass rather than a fixed value.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        // Stop is reached through the options menu, not a button.
        option(R.id.stop);
        await(() -> audio.getState() == AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping ends the blinking, leaving the time visible and reset to 0:00.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        // Both screens' tests read the modes from this preferences file, under the keys
        // REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences kept = app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE);
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Three clicks run the whole cycle, ONE_TRACK then ALL_TRACKS then OFF, and each step is
        // stored under the enum name.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : cycle) {
            repeat.performClick();
            assertEquals(mode, audio.getRepeatMode());
            assertEquals(mode.name(), kept.getString("REPEAT_MODE", null));
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("SHUFFLE", kept.getString("PLAYLIST_MODE", null));
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Menu choices set the same modes as the indicators, so this leaves shuffle on and repeat
        // on one track for the reopened screen to show.
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The screen opened again shows the kept modes in its menu.
        controller.pause().stop().destroy();
        // A new activity is built from scratch, so the checked menu items can only come from the
        // kept preferences.
        controller = Robolectric.buildActivity(Audio460031.class, new Intent(app, Audio460031.class)).setup();
        screen = controller.get();
        // Waiting for all five rows means the menu below is prepared on a fully loaded screen.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
    }

    private Dialog trackInfo(int position) throws Exception {
        pick(position, R.string.audio_context_menu_track_info);
        // The screen's showingTrackInfo flag signals that the dialog is up; only then is the
        // latest dialog the track-info one.
        await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private void close(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the flag to clear stops the next trackInfo call from seeing a stale true and
        // grabbing the old dialog.
        await(() -> !screen.showingTrackInfo);
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views read as null, so a null assertion means the field is not shown, not merely
        // empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTrackInfoWithTheShoutcastStatusOfTheLiveStream() throws Exception {
        // Serves the live stream's status page. The assertions below read 12 listeners with 9
        // unique and a bitrate of 128 out of this comma-separated body.
        web.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,30,100,9,128,Harbor Radio - Night Tones</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        Dialog dialog = trackInfo(3);
        // The title area joins the track title, a blank line and the stream title taken from the
        // status page.
        assertEquals("Harbor Radio\n\nHarbor Radio - Night Tones", dialogText(dialog, R.id.title_text));
        String status = dialogText(dialog, R.id.shoutcast_text);
        // Parts are checked against the formatted resource strings, so wording changes in
        // resources don't break the test.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
        close(dialog);

        // An asset without tags shows its own title and description.
        dialog = trackInfo(0);
        assertEquals("Low Bell", dialogText(dialog, R.id.title_text));
        assertEquals("A 392 Hz tone", dialogText(dialog, R.id.description_text));
        assertEquals(null, dialogText(dialog, R.id.artist_text));
        assertEquals(null, dialogText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStatusPageThatFailedIsNotAskedForAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        web.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // A 404 with length -1 sends no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // The dialog is opened twice, but the count below expects a single request: the failed
        // page is remembered and not fetched again.
        for (int time = 0; time < 2; time++) {
            Dialog dialog = trackInfo(3);
            assertEquals("Harbor Radio", dialogText(dialog, R.id.title_text));
            assertEquals(null, dialogText(dialog, R.id.shoutcast_text));
            close(dialog);
        }
        assertEquals(1, asked.get());
    }

    @Test
    public void setsATrackAsRingtoneThroughThePermissionStepsButNoLiveStream() throws Exception {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Writing settings starts out denied, so the screen must first send the user to the system
        // settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_ringtone);
        // Writing settings is allowed first, on the system's settings screen the screen asks to open.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the screen start the settings activity that the positive button asked for.
        idle();
        // Then the storage permission.
        allowSettingsAndStorage(shadowOf(screen).getNextStartedActivityForResult().intent, RingtoneManager.TYPE_RINGTONE);

        pick(3, R.string.audio_context_menu_alarm_sound);
        // A live stream cannot be a sound; the toast names the kind requested, and the alarm
        // default stays unset.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        // Row 2 is shared from its menu with text that carries the URI, and row 1 is shared as the
        // playing track; the returned intent must be plain text.
        Intent shared = shareRowAndWhatIsPlaying(2, "Listening to Harbor Tone " + WEB + "harbor_tone.wav",
                1, "Listening to High Bell");
        assertEquals("text/plain", shared.getType());
    }

    @Test
    public void cachesATrackDeletesItAndPlaysItFromTheCache() throws Exception {
        String uri = WEB + "harbor_tone.wav";
        pick(2, R.string.audio_context_menu_add_to_cache);
        await(() -> cache.isItemDownloaded(uri));
        // The cache is keyed by the remote URI and maps it to a local file path.
        File kept = new File(cache.getItemPath(uri));
        assertTrue(kept.exists());
        pick(2, R.string.audio_context_menu_delete_from_cache);
        // Deleting must drop both the downloaded mark and the file itself.
        await(() -> !cache.isItemDownloaded(uri) && !kept.exists());

        pick(2, R.string.audio_context_menu_cache_and_play);
        await(() -> audio.isPlaying());
        assertEquals("Harbor Tone", audio.getCurrentItem().title);
        assertTrue(cache.isItemDownloaded(uri));
        // Cache-and-play downloads first and then plays the local copy, so the service is not
        // streaming.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelsADownloadInFlight() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        web.createContext("/Audio460031/harbor_tone.wav", exchange -> {
            // Announces 9644 bytes but sends only 1000 (1000 + 8644 = 9644), then holds the rest
            // until the gate opens. This keeps the download in DOWNLOADING while cancel is picked.
            exchange.sendResponseHeaders(200, 9644);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try {
                gate.await();
                exchange.getResponseBody().write(new byte[8644]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        String uri = WEB + "harbor_tone.wav";
        try {
            pick(2, R.string.audio_context_menu_add_to_cache);
            await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            pick(2, R.string.audio_context_menu_cancel_caching);
            // Runs the service that receives the cancel request.
            runStartedServices();
        } finally {
            // Opening the gate in finally means the handler thread is never left blocked, even if
            // an assertion above fails.
            gate.countDown();
        }
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isItemDownloaded(uri));
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws Exception {
        web.createContext("/Audio460031/radio.m3u", exchange -> {
            // Three entries, of which the first two match existing rows and Dock Tone is new, so
            // five rows become six with Dock Tone last.
            byte[] list = "#EXTINF:-1,Harbor Radio\nlive\n#EXTINF:1,Pier Tone\npier_tone.wav\n#EXTINF:1,Dock Tone\ndock_tone.wav\n"
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        option(R.id.refresh);
        await(() -> list().getAdapter().getItemCount() == 6);
        assertEquals("Dock Tone", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio460031_PlaylistManager.readStatus(app));
    }

    @Test
    public void aReturnToTheScreenReloadsTheSavedPlaylist() throws Exception {
        // Held so the wait below can tell a reloaded playlist from this same object.
        Playlist shown = Audio460031_PlaylistManager.getCurrentPlaylist();
        AtomicInteger saved = new AtomicInteger();
        IntentFilter savedFilter = new IntentFilter("com.cyrezo.mp3.Audio460031.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // Adding the category lets a broadcast sent with it still match, since a filter must
        // contain each category the intent carries.
        savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.incrementAndGet();
            }
        }, savedFilter);
        // Leaving the screen saves its playlist.
        controller.pause().stop();
        // Exactly one save happens on leaving.
        await(() -> saved.get() == 1);
        // Clearing the record makes index 0 the first intent delivered after returning.
        delivered.clear();
        controller.restart().resume();
        await(() -> Audio460031_PlaylistManager.getCurrentPlaylist() != shown
                && Audio460031_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertEquals("com.cyrezo.mp3.Audio460031.PlaylistManager.action.LOAD", delivered.get(0).getAction());
        // The load request carries a maximum age of 86400000 ms, which is 24 hours.
        assertEquals(86400000L, delivered.get(0).getLongExtra("com.cyrezo.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void theCacheSyncDropsAnEntryWhoseFileIsGone() throws Exception {
        String uri = WEB + "harbor_tone.wav";
        pick(2, R.string.audio_context_menu_add_to_cache);
        await(() -> cache.isItemDownloaded(uri));
        controller.pause().stop();
        // The file is removed while the screen is stopped, so only the sync on return can notice
        // it.
        assertTrue(new File(cache.getItemPath(uri)).delete());
        controller.restart().resume();
        await(() -> !cache.isItemDownloaded(uri));
    }
}
