/*
 * Turns a Playlist into RecyclerView rows showing a title, a formatted date and a status word. The
 * playlist and the CacheQueryApi can each be swapped after construction, and each swap redraws
 * every row. At bind time the status comes first from the playlist's own playback state for its
 * current index, and otherwise from the cache's state for the item's URI. Taps and long presses on
 * a row go to the two listeners given to the constructor, with the row's adapter position at that
 * moment.
 */
package com.ixnetra.oraisomulih;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per episode: its title, its date, and its download and play state from the audio cache
 * and the playlist. A tap opens the episode; a long press opens the context menu the screen fills.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.RowHolder> {

    /** The screen's role for taps on a row. */
    public interface AdapterDataListener extends TrackListListeners.ItemClickListener {
    }

    /** The screen's role for a row's context menu. */
    public interface AdapterMenuListener extends TrackListListeners.ItemContextListener {
    }

    private final Context context;
    private final AdapterDataListener dataListener;
    private final AdapterMenuListener menuListener;
    private final int rowLayout;
    /**
     * Either may be null: with no playlist the list is empty, and with no cache every row except a
     * playing or paused current track shows no status.
     */
    private Playlist playlist;
    private CacheQueryApi cache;

    public PodcastAdapter(Context context, AdapterDataListener dataListener, AdapterMenuListener menuListener,
                          Playlist playlist, CacheQueryApi cache, int rowLayout) {
        this.context = context;
        this.dataListener = dataListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    /**
     * Swaps the data and rebinds every row, since any row's title or status may now differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(CacheQueryApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * Gives null when there is no playlist instead of failing.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the row's layout params are resolved against it.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is not null here: without one getItemCount is zero and RecyclerView binds
        // no rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null or empty date leaves the field blank; any other date is parsed and shown with an
        // abbreviated month, the day and the year in the device's locale.
        holder.date.setText(item.date != null && item.date.length() > 0
                ? DateUtils.formatDateTime(context, DateParser.parse(item.date).getTime(),
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
                : "");
        holder.status.setText(getStateText(position, item));
    }

    /**
     * The playlist's own state wins for its current track; other rows show what the cache holds.
     */
    private String getStateText(int position, AudioItem item) {
        // Only Playing and Paused override the cache; in any other playback state the current
        // track also falls through to the cache's status.
        if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Playing) {
            return context.getString(R.string.status_playing);
        }
        if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Paused) {
            return context.getString(R.string.status_paused);
        }
        if (cache == null) {
            return "";
        }
        // Looks up the item's URI; the queued, downloading, playing, streaming and paused states
        // each have their own text.
        switch (cache.getStatus(item.uri)) {
            case QUEUED:
                return context.getString(R.string.status_queued);
            case DOWNLOADING:
                return context.getString(R.string.status_downloading);
            case PLAYING:
                return context.getString(R.string.status_playing);
            case STREAMING:
                return context.getString(R.string.status_streaming);
            case PAUSED:
                return context.getString(R.string.status_paused);
            default:
                // Any other status shows the downloaded text only when the cache also reports the
                // file as downloaded, and is blank otherwise.
                return cache.isDownloaded(item.uri) ? context.getString(R.string.status_downloaded) : "";
        }
    }

    /**
     * Finds a row's three text views once and handles the row's clicks and context menu.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            date = row.findViewById(R.id.row_date);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the row is tapped, not stored at bind, because
            // RecyclerView reuses one holder for different positions.
            dataListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
