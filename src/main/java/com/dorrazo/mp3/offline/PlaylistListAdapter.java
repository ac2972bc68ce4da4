/*
 * Binds a Playlist to a RecyclerView, one row per track showing its title, drawn bold when the
 * playlist reports that index as current. Each row view gets its click and context-menu listeners
 * once, when it is created. At event time those listeners read the holder's adapter position and
 * pass it to the two callbacks given to the constructor. setPlaylist swaps the whole playlist and
 * rebinds every row. With no playlist the list is empty.
 */
package com.dorrazo.mp3.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title; the current track's title is bold. A tap
 * plays the track, a long press opens its context menu.
 */
public class PlaylistListAdapter extends RecyclerView.Adapter<PlaylistListAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's title view, so binding does not search the row each time.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null; then getItemCount gives 0 and getItem gives null, so no row is ever bound
     * against it.
     */
    private Playlist playlist;

    public PlaylistListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Nothing is known of how the old and new playlists differ, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row to itself.
        final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        // The position is read when the row is used, as rows are reused for other tracks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // With no item at the position the title is cleared, so a reused row does not keep another
        // track's title.
        holder.title.setText(item != null ? item.title : "");
        // Both styles are set explicitly; otherwise a reused row last bound to the current track
        // would stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
