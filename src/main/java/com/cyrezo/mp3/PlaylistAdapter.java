/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read whichever playlist is
 * current, and a null playlist simply gives zero rows. onBindViewHolder fills each RowHolder,
 * which is inflated from the layout given to the constructor. Each RowHolder is its own click and
 * context-menu listener and forwards its adapter position to the two constructor listeners. It
 * skips the call when a listener is null or the row has no position. setPlaylist swaps the list
 * and makes every visible row rebind.
 */
package com.cyrezo.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track (title and description) with the playing track marked,
 * and reports taps and long-presses on a row by its position.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row; the item picked from it reaches the
     * activity's onContextItemSelected.
     */
    interface ItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must hold TextViews with ids row_title and
     * row_description, or the casts and setText calls in RowHolder fail.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Both the row count and the marked row can change with a new list, so every row is
        // rebound rather than just one.
        notifyDataSetChanged();
    }

    /**
     * The track at a position, null when there is none.
     */
    AudioItem getItem(int position) {
        // Positions the playlist does not accept as valid give null instead of reaching getItem,
        // and so does a null playlist.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item binds null, which leaves both text views empty instead of keeping a recycled
        // row's old text.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // The row the service plays (or has paused) is marked until playback stops.
        holder.itemView.setActivated(playlist.isCurrentIndex(position) && playlist.playbackState != null
                && playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects pending adapter updates, so a tap reports the row's
            // current index; it is NO_POSITION while the row is being removed or rebound.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick, so a long-press on a row that is leaving the list builds no
            // menu.
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
