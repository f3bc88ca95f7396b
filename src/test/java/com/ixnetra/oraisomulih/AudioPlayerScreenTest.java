/*
 * Tests the audio player activity and its AudioService under Robolectric, driving them through the
 * RecyclerView rows. The tests check the three-track list, that a tap plays the remote episode,
 * and the track info dialog a long press opens for a live stream, a remote file and an asset that
 * cannot be opened. Remote data comes from ShadowMediaPlayer and ShadowMediaMetadataRetriever
 * entries or from a PodcastHost on its fixed port.
 */
package com.ixnetra.oraisomulih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The audio player screen as a person uses it: its track list, a tap that plays, a long press
 * that opens track info.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {
    /**
     * Row 1's URI; the shadow entries are keyed by this exact string.
     */
    private static final String REMOTE = "http://127.0.0.1:" + PodcastHost.PORT + "/episode2.mp3";

    private TestHost host;
    private Audioplayer_1614930864_7fb813b52d screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        host = new TestHost();
        host.service(AudioService.class);
        screen = Robolectric.buildActivity(Audioplayer_1614930864_7fb813b52d.class).setup().get();
        list = screen.findViewById(R.id.recycler);
        host.run();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void listsTracksAndPlaysTheTappedOne() {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Hills", text(row(1), R.id.row_title));
        // Without a media info for this source the shadow player cannot prepare it; 60000 is the
        // length in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(1).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The current item must be the tapped row's URI.
        assertEquals(REMOTE, service.getCurrentItem().uri);
    }

    @Test
    public void liveStreamInfoShowsTheStatusPageFigures() throws Exception {
        // Serves the live stream's status page; the host is stopped once the dialog is shown,
        // before the checks run.
        PodcastHost podcastHost = PodcastHost.start(PodcastHost.PORT, new File("stubs/podcast-host"));
        try {
            openTrackInfo(2);
        } finally {
            podcastHost.stop();
        }
        assertEquals("Stand-in Radio\n\nStand-in Radio - Morning Song", dialogText(R.id.title_text));
        // Every figure of the status page is expected in the comment text, and the artist and
        // SHOUTcast headings must stay hidden.
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", dialogText(R.id.comment_text));
        assertEquals(View.GONE, dialogView(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialogView(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void remoteInfoShowsTheFileTags() throws Exception {
        // Only the artist and genre tags exist, so the album view must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        openTrackInfo(1);
        assertEquals("Hills", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Talk", dialogText(R.id.genre_text));
        assertEquals(View.GONE, dialogView(R.id.album_text).getVisibility());
        assertEquals("An episode on the podcast host.", dialogText(R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedFallsBackToTitleAndDescription() throws Exception {
        // Points the asset at a name that is not in the assets, so its tags cannot be read.
        Audioplayer_1614930864_7fb813b52d_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.mp3";
        openTrackInfo(0);
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialogView(R.id.genre_text).getVisibility());
        assertEquals("A short chime from the app's assets.", dialogText(R.id.description_text));
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row, picks the menu's track info entry, and waits for dialog 2. */
    private void openTrackInfo(int position) throws InterruptedException {
        // A long press opens the context menu, which Robolectric shows as a dialog holding a list.
        assertTrue(row(position).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        screen.onContextItemSelected((MenuItem) menu.getAdapter().getItem(0));
        // Polls for up to 10 s, idling the main looper so the loader's result is delivered and
        // sleeping 5 ms so the background thread can work.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.trackInfoShown) {
            assertTrue("no track info", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle lets the dialog finish showing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private static String dialogText(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }
}
