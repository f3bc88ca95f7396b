/*
 * Shows a list of tracks built from resource arrays, plays a tapped one through a bound
 * AudioService, and fetches and shows details for a long-pressed one. The service is bound in
 * onStart and released in onStop, and taps are ignored whenever audioService is null. Track info
 * runs in a fixed order: the context menu stores infoItem and shows the progress dialog, and
 * onPrepareDialog starts a loader chosen by the item's kind. A callback then fills the track
 * fields, removes the progress dialog and shows the info dialog, whose onPrepareDialog copies the
 * fields into its views. The fields are kept in the instance state so they survive recreation.
 */
package com.ixnetra.oraisomulih;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio player screen: its tracks (an asset, a remote file and a live stream) in a list; a
 * tap plays a track through AudioService, a long press offers its track info. Track info opens
 * dialog 3 while the fetch runs, then dialog 2, through the nested callbacks below.
 */
public class Audioplayer_1614930864_7fb813b52d extends AndromoActivity
        implements PodcastAdapter.AdapterDataListener, PodcastAdapter.AdapterMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog branch
     * on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Text for the info dialog, written by the loader callbacks and read by onPrepareDialog; null
     * or empty values hide their section.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;
    /** The live stream whose status page fetch failed last. */
    volatile String lastFailedStatusUri;

    /**
     * Built once in onCreate and shared with the adapter, the playlist manager and, on each tap,
     * the service.
     */
    private Playlist playlist;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect.
     */
    private AudioService audioService;
    /**
     * The long-pressed item, read when the progress dialog is prepared and cleared by the
     * callbacks; null makes the fetch fail at once.
     */
    private AudioItem infoItem;
    /**
     * The running fetch, kept so onDestroy can cancel it.
     */
    private TrackInfoTask infoTask;
    /**
     * Scroll offset applied to the info dialog; every callback resets it to 0 before showing the
     * dialog.
     */
    private int infoScrollY;
    private View infoView;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run
     * there.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection audioConnection = new AudioConnection();

    private final class AudioConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the AudioService object from the binder's serviceRef, so later calls go
            // straight to it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here openEpisode drops taps until the service connects again.
            audioService = null;
        }
    }

    /**
     * The tracks come from the screen's arrays, which name no feed, so the list is built at once,
     * published to the screen's playlist manager and saved by it for a later PLAY to load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1614930864_7fb813b52d_activity_title);
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("TrackInfoShown");
            trackTitle = savedInstanceState.getString("TrackTitle");
            trackArtist = savedInstanceState.getString("TrackArtist");
            trackAlbum = savedInstanceState.getString("TrackAlbum");
            trackGenre = savedInstanceState.getString("TrackGenre");
            trackComment = savedInstanceState.getString("TrackComment");
            trackDescription = savedInstanceState.getString("TrackDescription");
            // The failed stream uri is stored under the key "ErrorMessage".
            lastFailedStatusUri = savedInstanceState.getString("ErrorMessage");
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = "Audioplayer_1614930864_7fb813b52d";
        // The four arrays are parallel, one entry per track: file, title, description and type.
        playlist = expander.loadResources(this,
                R.array.Audioplayer_1614930864_7fb813b52d_track_files,
                R.array.Audioplayer_1614930864_7fb813b52d_track_titles,
                R.array.Audioplayer_1614930864_7fb813b52d_track_descriptions,
                R.array.Audioplayer_1614930864_7fb813b52d_track_types).build();
        // Published first so the save request started next has this playlist to write.
        Audioplayer_1614930864_7fb813b52d_PlaylistManager.setCurrentPlaylist(playlist);
        // Explicit intent to the playlist manager; the action is its prefix plus "action.SAVE",
        // and the file name goes in the FILENAME extra.
        Intent save = new Intent(Audioplayer_1614930864_7fb813b52d_PlaylistManager.getActionPrefix() + "action.SAVE",
                null, this, Audioplayer_1614930864_7fb813b52d_PlaylistManager.class);
        save.putExtra(Audioplayer_1614930864_7fb813b52d_PlaylistManager.extra.FILENAME, "Audioplayer_1614930864_7fb813b52d_playlist.json");
        startService(save);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This screen is passed as the adapter's listeners, so taps reach openEpisode and long
        // presses reach populateContextMenu.
        recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, null,
                R.layout.podcast_list_row_podcast_1614931933_5fdf416a67));
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed; audioService is only set later in
        // onServiceConnected, so taps before that are ignored.
        bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(audioConnection);
        // Unbinding does not call onServiceDisconnected, so the reference is cleared here.
        audioService = null;
    }

    @Override
    public void onDestroy() {
        // Cancels a fetch still running and drops the reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("TrackInfoShown", trackInfoShown);
        outState.putString("TrackTitle", trackTitle);
        outState.putString("TrackArtist", trackArtist);
        outState.putString("TrackAlbum", trackAlbum);
        outState.putString("TrackGenre", trackGenre);
        outState.putString("TrackComment", trackComment);
        outState.putString("TrackDescription", trackDescription);
        outState.putString("ErrorMessage", lastFailedStatusUri);
    }

    /**
     * A tap plays the track: the service takes this screen's playlist first.
     */
    @Override
    public void openEpisode(int position) {
        // Ignores taps while unbound or for an index outside the playlist.
        if (audioService == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The playlist is set before the play intent, so TRACK_INDEX refers to this screen's
        // tracks.
        audioService.setPlaylist(playlist);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.ixnetra.oraisomulih.extra.TRACK_INDEX", position);
        startService(intent);
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        // A null item, for an unknown index, leaves the menu empty.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry and the item id carries the track index; a long
            // press on track 2 gives id 2, which onContextItemSelected reads back.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // May be null for an invalid index; onPrepareDialog then posts the failure.
        infoItem = playlist.getItem(item.getItemId());
        // The dialog is created once, but onPrepareDialog runs on every show, so each request
        // starts a new fetch.
        showDialog(DIALOG_TRACK_INFO_PROGRESS);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            // Kept in a field so onPrepareDialog and setInfoText can find the dialog's views.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch the item's kind calls for; dialog 2 shows the fields it filled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // An empty title shows a placeholder, and heading id 0 means the title has no heading
            // or line to hide.
            setInfoText(R.id.title_text, 0, 0, trackTitle == null || trackTitle.length() == 0
                    ? getString(R.string.track_has_no_title) : trackTitle);
            setInfoText(R.id.artist_text, R.id.artist_heading, R.id.artist_line, trackArtist);
            setInfoText(R.id.album_text, R.id.album_heading, R.id.album_line, trackAlbum);
            setInfoText(R.id.genre_text, R.id.genre_heading, R.id.genre_line, trackGenre);
            setInfoText(R.id.comment_text, R.id.comment_heading, R.id.comment_line, trackComment);
            setInfoText(R.id.description_text, R.id.description_heading, R.id.description_line, trackDescription);
            // Year and stream sections are always hidden, as nothing fills them.
            setInfoText(R.id.year_text, R.id.year_heading, R.id.year_line, null);
            setInfoText(R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line, null);
            infoView.findViewById(R.id.scrollview).scrollTo(0, infoScrollY);
            return;
        }
        if (id != DIALOG_TRACK_INFO_PROGRESS) {
            return;
        }
        AudioItem item = infoItem;
        if (item == null) {
            // Posted rather than run here, so the progress dialog is removed only after showDialog
            // has finished showing it.
            handler.post(new TrackInfoFailure(this));
        } else if (item.source.isLiveStream()) {
            DownloadCallbacks task = new DownloadCallbacks(new StreamStatusListener(this, item));
            infoTask = task;
            task.execute(item.uri);
        } else if (!item.isAsset()) {
            RemoteInfoLoader task = new RemoteInfoLoader(new TrackInfoListener(this, item));
            infoTask = task;
            task.execute(item.uri);
        } else {
            try {
                // The asset path joins the playlist folder and the item uri with a slash; openFd
                // throws IOException when the asset is missing or cannot be opened as a
                // descriptor.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                AssetInfoLoader task = new AssetInfoLoader(new TrackInfoListener(this, item));
                infoTask = task;
                task.execute(afd);
            } catch (IOException e) {
                // Posted, like the failure case, so the dialog changes run after the current show
                // finishes.
                handler.post(new TrackInfoFallback(this, item));
            }
        }
    }

    /**
     * A section with no text is hidden with its heading and line.
     */
    private void setInfoText(int textId, int headingId, int lineId, String text) {
        // Null and empty text both give GONE.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        TextView view = infoView.findViewById(textId);
        view.setText(text);
        view.setVisibility(visibility);
        // Heading id 0 marks a section with no heading or line.
        if (headingId != 0) {
            infoView.findViewById(headingId).setVisibility(visibility);
            infoView.findViewById(lineId).setVisibility(visibility);
        }
    }

    /**
     * A live stream's status page arrived: its song title joins the track's title, and its
     * listener figures go in the comment.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Posted so the dialog changes run on the handler's thread.
        handler.post(new TrackResultShower(this, item, result));
    }

    /**
     * Fills the dialog fields from a live stream's status result and swaps the progress dialog for
     * the info dialog.
     */
    private static final class TrackResultShower implements Runnable {
        private final Audioplayer_1614930864_7fb813b52d owner;
        private final AudioItem item;
        private final TrackResult result;

        TrackResultShower(Audioplayer_1614930864_7fb813b52d owner, AudioItem item, TrackResult result) {
            this.owner = owner;
            this.item = item;
            this.result = result;
        }

        @Override
        public void run() {
            // The progress dialog goes first, then the fetch and item references are released.
            owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            owner.clearInfoTask();
            owner.clearInfoItem();
            String lineSep = System.getProperty("line.separator");
            // A null result or the TrackResult.empty() instance, compared by identity, counts as
            // no data and shows only the item title.
            if (result != null && result != TrackResult.empty()) {
                // Item "Radio" with song "Song" gives "Radio", a blank line, then "Song"; an empty
                // song title leaves just "Radio".
                owner.trackTitle = result.getSongTitle().length() > 0
                        ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
                // A nonzero status reads as online; five lines are joined by the line separator,
                // with none after the last.
                owner.trackComment = owner.getString(result.status != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                        + owner.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
                        + owner.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                        + owner.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                        + owner.getString(R.string.metadata_bitrate, result.bitrate);
            } else {
                owner.trackTitle = item.title;
                owner.trackComment = "";
            }
            // Streams have no artist, album or genre, so those sections are hidden.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackDescription = item.description;
            owner.trackInfoShown = true;
            owner.resetInfoScroll();
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** The fetch is over. */
    void clearInfoTask() {
        infoTask = null;
    }

    /** Its item is taken. */
    void clearInfoItem() {
        infoItem = null;
    }

    /** The dialog opens scrolled to the top. */
    void resetInfoScroll() {
        infoScrollY = 0;
    }

    /**
     * Receives the stream status fetch; a result goes to showTrackInfo, and an error may record
     * its uri.
     */
    private static final class StreamStatusListener implements DownloadCallbacks.DownloadCallback {
        final Audioplayer_1614930864_7fb813b52d owner;
        final AudioItem item;
        StreamStatusListener(Audioplayer_1614930864_7fb813b52d activity, AudioItem audioItem) {

            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            owner.showTrackInfo(item, trackResult);
        }

        @Override
        public final void onError(String uri, int code) {
            // Only codes -3 and -1 keep the uri for the owner; any other code is ignored.
            switch(code){

                case -3:
                case -1:
                    owner.lastFailedStatusUri=uri;
                break;
            }
        }
    }

    /**
     * Shared by the remote and asset loaders; it sets the fields and shows the info dialog
     * directly, without posting.
     */
    private static final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1614930864_7fb813b52d owner;
        final AudioItem item;
        TrackInfoListener(Audioplayer_1614930864_7fb813b52d activity, AudioItem audioItem) {

            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The waiting dialog is removed before the track info dialog is shown.
            owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

            owner.clearInfoTask();
            // Null values inside trackInfo hide their sections, since setInfoText treats null like
            // empty.
            owner.trackTitle = item.title;
            // With no track info, the fields are blanked so values from the previous track are not
            // shown.
            if(trackInfo!=null)
            {
                owner.trackArtist = trackInfo.artist;
                owner.trackAlbum = trackInfo.album;
                owner.trackGenre = trackInfo.genre;
            }
            else
            {
                // no track info available
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // Only stream results fill the comment.
            owner.trackComment = "";
            owner.trackDescription = item.description;
            owner.clearInfoItem();


            // Set before the dialog is shown so the dialog is built with the track fields already filled in.
            owner.trackInfoShown = true;
            owner.resetInfoScroll();
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when the asset cannot be opened, so the dialog still shows what the playlist knows.
     */
    private static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1614930864_7fb813b52d owner;
        final AudioItem item;
        TrackInfoFallback(Audioplayer_1614930864_7fb813b52d activity, AudioItem audioItem) {

            owner = activity;
            item = audioItem;
        }

        /**
         * Fallback when no track info is available: shows the item's own title and description with
         * every other field blanked.
         */
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS); // remove the waiting dialog

            owner.clearInfoTask();
            owner.resetInfoScroll();

            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackDescription = item.description;
            owner.clearInfoItem();

            // Set before the dialog is shown, as in the track info callback.
            owner.trackInfoShown = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Leaves the track fields untouched and never shows the info dialog.
     */
    private static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1614930864_7fb813b52d owner;
        TrackInfoFailure(Audioplayer_1614930864_7fb813b52d activity) {

            owner = activity;
        }

        /**
         * Runs when track info cannot be fetched: dismisses the waiting dialog, then shows a warning
         * toast.
         */
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS); // remove the waiting dialog

            // show the warning
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler used in onCreate.
        setContentView(R.layout.audio_player);
    }
}
