/*
 * Supplies the second playlist screen's settings to ManagedPlaylistActivity: its saved playlist
 * file name, title resource, asset folder, track array resources and manager class. Every playlist
 * state query and change goes to the static methods of Audio460020_PlaylistManager. Each item
 * callback is a new Audio460020 helper bound to this activity and, where it takes one, the item.
 */
package com.cyrezo.mp3;

import android.content.Intent;

/**
 * Audio activity (Playlist 1): a {@link ManagedPlaylistActivity} on its own playlist manager,
 * track arrays and callbacks Audio460020PlaylistListener..TrackInfoFailure.
 */
public class Audio460020 extends ManagedPlaylistActivity {

    @Override
    String playlistFile() {
        return "Audio460020_playlist.json";
    }

    @Override
    int titleRes() {
        return R.string.Audio460020_activity_title;
    }

    @Override
    String folder() {
        return "Audio460020/playlist_1";
    }

    @Override
    int[] trackArrays() {
        // Files, titles, descriptions and types, in the same order as Audio460019.
        return new int[] {R.array.Audio460020_track_files, R.array.Audio460020_track_titles,
                R.array.Audio460020_track_descriptions, R.array.Audio460020_track_types};
    }

    @Override
    Class<?> managerClass() {
        return Audio460020_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio460020_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audio460020_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio460020_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio460020_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Here loading and saving are checked with the manager's plain isLoading and isSaving, not
        // the OrExpanding forms Audio460019 uses.
        return Audio460020_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio460020_PlaylistManager.isSaving(this);
    }

    @Override
    MetadataFetchTask.ItemListener statusListener(AudioItem item) {
        // A new listener is made per item, so each fetch result stays tied to its own item.
        return new Audio460020PlaylistListener(this, item);
    }

    @Override
    TrackInfoCallback tagsCallback(AudioItem item) {
        return new Audio460020LoadCallback(this, item);
    }

    @Override
    Runnable defaultInfo(AudioItem item) {
        return new Audio460020ShowDefaultInfo(this, item);
    }

    @Override
    Runnable failure() {
        // The failure runnable needs no item: it only removes dialog 3 and shows a toast.
        return new Audio460020TrackInfoFailure(this);
    }
}
