/*
 * Binds each RecyclerView row to the playlist item at its position and to that item's state in the
 * audio cache. Each row gets its listeners once, when it is created, and they read the position
 * stored by the latest bind, so a recycled row reports the item it now shows. setPlaylist and
 * setCacheService swap the data and rebind every row. With no playlist the list is empty, and with
 * no cache every row is treated as NONE.
 */
package com.GalviTia.Eric;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list's rows: each shows its episode's title and cache state (none when stopped or
 * ready). A tap and a long press reach the two listeners with the row's position.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public interface OnContextMenuListener {
        void onEpisodeContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        /**
         * Written by onBindViewHolder and read by the row's listeners at click time.
         */
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.episode_title);
            status = (TextView) itemView.findViewById(R.id.episode_status);
        }
    }

    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final OnContextMenuListener menuListener;
    Playlist playlist;
    private AudioCacheStore cache;

    public EpisodeAdapter(Context context, OnEpisodeClickListener clickListener,
            OnContextMenuListener menuListener, Playlist playlist, AudioCacheStore cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheStore cache) {
        // A null cache is allowed; rows then fall back to NONE.
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onEpisodeClick(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onEpisodeContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Without a cache the state is NONE, which is not idle, so its label is shown.
        CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        boolean idle = state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY;
        holder.status.setText(idle ? "" : state.getLabel(context));
    }

    @Override
    public int getItemCount() {
        // Zero when no playlist is set, so no row is bound without one.
        return playlist != null ? playlist.size() : 0;
    }
}
