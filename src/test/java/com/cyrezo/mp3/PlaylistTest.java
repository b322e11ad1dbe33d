/*
 * Checks Playlist on its own. PlaylistExpander.build fetches M3U and PLS lists from a
 * StaticWebServer and splices their entries into the track list, isExpandable judges resource
 * arrays, and advance, previous and shuffle move the current index under each repeat mode. Lists
 * are written into a per-test temporary folder that the server serves.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules the playlist jobs rest on: expanding remote playlists fetched from the web stand-in,
 * and stepping through a playlist under the repeat and shuffle modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * A new empty folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * One asset and two "playlist" rows under base; a null loadMode lets build fetch the remote
     * lists.
     */
    private static Playlist.PlaylistExpander expander(String base, Playlist.LoadMode loadMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Mixed");
        expander.loadMode = loadMode;
        return expander.addTracks(
                new String[]{"intro.wav", base + "lists/list.m3u", base + "radio.pls"},
                new String[]{"Intro", "List", "Radio"},
                new String[]{"local", "from m3u", "from pls"},
                new String[]{"asset", "playlist", "playlist"});
    }

    @Test
    public void buildExpandsM3uAndPlsPlaylistsFromTheWeb() throws Exception {
        new File(folder.getRoot(), "lists").mkdirs();
        // The relative entry songs/one.mp3 resolves against the list's own folder, giving base +
        // "lists/songs/one.mp3"; the entry with length −1 comes out as a live stream.
        write("lists/list.m3u", "#EXTM3U\n#EXTINF:123,Song One\nsongs/one.mp3\n#EXTINF:-1,Live Radio\nhttp://127.0.0.1:9/live\n");
        // A PLS with CRLF line endings: File1 has length −1 and comes out live, and the relative
        // two.mp3 resolves to base + "two.mp3".
        write("radio.pls", "[playlist]\r\nFile1=http://127.0.0.1:9/stream\r\nTitle1=Station\r\nLength1=-1\r\n"
                + "File2=two.mp3\r\nTitle2=Two\r\nLength2=200\r\nNumberOfEntries=2\r\n");
        // Port 0 lets the server take any free port, which is read back for base.
        HttpServer server = StaticWebServer.start(folder.getRoot(), 0);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

            Playlist expanded = expander(base, null).build();

            // One asset, plus two entries from the M3U, plus two from the PLS, makes 5 tracks.
            assertEquals(5, expanded.size());
            assertTrue(expanded.getItem(0).isAsset());
            assertEquals(base + "lists/songs/one.mp3", expanded.getUri(1));
            assertEquals("Song One", expanded.getItem(1).title);
            // The description of the playlist row carries over to each entry it expands into.
            assertEquals("from m3u", expanded.getItem(1).description);
            assertTrue(expanded.getItem(1).isCacheable());
            assertTrue(expanded.getItem(2).type.isLiveStream());
            assertEquals("Station", expanded.getItem(3).title);
            assertTrue(expanded.getItem(3).type.isLiveStream());
            assertEquals(base + "two.mp3", expanded.getUri(4));
            assertFalse(expanded.getItem(4).type.isLiveStream());

            // The screens build with AUTOMATIC on the main thread: remote lists are left out.
            assertEquals(1, expander(base, Playlist.LoadMode.AUTOMATIC).build().size());
            // A remote list that can't be had fails the whole expansion.
            assertNull(expander(base + "missing/", null).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlyAListWithARemotePlaylistIsExpandable() {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio460021_track_types, R.array.Audio460021_track_files));
        // Any other names: the type is told from the file, never a playlist.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                android.R.array.phoneTypes, android.R.array.phoneTypes));
    }

    /**
     * Three assets with empty descriptions, for stepping tests that need no server.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Three");
        expander.repeatMode = repeatMode;
        return expander.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void stepsFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // Before any index is set, a manual advance lands on track 0; previous from 0 wraps to 2,
        // and a manual advance from 2 wraps to 0, even with repeat OFF.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(2, off.getCurrentIndex());
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // Only an automatic advance past the last track under OFF ends playback, leaving index −1.
        off.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, all.getCurrentIndex());

        // Under ONE_TRACK, an automatic advance stays on track 1 while a manual one moves on to 2.
        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        Playlist copy = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffles starting from the current track, index 1.
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        // Follows automatic advances until −1; add returns false on any repeat, and three distinct
        // indexes mean every track played exactly once.
        for (int index = playlist.getCurrentIndex(); index != -1; index = playlist.getCurrentIndex()) {
            assertTrue(played.add(index));
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        }
        assertEquals(3, played.size());
        // The copy was never shuffled or played: isSameAs still holds, but matches does not, so
        // matches compares something that isSameAs leaves out.
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.matches(copy));
        assertTrue(playlist.matches(playlist));
    }
}
