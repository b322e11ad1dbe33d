/*
 * Supplies the first playlist screen's settings to ManagedPlaylistActivity: its saved playlist
 * file name, title resource, asset folder, track array resources and manager class. Every playlist
 * state query and change goes to the static methods of Audio460019_PlaylistManager. Each item
 * callback is a new Audio460019 helper bound to this activity and, where it takes one, the item.
 * Audio460020 has the same shape with its own names.
 */
package com.cyrezo.mp3;

import android.content.Intent;

/**
 * Audio activity (Playlist 0): a {@link ManagedPlaylistActivity} on its own playlist manager,
 * track arrays and callbacks Audio460019PlaylistListener..TrackInfoFailure.
 */
public class Audio460019 extends ManagedPlaylistActivity {

    @Override
    String playlistFile() {
        // loadIntent passes this same name, so the manager loads the file named here.
        return "Audio460019_playlist.json";
    }

    @Override
    int titleRes() {
        return R.string.Audio460019_activity_title;
    }

    @Override
    String folder() {
        return "Audio460019/playlist_0";
    }

    @Override
    int[] trackArrays() {
        // The four array resources are listed as files, titles, descriptions and types, the same
        // order Audio460020 uses.
        return new int[] {R.array.Audio460019_track_files, R.array.Audio460019_track_titles,
                R.array.Audio460019_track_descriptions, R.array.Audio460019_track_types};
    }

    @Override
    Class<?> managerClass() {
        return Audio460019_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio460019_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audio460019_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio460019_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio460019_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Unlike Audio460020, loading and saving are checked through the manager's OrExpanding
        // methods.
        return Audio460019_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio460019_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    MetadataFetchTask.ItemListener statusListener(AudioItem item) {
        // A new listener is made per item, so each fetch result is shown with the item it was
        // asked for.
        return new Audio460019PlaylistListener(this, item);
    }

    @Override
    TrackInfoCallback tagsCallback(AudioItem item) {
        return new Audio460019LoadCallback(this, item);
    }

    @Override
    Runnable defaultInfo(AudioItem item) {
        return new Audio460019ShowDefaultInfo(this, item);
    }

    @Override
    Runnable failure() {
        // Only the failure runnable takes no item, since it only closes dialog 3 and shows a
        // toast.
        return new Audio460019TrackInfoFailure(this);
    }
}
