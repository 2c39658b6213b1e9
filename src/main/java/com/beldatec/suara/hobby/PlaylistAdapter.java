/*
 * Binds a Playlist's AudioItems into rows inflated from a layout the caller supplies, and passes
 * taps and context-menu creation to two listeners by adapter position. Each row shows its title
 * and hides its description when that is empty. Only the row at the playlist's current index gets
 * a tinted background and a text for the preparing, playing or paused state. The playlist may be
 * null, which gives an empty list; setPlaylist swaps it without notifying, so the caller must call
 * a notify method afterwards.
 */
package com.beldatec.suara.hobby;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: title, description, and the current track with its playback state */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface PlaylistAdapterListener {
        /** A row was tapped */
        void onItemClick(int position);
    }

    public interface PlaylistAdapterContextListener {
        /** The context menu of a row is being built */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * ARGB value used as the background of the current row; other rows get 0, which clears any
     * tint a recycled view still carries.
     */
    private static final int CURRENT_ROW_COLOR = 0x331565C0;

    private final LayoutInflater inflater;
    private final PlaylistAdapterListener listener;
    private final PlaylistAdapterContextListener contextListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; null means there are no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistAdapterListener listener, PlaylistAdapterContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Swaps the data; the caller notifies */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder is an anonymous subclass because RecyclerView.ViewHolder is abstract, and its
        // listeners are attached once here rather than on every bind.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayout, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up when the tap happens, so it reflects inserts or moves
                // made after the row was bound.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.row_title)).setText(item.title);
        TextView description = (TextView) row.findViewById(R.id.row_description);
        description.setText(item.description);
        // A null or empty description is hidden with GONE, so the row collapses to its title.
        description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // Every bind sets the background and the state explicitly, because holders are reused
        // across positions.
        row.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
        TextView state = (TextView) row.findViewById(R.id.row_state);
        // 0 means no state text. A non-current row, or any other playback state, leaves it at 0
        // and hides the view.
        int stateText = 0;
        if (current && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                case Preparing:
                    stateText = R.string.state_preparing;
                    break;
                case Playing:
                    stateText = R.string.state_playing;
                    break;
                case Paused:
                    stateText = R.string.state_paused;
                    break;
                default:
                    break;
            }
        }
        state.setVisibility(stateText != 0 ? View.VISIBLE : View.GONE);
        // setText(int) takes a string resource id, so it is called only when one was chosen.
        if (stateText != 0) state.setText(stateText);
    }
}
