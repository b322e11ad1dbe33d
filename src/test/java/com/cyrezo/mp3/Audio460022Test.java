/*
 * Runs the Audio460022 screen under Robolectric with each started service run in turn on the test
 * thread, so every test drives the screen and then drains what it started with runServices. Before
 * each test a fresh copy of the web files and a status page are served, and the stored preferences
 * and the manager's loaded playlist are cleared. The screen is then launched and settled. Rows are
 * reached through long-press menus whose titles come from string resources. The track info dialog
 * is waited for by its title and closed with closeInfo before it is asked for again.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Audio460022's jobs, from the launcher as the app starts it (see ScreenTestSupport): the services
 * it starts run in turn on the test's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio460022Test extends ScreenTestSupport<Audio460022> {

    /**
     * Base address of this screen's remote tracks; expected share texts are built from it.
     */
    private static final String WEB = "http://127.0.0.1:18080/Audio460022/";

    private File webRoot;

    public Audio460022Test() {
        super(Audio460022.class);
        // A minute per track is why the total time reads 1:00 once a track plays.
        trackMillis = 60000;
        servicesInTurn = true;
    }

    /** The web stand-in serves a copy of stubs/web that each test starts from afresh. */
    @Before
    public void openFromTheLauncher() throws Exception {
        webRoot = serveCopyOfAll(folder.newFolder("web"));
        // The status page read for the stream row's info dialog; the test expects 96 to show as
        // the bitrate and the last field to appear under the title.
        write("7.html", "<html><body>4,1,9,50,3,96,Tone Station - Evening</body></html>");
        // Both preference stores are cleared so that shuffle, repeat and the manager's status from
        // an earlier test don't carry over.
        app.getSharedPreferences("com.cyrezo.mp3.AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("com.cyrezo.mp3.Audio460022.PlaylistManager", Context.MODE_PRIVATE).edit().clear().commit();
        // The manager holds its loaded playlist through a static setter, so it is reset here
        // rather than with the activity.
        Audio460022_PlaylistManager.setLoadedPlaylist(null);
        controller = launch(new Intent());
        screen = controller.get();
        runServices();
    }

    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(webRoot, name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Runs the services started so far in turn, and what they start; background tasks and the
     * main thread's messages run in between.
     */
    private void runServices() throws Exception {
        // Each round ends the loop as soon as no started service is pending; the cap of 100 rounds
        // stops services that keep starting each other from looping forever.
        for (int round = 0; round < 100; round++) {
            idle();
            if (shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            runServicesInTurn();
        }
    }

    private void idle() throws InterruptedException {
        // Twenty passes of 10 ms give background threads about 200 ms to post their results, and
        // the last idle delivers what they posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Long-presses a row and picks the context-menu entry with the given title.
     */
    private void contextAction(int position, int titleRes) throws Exception {
        // contextAction drains services after the pick; pick alone leaves what the job starts
        // unrun, which lets a test queue an add and cancel it before it runs.
        pick(position, titleRes);
        runServices();
    }

    private void pick(int position, int titleRes) throws Exception {
        contextMenu(position, screen.getString(titleRes));
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void listsItsTracksWithTheRemotePlaylistExpanded() throws Exception {
        RecyclerView.Adapter adapter = list().getAdapter();
        assertEquals(5, adapter.getItemCount());
        assertEquals("Morning tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Night tone", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio460022_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio460022_playlist.json").exists());
    }

    private TextView infoText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates
     * it, where a device prepares it on every showDialog, so it is removed to be made anew.
     */
    private void closeInfo() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's dismissal run before the dialog is removed.
        idle();
        screen.removeDialog(2);
    }

    /**
     * Waits for the track info dialog to show the given title.
     */
    private void waitForInfo(String title) throws Exception {
        // Polls up to 1000 times at 10 ms, about ten seconds, until an AlertDialog is showing with
        // the wanted title; the asserts after the loop turn a timeout into a failure that names
        // both titles.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(infoText(R.id.title_text).getText().toString())); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title, infoText(R.id.title_text).getText().toString());
    }

    @Test
    public void playsPausesSkipsAndShowsWhatIsPlaying() throws Exception {
        row(0).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Morning tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The foreground notification's title is read from its extras to check that the service
        // announces the playing track.
        assertEquals("Morning tone", shadowOf(audio).getLastForegroundNotification().extras.getString("android.title"));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Right after pausing the elapsed time is hidden, and half a second later it is shown
        // again, which is the blink the test expects.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        // Next and prev are checked on the service's current item, since the service decides which
        // track plays.
        assertEquals("Evening tone", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning tone", audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenuAndAreKept() throws Exception {
        row(0).performClick();
        runServices();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // The first screen is destroyed and a new one built, so the checked items can only come
        // from what was stored.
        controller.pause().stop().destroy();
        runServices();
        controller = Robolectric.buildActivity(Audio460022.class).setup();
        Audio460022 again = controller.get();
        runServices();
        Menu menu = shadowOf(again).getOptionsMenu();
        // Checked marks are set while the menu is prepared, so onPrepareOptionsMenu runs before
        // they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void showsTheTagsOfAnAssetAndTheStatusOfALiveStream() throws Exception {
        contextAction(0, R.string.audio_context_menu_track_info);
        waitForInfo("Morning tone");
        assertEquals("A440 for half a second", infoText(R.id.description_text).getText().toString());
        closeInfo();

        contextAction(3, R.string.audio_context_menu_track_info);
        // A stream's title shows the row title and the status page's song, two line breaks apart.
        waitForInfo("Tone station\n\nTone Station - Evening");
        String status = infoText(R.id.shoutcast_text).getText().toString();
        // The status text must start with the online marker and carry the bitrate from the status
        // page.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 96)));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        // Without the status page the first lookup fails, so the status view is gone.
        assertTrue(new File(webRoot, "7.html").delete());
        contextAction(3, R.string.audio_context_menu_track_info);
        waitForInfo("Tone station");
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // Restoring the page and asking again must still hide the status, showing that the failed
        // stream is not queried a second time.
        write("7.html", "<html><body>4,1,9,50,3,96,Tone Station - Evening</body></html>");
        contextAction(3, R.string.audio_context_menu_track_info);
        waitForInfo("Tone station");
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsATrackAsNotificationSoundAfterThePermissionSteps() throws Exception {
        // Refusing write settings makes the screen ask first; the dialog's positive button leads
        // to the settings screen, started for a result.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextAction(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        allowSettingsAndStorage(shadowOf(screen).getNextStartedActivityForResult().intent, RingtoneManager.TYPE_NOTIFICATION);
        // The storage request after the settings step is expected under request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception {
        contextAction(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A shared row carries its title and address, while sharing from the menu names only the
        // playing title.
        assertEquals(screen.getString(R.string.listening_to, "Remote tone " + WEB + "remote_tone.wav"),
                send.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Evening tone"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachesATrackPlaysItFromTheCacheCancelsAndDeletes() throws Exception {
        String uri = WEB + "remote_tone.wav";
        contextAction(2, R.string.audio_context_menu_add_to_cache);
        assertTrue(cache.isItemDownloaded(uri));
        row(2).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());

        contextAction(2, R.string.audio_context_menu_delete_from_cache);
        await(() -> !cache.isItemDownloaded(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());

        // The add is picked without running services, so the download is still pending when the
        // cancel arrives and its state becomes CANCELLED.
        pick(2, R.string.audio_context_menu_add_to_cache);
        contextAction(2, R.string.audio_context_menu_cancel_caching);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isItemDownloaded(uri));
    }

    @Test
    public void refreshReadsTheRemotePlaylistAgain() throws Exception {
        // The rewritten remote playlist ends with a Late station entry, so after refresh the list
        // grows to six with it last, and the manager's status returns to SAVED.
        write("Audio460022/more.m3u", "#EXTM3U\n#EXTINF:1,Night tone\nnight_tone.wav\n#EXTINF:-1,Late station\nstation\n");
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        runServices();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Late station", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio460022_PlaylistManager.readStatus(app));
    }

    @Test
    public void stoppingSavesTheListUnlessTheManagerIsBusy() throws Exception {
        // With the manager marked as expanding, stopping must start no service at all.
        app.getSharedPreferences("com.cyrezo.mp3.Audio460022.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        controller.pause().stop();
        assertEquals(null, shadowOf(app).getNextStartedService());
        controller.restart();
        runServices();
        app.getSharedPreferences("com.cyrezo.mp3.Audio460022.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.SAVED.name()).commit();
        controller.pause().stop();
        // Once the status reads SAVED, stopping starts the manager's save action.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("com.cyrezo.mp3.Audio460022.PlaylistManager.action.SAVE", save.getAction());
    }
}
