/*
 * Rows are read from the current Playlist on demand. getItemCount and getItem allow a null
 * playlist, and setPlaylist swaps the playlist and redraws every row. Each holder passes taps and
 * context-menu creation to the optional listeners with its adapter position, so listeners get an
 * index into the playlist the adapter shows.
 */
package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, a row each with its title; the row of the current track shows the
 * playback state. A tap and a long press go to the listeners with the row's index.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Null means an empty list.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, OnItemClickListener clickListener,
                        OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, as the new playlist can differ in size, titles and current track.
        notifyDataSetChanged();
    }

    /** The track at the index; null when there is none. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
        // playlist is non-null here.
        holder.titleView.setText(playlist.getItem(position).title);
        // Non-current rows are set to "" as well, since holders are reused for other positions and
        // would otherwise keep an old state text.
        holder.stateView.setText(playlist.isCurrentIndex(position) ? getStateText(playlist.playbackState) : "");
    }

    private String getStateText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return context.getString(R.string.status_preparing);
            case Playing:
                return context.getString(R.string.status_playing);
            case Paused:
                return context.getString(R.string.status_paused);
            // Any state other than the three named ones reads as stopped.
            default:
                return context.getString(R.string.status_stopped);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_item_title);
            stateView = (TextView) itemView.findViewById(R.id.track_item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // Passes the holder's current adapter position, which takes account of adapter
                // changes made since the row was bound.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The listener fills the menu for the pressed row's index.
                contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
