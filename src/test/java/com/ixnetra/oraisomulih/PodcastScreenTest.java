/*
 * Drives the podcast screen activity through Robolectric. setUp clears the in-memory cache maps,
 * registers 60-second media for three episodes, serves the feed stub on PodcastHost.PORT and
 * records manager, cache and audio broadcasts. launch() builds the activity and waits for the
 * manager's not-loaded result, and launchAndExpand() also waits for the expansion and runs pending
 * work. rows(), option(), contextMenu() and select() then read the screen and act on it as a user
 * would, with context-menu entries picked by group id.
 */
package com.ixnetra.oraisomulih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The podcast screen as the app runs it: launched by the host, its playlist manager, audio
 * service and audio cache service run for real, its feed served by the podcast host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PodcastScreenTest {
    /**
     * Broadcast prefix of this screen's playlist manager.
     */
    private static final String MANAGER = "com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager.broadcast.";
    /**
     * Broadcast prefix of the audio cache service.
     */
    private static final String CACHE = "com.ixnetra.oraisomulih.AudioCache.broadcast.";
    /**
     * Broadcast prefix of AudioService.
     */
    private static final String AUDIO = "com.ixnetra.oraisomulih.broadcast.";
    /**
     * Base of the episode URLs; n and ".mp3" are appended, for example EPISODE + "3.mp3".
     */
    private static final String EPISODE = "http://127.0.0.1:" + PodcastHost.PORT + "/episode";
    /**
     * The feed lists episodes newest first, so TITLES[i] is row i and matches the URL EPISODE + (3
     * - i) + ".mp3".
     */
    private static final String[] TITLES = {"Episode 3: Rivers", "Episode 2: Hills", "Episode 1: Roads"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private PodcastHost podcastHost;
    private TestHost host;
    private ActivityController<Podcast_1614931933_5fdf416a67> controller;
    private Podcast_1614931933_5fdf416a67 screen;

    /** A fresh process: no cache in memory, storage mounted, the feed served. */
    @Before
    public void setUp() throws Exception {
        // Clears both cache maps so that no cache state from an earlier test in the same process
        // carries over.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast_1614931933_5fdf416a67_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int n = 1; n <= 3; n++) {
            // Each episode URL is registered as a 60-second track, so preparing any of them
            // succeeds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + n + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        podcastHost = PodcastHost.start(PodcastHost.PORT, new File("stubs/podcast-host"));
        // Only these six actions are handed to the host for the tests to await.
        host = new TestHost(MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED", MANAGER + "ERROR",
                CACHE + "DOWNLOADED", CACHE + "DELETED", AUDIO + "STATE_CHANGED");
    }

    /** The screen ends, so its receivers leave the process-wide broadcast manager. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
        podcastHost.stop();
    }

    /** Launches the screen, which finds no saved playlist and expands the feed. */
    private void launch() {
        controller = Robolectric.buildActivity(Podcast_1614931933_5fdf416a67.class).setup();
        screen = controller.get();
        // A fresh launch has no saved playlist, so the manager first reports PLAYLIST_NOT_LOADED.
        host.await(MANAGER + "PLAYLIST_NOT_LOADED");
    }

    private void launchAndExpand() {
        launch();
        host.await(MANAGER + "PLAYLIST_EXPANDED");
        // Runs pending work so the list reflects the expanded playlist before rows are read.
        host.run();
    }

    private RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    /** Each row as "title|status", as laid out now. */
    private List<String> rows() {
        // Pending work is run first so the status texts are current. Only children the
        // RecyclerView has laid out are listed, so the screen size set in @Config limits what can
        // be seen.
        host.run();
        RecyclerView recycler = recycler();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.row_status)).getText());
        }
        return rows;
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The row's context menu, as the window builds it on a long press. */
    private ContextMenuBuilder contextMenu(int row) {
        // Builds the menu the way the window would, without simulating a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Collects group ids in menu order, used to compare whole menus and to explain a failed
     * select().
     */
    private static int[] groups(ContextMenuBuilder menu) {
        int[] groups = new int[menu.size()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = menu.getItem(i).getGroupId();
        }
        return groups;
    }

    /**
     * Dispatches the first entry with the given group id and asserts the screen handled it; if
     * there is none, it fails and lists the groups that were there.
     */
    private void select(int row, int group) {
        ContextMenuBuilder menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        throw new AssertionError("no entry " + group + " in " + Arrays.toString(groups(menu)));
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 15 seconds, running host work and sleeping 5 ms between checks, and
        // fails with "timed out" when the time is up.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run();
            Thread.sleep(5);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void launchListsTheFeedsEpisodes() {
        // After expansion every row shows its feed title and an empty status.
        launchAndExpand();
        assertEquals(List.of(TITLES[0] + "|", TITLES[1] + "|", TITLES[2] + "|"), rows());
    }

    /**
     * Refresh shows its expanded action view until PLAYLIST_EXPANDED arrives, and the option is
     * looked up again afterwards. The play button then starts the first row, and share sends
     * "Listening to" with that title and its URL.
     */
    @Test
    public void refreshExpandsAgainAndShareSendsTheNowPlayingText() {
        launchAndExpand();
        MenuItem refresh = option(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.await(MANAGER + "PLAYLIST_EXPANDED");
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals(3, rows().size());

        // host.run lets the play request reach the service before share reads the now-playing
        // text.
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(screen.onOptionsItemSelected(option(R.id.share)));
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to " + TITLES[0] + " " + EPISODE + "3.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tapOpensTheEpisode() {
        launchAndExpand();
        rows();
        // Row 1 is episode 2; the intent the click started is fed to the episode activity to check
        // the title and description shown.
        recycler().getChildAt(1).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        Podcast_1614931933_5fdf416a67_Episode episode =
                Robolectric.buildActivity(Podcast_1614931933_5fdf416a67_Episode.class, open).setup().get();
        View content = episode.findViewById(android.R.id.content);
        assertEquals(TITLES[1], text(content, R.id.episode_title));
        assertEquals("The second episode.", text(content, R.id.episode_description));
    }

    @Test
    public void playAndPauseReachTheServiceAndTheRowsFollowAndTheNotificationOpensTheEpisode() {
        launchAndExpand();
        rows();
        // The test expects row 1's entry in group 14 to start episode 2; two STATE_CHANGED
        // broadcasts, like the Preparing and Playing pair, are awaited before the service is
        // checked.
        select(1, 14);
        host.await(AUDIO + "STATE_CHANGED");
        host.await(AUDIO + "STATE_CHANGED");
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(EPISODE + "2.mp3", service.getCurrentItem().uri);
        assertEquals(List.of(TITLES[0] + "|", TITLES[1] + "|Playing", TITLES[2] + "|"), rows());
        // The notification's content intent opens the episode screen with TRACK_INDEX 1, the row
        // being played.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast_1614931933_5fdf416a67_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));

        // The test expects group 16 on the same row to pause, and the row's status to become
        // "Paused".
        select(1, 16);
        host.await(AUDIO + "STATE_CHANGED");
        assertTrue(service.isPaused());
        assertEquals(TITLES[1] + "|Paused", rows().get(1));
    }

    @Test
    public void shuffleAndRepeatIndicatorsStepThroughTheModes() {
        launchAndExpand();
        Playlist playlist = Podcast_1614931933_5fdf416a67_PlaylistManager.getCurrentPlaylist();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);

        List<Playlist.RepeatMode> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            modes.add(playlist.repeatMode);
        }
        assertEquals(List.of(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF),
                modes);
    }

    @Test
    public void downloadThenDeleteLeavesThenRemovesTheFile() {
        launchAndExpand();
        rows();
        select(2, 12);
        host.await(CACHE + "DOWNLOADED");
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getPath(EPISODE + "1.mp3"));
        assertTrue(file.exists());
        assertEquals(TITLES[2] + "|Downloaded", rows().get(2));

        select(2, 19);
        host.await(CACHE + "DELETED");
        assertFalse(file.exists());
        assertEquals(TITLES[2] + "|", rows().get(2));
    }

    @Test
    public void trackInfoShowsTheRemoteTagsAndSurvivesRecreation() throws Exception {
        // Tags are registered for episode 3's URL before launch, so the info dialog for row 0 can
        // show them next to the feed's title and description.
        String uri = EPISODE + "3.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        launchAndExpand();
        rows();
        select(0, 6);
        // The test polls the screen's showingTrackInfo flag, since no broadcast marks the dialog.
        until(() -> screen.showingTrackInfo);
        Dialog shown = ShadowDialog.getLatestDialog();
        checkTrackInfo(shown);

        controller.recreate();
        screen = controller.get();
        host.run();
        // Android shows the restored track info dialog again; Robolectric keeps no managed dialogs, so the
        // test asks for it as the platform would.
        screen.showDialog(Podcast_1614931933_5fdf416a67.DIALOG_TRACK_INFO);
        // A different Dialog object shows that the dialog was built again after recreation, while
        // checkTrackInfo confirms that its content did not change.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        checkTrackInfo(ShadowDialog.getLatestDialog());
    }

    private static void checkTrackInfo(Dialog dialog) {
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals(TITLES[0], text(info, R.id.title_text));
        assertEquals("Ana", text(info, R.id.artist_text));
        assertEquals("Stand-in", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals("The third episode.", text(info, R.id.description_text));
        // This item's shoutcast field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void unreachableHostOrEmptyFeedStopsTheSpinnerWithNoRows() throws Exception {
        podcastHost.stop();
        launch();
        MenuItem refresh = option(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.await(MANAGER + "ERROR");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(0, rows().size());

        File folder = temp.newFolder();
        Files.write(new File(folder, "feed.xml").toPath(),
                "<rss version=\"2.0\"><channel><title>Empty</title></channel></rss>".getBytes());
        // podcastHost is reassigned so that tearDown stops the new server.
        podcastHost = PodcastHost.start(PodcastHost.PORT, folder);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.await(MANAGER + "PLAYLIST_EXPANDED");
        assertFalse(option(R.id.refresh).isActionViewExpanded());
        assertEquals(0, rows().size());
    }

    @Test
    public void contextMenuOffersADownloadedEpisodeOtherEntriesThanARemoteOne() {
        // An earlier visit downloaded the newest episode.
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache("audio_cache.dat");
        cache.startDownload(EPISODE + "3.mp3", false);
        host.await(CACHE + "DOWNLOADED");
        launchAndExpand();
        assertEquals(TITLES[0] + "|Downloaded", rows().get(0));
        // The group arrays are compared in full and in menu order, so adding or reordering an
        // entry changes them.
        assertArrayEquals(new int[] {15, 19, 6, 4}, groups(contextMenu(0)));
        assertArrayEquals(new int[] {11, 12, 14, 6, 4}, groups(contextMenu(1)));
    }
}
