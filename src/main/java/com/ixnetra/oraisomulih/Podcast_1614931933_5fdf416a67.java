/*
 * Shows a podcast's episode list and drives playback through a bound audio service and a bound
 * audio cache service. On creation the playlist either comes from resource arrays at once or is
 * requested from the playlist manager service, whose results arrive as local broadcasts that
 * replace the playlist field and hand it to the audio service. onStart binds both services and
 * registers four local receivers, and onStop saves, cancels the cache sync task, unbinds and
 * unregisters, so service fields can be null outside that window. CacheSyncTask reconciles cache
 * entries with files on disk and with the service's playback state off the UI thread, then redraws
 * the list. Context menu actions, the options menu, the track info dialogs and the ringtone
 * permission flow all key off row indexes into the same playlist.
 */
package com.ixnetra.oraisomulih;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the list's click and context-menu listener and as the adapter's data and menu
 * listener, so adapter rows call back into openEpisode and populateContextMenu with their
 * positions; apart from CacheSyncTask, all state here is touched on the UI thread.
 */
public class Podcast_1614931933_5fdf416a67 extends AndromoActivity implements View.OnClickListener,
        TrackListListeners.ItemClickListener, TrackListListeners.ItemContextListener,
        PodcastAdapter.AdapterDataListener, PodcastAdapter.AdapterMenuListener {

    /**
     * Static, so the value is shared by every instance of this screen; when false,
     * populateContextMenu leaves out the download and download-and-play entries.
     */
    private static boolean cacheActionsEnabled = true;
    /**
     * Set in onCreate. All four receivers register on it in onStart and unregister in onStop, so
     * they only see broadcasts sent through this app's local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently started sync task. onStop cancels the task held here and then drops
     * the reference.
     */
    private CacheSyncTask refreshTask;

    /**
     * True while the track info dialog should show. It is set in showTrackInfo, cleared by the
     * dialog's OK button or by cancel, saved across recreation, and checked by onPrepareDialog
     * before any view is filled.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog. It is captured on save, restored in onCreate,
     * applied through a posted scroll in onPrepareDialog, and reset to 0 for each new result.
     */
    int infoScrollY;
    /**
     * Texts for the dialog's sections. A null or empty value hides that section's heading, rule
     * and text; showTrackInfo always sets artist, album and year to empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched. Context menu case 6 sets it before the progress dialog
     * opens, and onPrepareDialog reads it to choose a fetcher; after recreation a non-null value
     * counts as active track info.
     */
    AudioItem infoItem;
    /**
     * The fetch that onPrepareDialog started. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Live-stream metadata is not fetched again for this uri (see isNewStatusUri). It is saved
     * under the key LastBad7Html; volatile makes a write from another thread visible without
     * locking.
     */
    volatile String lastFailedStatusUri;
    /**
     * The last error text shown in the title view. setStatusText keeps it here so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;

    /**
     * Whether the track resources must go through the playlist manager. It selects the load path
     * in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next audio service connection, or a refreshList call with the service
     * present, plays track 0. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedOnConfigChange;

    /**
     * The list view and its layout manager, both set in onCreate; saveListPosition and
     * restoreScrollPosition use the layout manager's positions.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when the menu has not been built or has no refresh item.
     * startRefreshAnimation falls back to progressPending while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu existed. onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set only along the expandable-playlist
     * paths in onCreate and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * shareEnabled gates the per-track share entry and its handler; shareMenuVisible decides
     * whether the toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The playlist on screen, null until built or loaded. The audio service connection can replace
     * it with the service's own instance, so that both then hold the same object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheQueryApi cacheSnapshot;

    /**
     * Seek bar and elapsed-time label. They are updated by AudioServiceReceiver and
     * progressUpdater, and both skip their work while the seek bar is null; onStop drops the seek
     * bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Looked up lazily by setStatusText. It is dropped in playTrackAt and onStop, so the next
     * lookup finds the current view.
     */
    private TextView trackTitleView;

    /**
     * Title text color from the toolbar swatch. A value of -1 means none and keeps the previous
     * color.
     */
    private int toolbarColor;
    /**
     * -1 means not read yet. onCreate fills it from AppUtils, and the share fallback passes it to
     * AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Negative positions are ignored, so an adapter sending -1 for no row opens nothing. The
     * playlist is published through the manager's static slot before launch so the episode screen
     * reads this same instance, and the launch is deferred through AdManager until an ad has run.
     */
    @Override
    public void openEpisode(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1614931933_5fdf416a67_Episode.class);
        // With CLEAR_TOP, an episode screen already in the task is brought forward with the
        // activities above it closed, rather than another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast_1614931933_5fdf416a67_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.runAfterAd(this, new StartActivityAction(this, intent));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1614931933_5fdf416a67_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only a real color replaces the stored toolbar color; -1 from the swatch leaves it unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
        }
    }

    /**
     * Background reconciliation of cache entries. doInBackground returns whether any entry
     * changed, and onPostExecute redraws the list only for a true result on a task that was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            boolean changed = false;
            boolean inCache;
            // Local copies: onStop and onDestroy clear the fields while this task may still run.
            final AudioCacheService cacheService = Podcast_1614931933_5fdf416a67.this.cacheService;
            final AudioService audioService = Podcast_1614931933_5fdf416a67.this.audioService;
            // Without a cache service or a playlist nothing is checked, and the task returns
            // false.
            if (cacheService != null && playlist != null) {
                // Storage and download permission are read once per pass, so a change during the
                // pass is only picked up by the next task.
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                // With no audio service only file presence is reconciled; the other branch also
                // corrects playback statuses against the service.
                if (audioService == null) {
                    int count = playlist.size();
                    for (int trackIndex = 0; trackIndex < count; ++trackIndex) {
                        // Checked per track so that cancel(true) from onStop ends a long pass
                        // between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            // Tracks with no cache entry get no file checks in this branch.
                            inCache = cacheService.contains(fromUri);
                            if (inCache) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                boolean fileExists = false;
                                // A downloaded entry whose file cannot be found is marked incomplete.
                                // When storage is unavailable, fileExists stays false, so every
                                // downloaded entry is marked incomplete in that pass.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable) {
                                        fileExists = cacheService != null
                                                && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0
                                                && new File(cacheService.getPath(cacheItem.fileKey)).exists();
                                    }
                                    if (!fileExists) {
                                        cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry whose state is DOWNLOADED but whose flag is not set
                                    // is settled either way: promoted to downloaded when its file
                                    // exists, reset to NONE otherwise, and counted as a change in
                                    // both cases.
                                    if (storageAvailable) {
                                        fileExists = cacheService != null
                                                && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0
                                                && new File(cacheService.getPath(cacheItem.fileKey)).exists();
                                    }
                                    if (fileExists) {
                                        cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // haveCurrent is true only when the service plays this same playlist.
                    // Otherwise current is the empty item, and every track skips the status steps
                    // further down.
                    boolean haveCurrent = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = haveCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int trackIndex = 0; trackIndex < count; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean equalsCurrent = trackItem.isSameAs(current);
                            inCache = cacheService.contains(fromUri);
                            if (inCache) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                boolean fileExists = false;
                                if (cacheItem.downloaded) {
                                    if (storageAvailable) {
                                        fileExists = cacheService != null
                                                && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0
                                                && new File(cacheService.getPath(cacheItem.fileKey)).exists();
                                    }
                                    if (!fileExists) {
                                        cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable) {
                                        fileExists = cacheService != null
                                                && cacheItem.fileKey != null && cacheItem.fileKey.length() > 0
                                                && new File(cacheService.getPath(cacheItem.fileKey)).exists();
                                    }
                                    if (fileExists) {
                                        cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed, and only for remote tracks that are not live streams;
                                // starting a download does not set changed.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isRemote() &&
                                            !trackItem.source.isLiveStream()) {
                                        cacheService.startDownload(trackItem.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Stale PLAYING or STREAMING marks are cleared. For example,
                                    // if track 2 is still marked PLAYING after the service moved
                                    // to track 3, track 2 becomes STOPPED.
                                    if (!haveCurrent || !equalsCurrent) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Only the service's current track goes on, and that includes a
                            // current track with no cache entry, which still gets a status set
                            // below.
                            if (!haveCurrent || !equalsCurrent) {
                                continue;
                            }

                            CacheItem.CacheState cacheState;
                            // Maps service state to cache state: playing while streaming gives
                            // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED;
                            // any other state leaves the entry as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setStatus(fromUri, cacheState);
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
            }
            // True if any setDownloaded or setStatus call ran in this pass.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. A cancelled task never redraws, and recyclerView is checked
            // before use.
            if (!this.isCancelled()) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout, which onCreate reads for the recycler and ad container
        // ids.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when a
     * playlist is given, the manager's action prefix and a non-empty title. It also attaches a
     * PendingIntent that starts the manager loading the saved playlist JSON.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ixnetra.oraisomulih.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixnetra.oraisomulih.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixnetra.oraisomulih.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixnetra.oraisomulih.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixnetra.oraisomulih.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1614931933_5fdf416a67_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixnetra.oraisomulih.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1614931933_5fdf416a67_PlaylistManager.createLoadIntent(context,
                "Podcast_1614931933_5fdf416a67_playlist.json");
        // Each call takes a fresh request code from RequestCodes.next(), so this PendingIntent is
        // not matched to one created earlier for an equal intent.
        intent.putExtra("com.ixnetra.oraisomulih.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0));
        return intent;
    }

    /**
     * With flags 0, an existing PendingIntent that matches both the intent and the request code is
     * returned as it is, so callers pass a new request code when the extras differ.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds "title (album, artist, date) uri", keeping only the parts present, and wraps it in
     * the listening_to string. For title "Ep 5", artist "Ann", no album and no date, the text is
     * "Ep 5 (Ann) " followed by the uri. Without a title only the uri is used, and with neither an
     * empty string is passed in.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesised part appears only when at least one of album, artist or date
                // is non-empty, and its parts are separated by ", ".
                if (hasAlbum || hasArtist || hasDate) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", ";
                            trackTitle += artist;
                        }
                        if (hasDate) {
                            // Date strings go through DateParser and are shown by DateUtils with
                            // the date and an abbreviated month.
                            Date publishDate = DateParser.parse(date);
                            trackTitle += ", ";
                            trackTitle += DateUtils.formatDateTime(this, publishDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasDate) {
                            Date publishDate = DateParser.parse(date);
                            trackTitle += ", ";
                            trackTitle += DateUtils.formatDateTime(this, publishDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date publishDate = DateParser.parse(date);
                        trackTitle += DateUtils.formatDateTime(this, publishDate.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }
                    trackTitle += ")";
                }
                // The title is non-empty on this path, so exactly one space always separates the
                // text from the uri.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.uri;
                nowPlaying = trackTitle;
            } else {
                // With no title the share text is the bare uri, or empty when the uri is also
                // missing.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, which
     * getRingtoneTypeName names ringtone, notification sound and alarm sound. Code 3 must not be
     * passed through as a type, because 3 is not a valid type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked because requestRingtonePermission asks for a single
        // permission; an empty array means the request was interrupted and nothing is set.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the pending code and index so that the asynchronous steps can resume: if the
     * permission is already granted the ringtone is set at once, if a rationale is due a confirm
     * dialog runs first, and otherwise the system request starts directly.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        final String[] permissions;
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Kept final because the dialog listener below captures it.
        permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code, the same value passed in, since
                                // the listener runs later.
                                ActivityCompat.requestPermissions(Podcast_1614931933_5fdf416a67.this, permissions, pendingRequestCode);
                                break;

                            // showConfirmDialog hands this one listener to both buttons, so Cancel
                            // and any other button land here and clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch clears the pending request
                // as well.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                // The outcome arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Same code-to-type mapping as onRequestPermissionsResult: 3 becomes the alarm type.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared at once here because no asynchronous step follows when the permission is
            // already held.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Receives a finished fetch. It drops the task and item at once, then on the main thread
     * removes the progress dialog, fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            // Posting puts the dialog work on the handler's thread, so this method can be called
            // from a fetch callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast_1614931933_5fdf416a67.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // A null result, or the very TrackResult.empty() instance (compared by
                    // identity), gives a title-only dialog with the shoutcast section hidden.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line; for
                        // example "Radio X" and "Tune" give "Radio X", an empty line, then "Tune".
                        infoTitle = trackResult.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + trackResult.getSongTitle() : item.title;
                        // Any non-zero status is shown as online, and 0 as offline.
                        String status = getString(trackResult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines joined by the line separator: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        infoShoutcast = status + lineSep +
                                getString(R.string.metadata_current_listeners,
                                          trackResult.currentListeners,
                                          trackResult.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                          trackResult.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                          trackResult.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                          trackResult.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // Each new result opens scrolled to the top, not at the previous dialog's
                    // offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which reads the fields set above, so they
                    // must be assigned first.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The fetch-done steps that showTrackInfo does inline, for the track info callbacks: the
     * fetch is over, its item is taken, and the dialog opens scrolled to the top.
     */
    void clearInfoTask() {
        infoTask = null;
    }

    void clearInfoItem() {
        infoItem = null;
    }

    void resetInfoScroll() {
        infoScrollY = 0;
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track where possible.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service's playlist differs
        // from this activity's, it is replaced only if it is the same as the new one, and its
        // current track is carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's playlist with the new one.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A service busy with some other playlist keeps it; the new playlist is not
                    // attached.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only while the item at that index is still
                    // the service's current item; otherwise the current item is looked up in the
                    // new playlist.
                    if (newIndex == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The lookup is by item first and then by uri. For example, if the
                            // current episode moved from index 3 to index 5 in the refreshed feed,
                            // both lookups can return 5.
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or any index out of range, leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state so that rows and menus in the new playlist
                // match what is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding the new playlist when it had none or had the same
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixnetra.oraisomulih.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixnetra.oraisomulih.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist, force repeat off, keep the shuffle mode, attach it and redraw; LOADED also saves
     * it, EXPANDED stops the refresh animation, and NOT_LOADED falls back to expanding from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old playlist; a service holding no playlist also counts.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is reassigned, so the mode comes from the old playlist, or
                // from the service, or is SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1614931933_5fdf416a67_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's static current playlist; a null value leaves everything as it
                    // was.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    // Written back through the manager under the same JSON filename used for
                    // loading.
                    savePlaylist();
                    // Points the service at the new instance even when attachPlaylistToService
                    // returned early.
                    if (wasPlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the menu so that goto_current_track is shown or hidden for the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist exists, so the tracks are expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1614931933_5fdf416a67_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    // No save here: the expand request asked the manager to save after expanding.
                    if (wasPlaying && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status must name a LoadStatus constant, since valueOf throws for any other
                // name.
                String status = intent.getStringExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.STATUS");
                if (status != null) {
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        // Only a failed expansion stops the refresh animation; other errors leave
                        // it running.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON if it is no older than the given
     * age. Callers pass 86400000 ms (one day) or 0, and the result arrives in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.action.LOAD",
                null, this, Podcast_1614931933_5fdf416a67_PlaylistManager.class);
        loadIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.FILENAME",
                "Podcast_1614931933_5fdf416a67_playlist.json");
        loadIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * a private preferences file. commit writes synchronously before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ixnetra.oraisomulih.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace the text instead of queuing
            // several toasts; a null or empty message, as from the options menu, shows none.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null uri or for the uri of the last failed fetch. For example, with
     * lastFailedStatusUri null, "a" gives true; after "a" is stored there, "a" gives false.
     */
    private boolean isNewStatusUri(String uri) {
        return uri != null && !uri.equals(lastFailedStatusUri);
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, and its result comes back to onActivityResult under code 50, which
     * resumes with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this app's own package, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.ixnetra.oraisomulih"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    // Cancel and any other button drop the pending request, so no later result
                    // acts on it.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        boolean phoneAvailable = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = true;
        }
        return phoneAvailable;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * ringtoneType must be one of the ringtone, notification and alarm types. The failure messages also format the type name, so any other
     * value throws from getRingtoneTypeName. The checks run in this order: storage mounted,
     * playlist present, valid index, not a live stream, then phone present (ringtones only).
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Every failure path shows a long toast and starts no service.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index out of range gives null here and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Sends the item, the playlist's asset folder and the ringtone type to
                        // SetRingtoneService; its outcome comes back as the RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixnetra.oraisomulih.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixnetra.oraisomulih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixnetra.oraisomulih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the ringtone, notification and alarm types to their string resources.
        int nameId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Reacts to cache service broadcasts: STATUS_CHANGE redraws, DELETED warns only for tracks in
     * this playlist, LOADED for one of this screen's cache files starts a new sync and redraws,
     * and ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // recyclerView is set in onCreate, before onStart registers this receiver.
            if ("com.ixnetra.oraisomulih.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixnetra.oraisomulih.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixnetra.oraisomulih.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.ixnetra.oraisomulih.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // indexOf returns -1 for a uri not in this playlist, so deletions from other
                    // lists stay silent.
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast_1614931933_5fdf416a67.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixnetra.oraisomulih.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
                // Only the shared audio_cache.dat chosen by switchCache and this podcast's own
                // file merged into it trigger a sync.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1614931933_5fdf416a67_cache.dat"))) {
                    // A new task replaces the field, and onStop cancels whichever task the field
                    // then holds.
                    refreshTask = new CacheSyncTask();
                    if (refreshTask != null) {
                        refreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixnetra.oraisomulih.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixnetra.oraisomulih.AudioCache.broadcast.ERROR".equals(action)) {
                // A null or empty message shows no toast.
                String errorMessage = intent.getStringExtra("com.ixnetra.oraisomulih.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1614931933_5fdf416a67.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this same playlist. State changes
     * redraw the list, position changes move the seek bar and time label, and errors go to the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaylistPlaying compares playlists only, so this passes for a paused or stopped
            // service too.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixnetra.oraisomulih.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixnetra.oraisomulih.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position is ignored; a missing SEEK_POSITION extra counts
                // as 0.
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.ixnetra.oraisomulih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekTo));
                    }
                }
            } else if ("com.ixnetra.oraisomulih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixnetra.oraisomulih.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixnetra.oraisomulih.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixnetra.oraisomulih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // setStatusText also keeps the message, so it survives recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the per-track menu. Group ids are action codes read back in onContextItemSelected: 4
     * share, 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause,
     * 17 stop, 18 rewind, 19 delete. The item id carries the track index. Invalid indexes get no
     * menu. 6 is track info.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        // Rows with an invalid index get no entries at all. Without a cache service only track
        // info and share are added.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // A track counts as downloadable when it is remote, not a local file and not yet
                // downloaded; the other branch covers local or downloaded tracks.
                boolean downloadable = item != null && item.isRemote() &&
                        !item.isLocalFile() &&
                        !cacheService.isDownloaded(item.uri);
                // The row is active only when the service plays this playlist and the row is its
                // current index.
                boolean activeTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                if (downloadable) {
                    if (cacheActionsEnabled) {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState currentState = cacheService.getStatus(uri);
                            // Downloading is offered unless the entry is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING.
                            canDownload = currentState != CacheItem.CacheState.QUEUED &&
                                    currentState != CacheItem.CacheState.DOWNLOADING &&
                                    currentState != CacheItem.CacheState.DOWNLOADED &&
                                    currentState != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            // A track being streamed gets only the plain download entry, not
                            // download-and-play.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    boolean isDownloading = false;
                    if (cacheService != null) {
                        CacheItem.CacheState currentState = cacheService.getStatus(uri);
                        // Cancel is offered only while the state is exactly DOWNLOADING.
                        isDownloading = currentState == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (isDownloading) {
                        menu.add(13, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState currentState = cacheService.getStatus(uri);
                        // Streaming is offered unless the entry is STREAMING, DOWNLOADING,
                        // DOWNLOADED or PLAYING.
                        canStream = currentState != CacheItem.CacheState.STREAMING &&
                                currentState != CacheItem.CacheState.DOWNLOADING &&
                                currentState != CacheItem.CacheState.DOWNLOADED &&
                                currentState != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // This branch reads live state from the service, while the other branch reads
                    // the playlist's stored playbackState.
                    if (activeTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (activeTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                        // Rewind needs a position past 0 on the active track; for any other track
                        // it needs saved cache progress above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is active and already Playing; for example,
                    // a paused active track still shows it.
                    if (!activeTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (activeTrack) {
                        // Pause covers Preparing as well, so a track that is still loading can be
                        // paused.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks whose download is complete.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info and share are added for every valid row, whatever the cache state.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * -1 means nothing is pending. The permission steps set both values and clear them once the
     * request is settled or dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Static, so one checker serves every instance.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Gate the ringtone, notification and alarm actions handled in cases 1 to 3.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        String toastMessage = null;
        // The menu item id holds the track index that populateContextMenu gave it.
        int itemIndex = item.getItemId();
        // An id of -1 marks an item that is not tied to a track, and the superclass handles it.
        if (itemIndex == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            // The group id selects the action, using the codes set out on populateContextMenu.
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // If system settings can be written, the flow goes straight to the storage
                        // permission step; otherwise write-settings access is asked for first, and
                        // onActivityResult continues.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null) {
                                // The share text falls back to an app-name line when it is empty;
                                // a missing item or playlist is reported in a toast instead.
                                String nowPlaying = buildNowPlayingText(currentItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                toastMessage = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            toastMessage = getString(R.string.error_no_playlist);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else if (toastMessage != null && toastMessage.length() > 0) {
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            // Stores the item for onPrepareDialog, which starts the fetch when the
                            // progress dialog is shown.
                            infoItem = currentItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Plays the row through playTrackAt; the stream action, case 14, takes the same
                // path.
                case 15:
                    playTrackAt(itemIndex);
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        // Only remote tracks that are not live streams can be downloaded.
                        if (currentItem != null && currentItem.isRemote() && !currentItem.source.isLiveStream()) {
                            // A fresh request code keeps an earlier play PendingIntent with other
                            // extras from being returned.
                            int requestId = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist,
                                    itemIndex, currentItem.title, requestId);
                            if (playIntent != null) {
                                // A bound cache service is called directly, with autoplay true and
                                // the play intent; otherwise a DOWNLOAD intent with the same
                                // autoplay extras starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(currentItem.uri, false, true,
                                            playIntent);
                                } else {
                                    Intent intent = new Intent("com.ixnetra.oraisomulih.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isRemote() && !currentItem.source.isLiveStream()) {
                            // Plain download without autoplay, either directly or through a
                            // DOWNLOAD intent when the service is not bound.
                            if (cacheService != null) {
                                cacheService.startDownload(currentItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.ixnetra.oraisomulih.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null) {
                                cacheService.cancelDownload(currentItem.uri);
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent when the service is
                // not bound; the DELETED broadcast then raises the toast.
                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(currentItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixnetra.oraisomulih.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 16:
                    if (audioService != null) {
                        // Pause is sent only when this row is the service's current track of this
                        // playlist.
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 2;
                            // Status updates are turned on before the action, so the cache entry
                            // follows the change.
                            audioService.setCacheStatusUpdates(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        // The active track is seeked to 0 in the service and its saved progress
                        // cleared; any other track only has its saved progress cleared, which
                        // needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheStatusUpdates(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(itemIndex);
                                cacheService.setProgress(uri, 0);
                            }
                            rewound = true;
                        } else {
                            if (cacheService != null) {
                                String uri = playlist.getUri(itemIndex);
                                cacheService.setProgress(uri, 0);
                                rewound = true;
                            }
                        }
                        // Redraws only when a rewind actually happened, so rows show the cleared
                        // progress.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        // Same active-track check as pause, then the service's stop action is
                        // sent.
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 2;
                            audioService.setCacheStatusUpdates(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(itemIndex);
                    break;

                // Unknown group ids go to the superclass, which decides whether the item was
                // handled.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Shared by the shuffle and repeat messages so that each new message replaces the previous
     * one.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Seeds the manager's static playlist with an empty template, then asks the manager to expand
     * the four resource arrays into it and save the result. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast_1614931933_5fdf416a67_PlaylistManager.class);
        // The template carries the storage path, manual source type, current shuffle mode, repeat
        // off and the episode item class.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = "Podcast_1614931933_5fdf416a67/podcast_playlist_4";
        expander.sourceType = Playlist.SourceType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67_Episode";
        Podcast_1614931933_5fdf416a67_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource arrays hold the files, titles, descriptions and track types.
        loadIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1614931933_5fdf416a67_track_files);
        loadIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1614931933_5fdf416a67_track_titles);
        loadIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1614931933_5fdf416a67_track_descriptions);
        loadIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1614931933_5fdf416a67_track_types);
        loadIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.FILENAME",
                "Podcast_1614931933_5fdf416a67_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        loadIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // If the menu is not built yet, the animation is deferred through progressPending.
        startRefreshAnimation();
    }

    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * The track index from the AutoPlayTrack extra, or -1 for none; it is consumed once by
     * refreshList or by the service connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets up the list, restores saved state and reads the autoplay extra, then picks a load path.
     * If the manager is already loading it only restores flags; for an expandable playlist it
     * requests the saved playlist; otherwise it builds the playlist from resources and shows it at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1614931933_5fdf416a67_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Read only once, since later calls find the value already set.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastFailedStatusUri = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way also counts as active track info, so the load below uses
            // a max age of 0.
            if (infoItem != null) {
                trackInfoActive = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved error text in the title view again.
            if (statusText != null) {
                this.setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Taken from the launching intent; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // A load already running is not started again; its result will still reach the receiver.
        if (Podcast_1614931933_5fdf416a67_PlaylistManager.isLoading(this)) {
            // On a fresh start the flags are recomputed; after recreation they come from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1614931933_5fdf416a67_track_types,
                        R.array.Podcast_1614931933_5fdf416a67_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion resumes its refresh animation.
            if (Podcast_1614931933_5fdf416a67_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Podcast_1614931933_5fdf416a67_track_types,
                            R.array.Podcast_1614931933_5fdf416a67_track_files);
            if (playlistExpandable) {
                // With no track info showing, the saved playlist may be up to 86400000 ms (one
                // day) old; with the info dialog active or a fetch pending, 0 is passed.
                long expirationWindow = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylist(expirationWindow);
            } else {
                // Non-expandable tracks are built synchronously from the same four resource
                // arrays, with the same settings the expander uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storagePath = "Podcast_1614931933_5fdf416a67/podcast_playlist_4";
                Playlist.PlaylistExpander loaded = expander.loadResources(this,
                        R.array.Podcast_1614931933_5fdf416a67_track_files,
                        R.array.Podcast_1614931933_5fdf416a67_track_titles,
                        R.array.Podcast_1614931933_5fdf416a67_track_descriptions,
                        R.array.Podcast_1614931933_5fdf416a67_track_types);
                loaded.sourceType = Playlist.SourceType.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67_Episode";
                playlist = loaded.build();
                // Creates the adapter and tries autoplay; without a bound service the autoplay
                // waits for onServiceConnected.
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        // The default display's current rotation is stored here.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter on the first call, possibly with a null cache service, and later only
     * swaps its playlist and cache. It then restores the scroll position and runs any pending
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PodcastAdapter adapter = new PodcastAdapter(
                    this,
                    this, this,
                    playlist,
                    cacheService, R.layout.podcast_list_row_podcast_1614931933_5fdf416a67);
            recyclerView.setAdapter(adapter);
        } else {
            // A null cache service is not passed on, so the adapter keeps its current cache.
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        // Scrolls back to the row saved by saveListPosition every time the list is refreshed.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean playing = playlist.isSameAs(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a paused episode of this list is not restarted.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing)) {
                    playTrackAt(autoPlayTrack);
                }
                // Consumed even when playback did not start, so later refreshes do not retry it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            } else {
                // Without any autoplay request there is nothing more to do.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist's mode wins, then the service's mode; SEQUENTIAL is the fallback when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        int scrollPos = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service; prev and next go to
     * the service while it plays this list and otherwise only move the playlist's index and
     * redraw; shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // Starts at index 0 when there is no playlist.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixnetra.oraisomulih.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.ixnetra.oraisomulih.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the service whatever playlist it holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, the service steps to the previous track.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without service playback, only the highlighted row moves, and nothing starts
                    // playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String message;
                // Any mode other than SEQUENTIAL turns shuffle off. Unlike repeat, the shuffle
                // mode is not written to preferences.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                // A service playing this playlist holds the same instance, so it follows the mode.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (viewId == R.id.indicator_repeat) {
                // For example, ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast;
                // with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Takes the service from the binder's serviceRef. A service with no playlist, or an empty one,
     * is given this playlist; if the service holds the same playlist, its instance is adopted so
     * that both share one object. A different non-empty playlist is left to play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            audioServiceConnected = true;
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced, just as a missing one is.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheStatusUpdates(true);
                } else {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // The adapter is switched to the service's instance too, so rows reflect
                        // its current index and state.
                        playlist = svcPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheStatusUpdates(true);
                        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Cache statuses are synced as soon as the service is known.
                refreshTask = new CacheSyncTask();
                if (refreshTask != null) {
                    refreshTask.execute();
                }

                // Unlike refreshList, this plays whatever the service is doing at the moment.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so that goto_current_track matches the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service field keeps its reference until onDestroy.
            audioServiceConnected = false;
        }
    };

    /**
     * Compares playlists only, so a paused or stopped service holding this list also gives true.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each run sets the time label to the opposite of its last shown visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * On connect it selects the shared cache file, merges this podcast's own file, enables status
     * updates if the service plays this list, gives the adapter the cache and starts a sync. On
     * disconnect the adapter loses the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService =
                    (AudioCacheService) ((LocalBinder) service).serviceRef
                            .get();
            cacheServiceBound = true;
            // switchCache comes before mergeCache, so the podcast's entries are merged into the
            // shared file.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Podcast_1614931933_5fdf416a67_cache.dat");

            // Status updates are switched on only when the service plays this same playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheStatusUpdates(true);
            }
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // A sync runs on each cache connection, so file checks are done as soon as the cache
            // can be read.
            refreshTask = new CacheSyncTask();
            if (refreshTask != null) {
                refreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service field is left as it is; only onStop sets it to null.
            cacheServiceBound = false;
            cacheSnapshot = null;
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Expands the refresh item's action view as the progress display, or defers it until
     * onCreateOptionsMenu when the item does not exist yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the deferred flag even without a menu item, so a stopped refresh does not start
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Stores the text first so that it is saved even when the view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Copies the service position into the seek bar and time label. It reschedules itself every
     * 1000 ms while the service is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getPosition();
                            // A position of -1 still goes to the seek bar, but the label shows
                            // "0:00".
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                if (currentTimeView == null) {
                                    currentTimeView = findViewById(R.id.time_current);
                                }
                                if (currentTimeView != null) {
                                    currentTimeView.setText(TimeFormatter.format(pos));
                                }
                            } else {
                                seekBar.setProgress(pos);
                                if (currentTimeView == null) {
                                    currentTimeView = findViewById(R.id.time_current);
                                }
                                if (currentTimeView != null) {
                                    currentTimeView.setText("0:00");
                                }
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.action.SAVE", null,
                this, Podcast_1614931933_5fdf416a67_PlaylistManager.class);
        saveIntent.putExtra("com.ixnetra.oraisomulih.PlaylistManager.extra.FILENAME",
                "Podcast_1614931933_5fdf416a67_playlist.json");
        // The save intent carries only the filename, so the playlist is published in the manager's
        // static slot before the service starts.
        Podcast_1614931933_5fdf416a67_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and starts PLAY at that
     * index, resuming from any saved progress. If the service is not connected it is bound as
     * well.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // The item comes from the adapter; without an adapter or item, nothing plays.
        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheStatusUpdates(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.ixnetra.oraisomulih.extra.TRACK_INDEX", trackIndex);
                if (cacheService != null) {
                    int savedProgress = cacheService.getProgress(item.uri);
                    // Saved progress of 0 or more is sent as SEEK_TO; for example, 0 after a
                    // rewind starts from the beginning.
                    if (savedProgress >= 0) {
                        intent.putExtra("com.ixnetra.oraisomulih.extra.SEEK_TO", savedProgress);
                    }
                }
                startService(intent);
                // The next setStatusText looks up the title view again.
                trackTitleView = null;
                // Binding with the PLAY intent connects audioConnection; the starting flag stops
                // onStart from binding a second time meanwhile.
                if (!audioServiceConnected) {
                    audioServiceStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True between bindService and either a connection or onStop, which prevents overlapping
     * binds.
     */
    private boolean audioServiceStarting = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service has been started and bound, and cleared in onStop.
     */
    private boolean cacheServiceStarted;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by audioConnection and cleared in onDestroy, so it can outlive the binding between
     * onStop and onDestroy.
     */
    private AudioService audioService;
    private boolean audioServiceConnected = false;

    @Override
    public void onStart() {
        super.onStart();
        // Read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 2, only when no connection exists or is
        // pending.
        if (!audioServiceConnected && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent audioIntent = new Intent("com.ixnetra.oraisomulih.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.ixnetra.oraisomulih.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // startService before bindService keeps the cache service running after this screen
        // unbinds.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.ixnetra.oraisomulih.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // With the service still bound, the shared file is selected again and this podcast's
            // file merged again.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Podcast_1614931933_5fdf416a67_cache.dat");
        }
        // Each receiver is registered only when its field is null, which onStop resets, so a
        // restart does not register it twice.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixnetra.oraisomulih.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Receives playback state, text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixnetra.oraisomulih.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixnetra.oraisomulih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixnetra.oraisomulih.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixnetra.oraisomulih.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixnetra.oraisomulih.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Receives the two ringtone service results.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixnetra.oraisomulih.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixnetra.oraisomulih.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }
        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }
    }

    /**
     * Player type read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved whenever the screen leaves the foreground.
        saveListPosition();
        retainedOnConfigChange = false;
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is written only while the info
     * dialog shows, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item of a running fetch is saved, so a recreated screen treats track info as active.
        if (infoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    infoItem);
        }
        savedInstanceState.putString("LastBad7Html",
                lastFailedStatusUri);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
                infoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                infoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                infoArtist);
        savedInstanceState.putString("TrackInfoYear",
                infoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText",
                statusText);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously; without a
     * layout manager nothing is saved.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Stored under the keys playerState and currentTrack.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * Dialog ids used with showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Builds the cancellable progress dialog and the info dialog. The info dialog's OK button and
     * its cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch with interruption and removes the dialog, so the next
                // showDialog builds a fresh one; with no fetch running, cancel does nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            Podcast_1614931933_5fdf416a67.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            // The view is created without a parent because the AlertDialog hosts it.
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(
                        this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            default:
                // Any other id is built by the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For the info dialog, fills each section and hides the empty ones. For the progress dialog,
     * starts the fetch that fits the item: a live-stream status fetch, a remote fetch, or an asset
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Nothing is filled once the dialog has been dismissed or before its view exists.
            if (!showingTrackInfo || infoView == null) {
                return;
            }

            // An empty or missing title shows the track_has_no_title text.
            TextView infoTitleView = infoView.findViewById(R.id.title_text);
            if (infoTitleView != null) {
                infoTitleView.setText(
                        (infoTitle == null || infoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : infoTitle);
            }
            // Each of the sections below follows one pattern: heading, rule and text are visible
            // when the value is non-empty, and GONE otherwise.
            View infoArtistHeader = infoView.findViewById(R.id.artist_heading);
            View infoArtistHR2 = infoView.findViewById(R.id.artist_line);
            TextView infoArtistView = infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (infoArtistHeader != null) {
                    infoArtistHeader.setVisibility(View.VISIBLE);
                }
                if (infoArtistHR2 != null) {
                    infoArtistHR2.setVisibility(View.VISIBLE);
                }
                if (infoArtistView != null) {
                    infoArtistView.setText(infoArtist);
                    infoArtistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoArtistHeader != null) {
                    infoArtistHeader.setVisibility(View.GONE);
                }
                if (infoArtistHR2 != null) {
                    infoArtistHR2.setVisibility(View.GONE);
                }
                if (infoArtistView != null) {
                    infoArtistView.setVisibility(View.GONE);
                }
            }
            View infoAlbumHeader = infoView.findViewById(R.id.album_heading);
            View infoAlbumHR2 = infoView.findViewById(R.id.album_line);
            TextView infoAlbumView = infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (infoAlbumHeader != null) {
                    infoAlbumHeader.setVisibility(View.VISIBLE);
                }
                if (infoAlbumHR2 != null) {
                    infoAlbumHR2.setVisibility(View.VISIBLE);
                }
                if (infoAlbumView != null) {
                    infoAlbumView.setText(infoAlbum);
                    infoAlbumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoAlbumHeader != null) {
                    infoAlbumHeader.setVisibility(View.GONE);
                }
                if (infoAlbumHR2 != null) {
                    infoAlbumHR2.setVisibility(View.GONE);
                }
                if (infoAlbumView != null) {
                    infoAlbumView.setVisibility(View.GONE);
                }
            }
            View infoYearHeader = infoView.findViewById(R.id.year_heading);
            View infoYearHR2 = infoView.findViewById(R.id.year_line);
            TextView infoYearView = infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (infoYearHeader != null) {
                    infoYearHeader.setVisibility(View.VISIBLE);
                }
                if (infoYearHR2 != null) {
                    infoYearHR2.setVisibility(View.VISIBLE);
                }
                if (infoYearView != null) {
                    infoYearView.setText(infoYear);
                    infoYearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoYearHeader != null) {
                    infoYearHeader.setVisibility(View.GONE);
                }
                if (infoYearHR2 != null) {
                    infoYearHR2.setVisibility(View.GONE);
                }
                if (infoYearView != null) {
                    infoYearView.setVisibility(View.GONE);
                }
            }
            View infoShoutcastHeader = infoView.findViewById(R.id.shoutcast_heading);
            View infoShoutcastHR2 = infoView.findViewById(R.id.shoutcast_line);
            TextView infoShoutcastView = infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (infoShoutcastHeader != null) {
                    infoShoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (infoShoutcastHR2 != null) {
                    infoShoutcastHR2.setVisibility(View.VISIBLE);
                }
                if (infoShoutcastView != null) {
                    infoShoutcastView.setText(infoShoutcast);
                    infoShoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoShoutcastHeader != null) {
                    infoShoutcastHeader.setVisibility(View.GONE);
                }
                if (infoShoutcastHR2 != null) {
                    infoShoutcastHR2.setVisibility(View.GONE);
                }
                if (infoShoutcastView != null) {
                    infoShoutcastView.setVisibility(View.GONE);
                }
            }
            View infoDescriptionHeader = infoView.findViewById(R.id.description_heading);
            View infoDescriptionHR2 = infoView.findViewById(R.id.description_line);
            TextView infoDescriptionView = infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (infoDescriptionHeader != null) {
                    infoDescriptionHeader.setVisibility(View.VISIBLE);
                }
                if (infoDescriptionHR2 != null) {
                    infoDescriptionHR2.setVisibility(View.VISIBLE);
                }
                if (infoDescriptionView != null) {
                    infoDescriptionView.setText(infoDescription);
                    infoDescriptionView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied only when a description is shown, since
                    // the description is the only long section.
                    final ScrollView infoScrollView = infoView.findViewById(R.id.scrollview);
                    if (infoScrollView != null) {
                        // Posted so that the scroll happens after the dialog has laid out its
                        // content.
                        infoScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                infoScrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (infoDescriptionHeader != null) {
                    infoDescriptionHeader.setVisibility(View.GONE);
                }
                if (infoDescriptionHR2 != null) {
                    infoDescriptionHR2.setVisibility(View.GONE);
                }
                if (infoDescriptionView != null) {
                    infoDescriptionView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            // Reads the item that context menu case 6 stored.
            AudioItem item = infoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Live-stream metadata is fetched only for a uri different from lastFailedStatusUri.
                    // Otherwise the dialog opens at once with an empty result.
                    if (isNewStatusUri(item.uri)) {
                        AudioItemListener listener =
                                new AudioItemListener(
                                        this, item);
                        DownloadCallbacks streamTask = new DownloadCallbacks(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Non-live items use the track info handler with a remote or an asset loader.
                    TrackInfoHandler listener =
                            new TrackInfoHandler(
                                    this, item);
                    // Items outside the assets are fetched by uri.
                    if (!item.isAsset()) {
                        RemoteInfoLoader remoteTask = new RemoteInfoLoader(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty; for example, folder "pod" and uri "a.mp3" give
                            // "pod/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // On a failed open the fetch is dropped and a TrackInfoUpdater for the
                            // item is posted to the handler.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoUpdater(
                                        this, item));
                            }
                        }
                    }
                }
            } else {
                if (handler != null) {
                    // Without an item, a TrackInfoErrorRunnable is posted.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Visibility that the blink runnable applies next; it flips on each run.
     */
    private boolean timeVisible = false;

    /**
     * goto_current_track is shown only when the service plays this playlist and the playlist has a
     * current index, the same test its handler applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean haveCurrent = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (haveCurrent && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Shuffle items go to the superclass, and repeat items set the
     * mode without a toast when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Stops the service whatever playlist it holds.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Both shuffle items are left to the superclass.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                handled = super.onOptionsItemSelected(item);
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            }

            // Opens the podcast preferences screen.
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            // Opens the episode screen for the current track after publishing this playlist, and
            // shows a toast when there is no current track.
            case R.id.goto_current_track: {
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    boolean haveCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (haveCurrent && index != -1) {
                        Intent intent = new Intent(this, Podcast_1614931933_5fdf416a67_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1614931933_5fdf416a67_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                // While the service is active, its now-playing text is used unless it equals the
                // no_track placeholder, and the current item's uri is appended after a space.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With the service inactive, the text is built from the playlist's current
                    // item.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to a listening_to line with the app name, so the share text is never
                // empty.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so that the redrawn list returns to the same
                // row.
                saveListPosition();
                expandPlaylist();
                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Pins the share item with its icon, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and an animation deferred earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflated menu to the base class overload with true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the content ad container once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, resets the ad state and reloads according to the manager's stored
     * status: EXPANDED expands again, SAVED loads with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            LoadStatus loadStatus =
                    Podcast_1614931933_5fdf416a67_PlaylistManager.readStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is not busy, so the save does not overlap a running load or
        // expansion.
        if (playlistExpandable &&
                !Podcast_1614931933_5fdf416a67_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // Cancelled with interruption, and the task stops at its next per-track check.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Unbinding clears both flags so that the next onStart binds again.
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioServiceStarting = false;
        }
        // The adapter lets go of the cache before the service reference is dropped.
        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Runs before cacheService is set to null below, so the bound service's changes can still
        // be written.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        // Clearing the started flag lets onStart start and bind the cache service again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }
        // All four receivers are unregistered and their fields set to null, matching the null
        // checks in onStart.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and the refresh animation stopped, so a restart looks the views
        // up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops a running fetch so that its result does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        // The service reference is dropped last, after onStop has already unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // With the permission now granted and a request pending, the flow continues to the
                // storage permission step; otherwise the pending request is dropped.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
