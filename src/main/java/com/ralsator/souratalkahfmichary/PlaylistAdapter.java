/*
 * Shows a playlist in a RecyclerView. setPlaylist swaps the list and redraws every row, and
 * onBindViewHolder fills each recycled row from the item at its position. Each holder handles
 * clicks on its own row and passes the row's adapter position to the listener given at
 * construction.
 */
package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Lists a playlist's episodes, a row each with its title, date and duration. A tap goes to the
 * listener with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.EpisodeViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The playlist is null until setPlaylist is called, so no rows are shown; onBindViewHolder
        // relies on this because it reads playlist without a check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // A date DateParser cannot read comes back null, and the raw string is shown instead; a
        // parsed one is shown as a span relative to now, at minute resolution.
        Date date = DateParser.parse(item.date);
        holder.dateView.setText(date != null ? DateUtils.getRelativeTimeSpanString(date.getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE) : item.date);
        // A duration of zero or less leaves the field blank.
        holder.durationView.setText(item.duration > 0 ? TimeFormat.formatDuration(item.duration) : "");
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final TextView dateView;
        final TextView durationView;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.episode_title);
            dateView = (TextView) itemView.findViewById(R.id.episode_date);
            durationView = (TextView) itemView.findViewById(R.id.episode_duration);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at tap time rather than kept from binding, so it follows
                // rows that have moved since.
                clickListener.onItemClick(getAdapterPosition());
            }
        }
    }
}
