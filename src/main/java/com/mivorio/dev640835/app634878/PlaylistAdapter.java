package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist screen: each row (the screen's row layout, with R.id.row_title and
 * R.id.row_description) shows a track's title and description; the current track's title is bold
 * and its row selected. A tap goes to the TrackClickListener, a long press opens a context menu
 * filled by the ContextMenuCreator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Row tapped. */
    public interface TrackClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at position. */
    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another list (may be null: no rows). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Item of the row at position; null if none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /** The list draws its dividers between the rows that ask for one (every track row does). */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(
                recyclerView.getContext(), null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        if (row.title != null) {
            row.title.setText(item != null ? item.title : "");
            row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (row.description != null) {
            String description = item != null ? item.description : null;
            row.description.setText(description);
            row.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        row.itemView.setSelected(current);
    }

    private class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener,
            SelectiveDividerItemDecoration.DividerAware {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public boolean showDividerBelow() {
            return true;
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuCreator != null && position != RecyclerView.NO_POSITION) {
                menuCreator.onCreateContextMenu(menu, position);
            }
        }
    }
}
