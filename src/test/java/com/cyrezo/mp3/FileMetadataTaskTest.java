/*
 * Runs FileMetadataTask on a path and checks the TrackInfo it hands its callback: the tag values
 * for a readable file, and null when reading fails.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Tag reading of a file track; MediaMetadataRetriever is Robolectric's, fed the tags here.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {

    private TrackInfo read(String path) throws Exception {
        // Starts as a non-null TrackInfo, so a null return can only come from the callback passing
        // null.
        final TrackInfo[] got = new TrackInfo[]{new TrackInfo()};
        FileMetadataTask task = new FileMetadataTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                got[0] = info;
            }
        });
        task.execute(path);
        // get() waits for the background read; idle() then runs the callback, which is delivered
        // on the main looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void readsArtistAlbumAndYearOrNullWhenTheFileCannotBeRead() throws Exception {
        DataSource song = DataSource.toDataSource("/sdcard/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo info = read("/sdcard/song.mp3");
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        // An IllegalArgumentException from the retriever for this path must give a null result,
        // not a partly filled TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        assertNull(read("/sdcard/bad.mp3"));
    }
}
