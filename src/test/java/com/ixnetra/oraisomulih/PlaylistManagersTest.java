/*
 * Runs the same scenarios against all four playlist manager services, each described by a Manager
 * entry holding its service class, its action and broadcast prefix, and its static
 * current-playlist setter and getter. setUp serves the feed stubs on PodcastHost.PORT and has
 * TestHost record five broadcasts per manager. A test sets the current playlist, starts the
 * service with an action intent from intent(), awaits the matching broadcast and reads the current
 * playlist back. Extra keys share one prefix for all managers, while actions and broadcasts use
 * the per-screen prefix.
 */
package com.ixnetra.oraisomulih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The four playlist managers as the host starts them: an intent in, local broadcasts and a stored
 * status out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Unlike actions and broadcasts, extra keys use the same prefix for every manager.
     */
    private static final String EXTRA = "com.ixnetra.oraisomulih.PlaylistManager.extra.";

    /**
     * Bundles what differs between managers so that each test can loop over all four.
     */
    private static final class Manager {
        final Class<?> service;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<?> service, String screen, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.service = service;
            // For a screen such as "Podcast_1614931933_5fdf416a67", actions become this prefix
            // plus "action.LOAD" and broadcasts become this prefix plus
            // "broadcast.PLAYLIST_LOADED".
            this.prefix = "com.ixnetra.oraisomulih." + screen + ".PlaylistManager.";
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Podcast_1614931933_5fdf416a67_PlaylistManager.class, "Podcast_1614931933_5fdf416a67",
                    Podcast_1614931933_5fdf416a67_PlaylistManager::setCurrentPlaylist,
                    Podcast_1614931933_5fdf416a67_PlaylistManager::getCurrentPlaylist),
            new Manager(Podcast_1614930735_d3cc50b460_PlaylistManager.class, "Podcast_1614930735_d3cc50b460",
                    Podcast_1614930735_d3cc50b460_PlaylistManager::setCurrentPlaylist,
                    Podcast_1614930735_d3cc50b460_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1614930864_7fb813b52d_PlaylistManager.class, "Audioplayer_1614930864_7fb813b52d",
                    Audioplayer_1614930864_7fb813b52d_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1614930864_7fb813b52d_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1600831151_b800f6e2fa_PlaylistManager.class, "Audioplayer_1600831151_b800f6e2fa",
                    Audioplayer_1600831151_b800f6e2fa_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1600831151_b800f6e2fa_PlaylistManager::getCurrentPlaylist),
    };

    private PodcastHost podcastHost;
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        podcastHost = PodcastHost.start(PodcastHost.PORT, new File("stubs/podcast-host"));
        // Four managers times five broadcasts gives 20 slots, filled in order through n.
        String[] actions = new String[MANAGERS.length * 5];
        int n = 0;
        for (Manager m : MANAGERS) {
            for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                actions[n++] = m.prefix + "broadcast." + broadcast;
            }
        }
        host = new TestHost(actions);
    }

    @After
    public void tearDown() {
        host.close();
        podcastHost.stop();
    }

    /**
     * An explicit intent for the manager's service with the file name extra; a null name is passed
     * for CANCEL.
     */
    private Intent intent(Manager m, String action, String filename) {
        Intent intent = new Intent(m.prefix + "action." + action, null, host.app, m.service);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * One remote and one asset track, so a save and load round trip covers both sources.
     */
    private static Playlist twoTracks() {
        return new Playlist.PlaylistExpander("two", "Two tracks").addTracks(
                new String[]{"http://127.0.0.1:" + PodcastHost.PORT + "/episode1.mp3", "song.mp3"},
                new String[]{"One", "Two"}, new String[]{"first", "second"},
                new String[]{"remote", "asset"}).build();
    }

    /**
     * For each manager, saves to list.json, clears the current playlist, loads the file back, and
     * checks the id, size, URI, title and asset source.
     */
    @Test
    public void saveThenLoadGivesTheSameTracks() {
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(twoTracks());
            host.app.startService(intent(m, "SAVE", "list.json"));
            assertEquals("list.json", host.await(m.prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

            // With the playlist cleared to null, the loaded tracks can only have come from the
            // file.
            m.setCurrent.accept(null);
            host.app.startService(intent(m, "LOAD", "list.json"));
            assertEquals("two", host.await(m.prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = m.current.get();
            assertEquals(2, loaded.size());
            assertEquals("http://127.0.0.1:" + PodcastHost.PORT + "/episode1.mp3", loaded.getUri(0));
            assertEquals("Two", loaded.getItem(1).title);
            assertEquals(AudioItem.Source.ASSET, loaded.getItem(1).source);
        }
    }

    /**
     * Expands an empty "feed" playlist using the screen's resource arrays. The manager fetches the
     * served feed's episodes, newest first, so episode 3 comes first and episode 1 sits at index
     * 2. The bound audio service should take up the expanded instance, and SAVE_AFTER_EXPANDING
     * should write the playlist to feed.json.
     */
    @Test
    public void expandFetchesTheFeedsEpisodesAndSavesThem() {
        AudioService service = host.bind(new Intent("com.ixnetra.oraisomulih.audio.action.START", null, host.app,
                AudioService.class));
        for (Manager m : MANAGERS) {
            Playlist source = new Playlist.PlaylistExpander("feed", "Feed").build();
            m.setCurrent.accept(source);
            service.setPlaylist(source);
            Intent expand = intent(m, "EXPAND", "feed.json");
            // Every manager is given the same Podcast_1614931933_5fdf416a67 arrays, so all four
            // should give identical results.
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1614931933_5fdf416a67_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1614931933_5fdf416a67_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1614931933_5fdf416a67_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1614931933_5fdf416a67_track_types);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            host.app.startService(expand);

            assertEquals("feed", host.await(m.prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = m.current.get();
            assertEquals(3, expanded.size());
            AudioItem first = expanded.getItem(0);
            assertEquals("Episode 3: Rivers", first.title);
            assertEquals("http://127.0.0.1:" + PodcastHost.PORT + "/episode3.mp3", first.uri);
            assertEquals("Wed, 03 Jun 2026 08:00:00 GMT", first.date);
            assertEquals("Ana", first.artist);
            assertEquals("http://127.0.0.1:" + PodcastHost.PORT + "/episode1.mp3", expanded.getUri(2));
            // The audio service playing the source takes up the expanded playlist.
            assertSame(expanded, service.getPlaylist());

            assertEquals("feed.json", host.await(m.prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // A true result from delete shows that the save wrote feed.json in the app's files
            // directory, and deleting it keeps the next manager's run separate.
            assertTrue(new File(host.app.getFilesDir(), "feed.json").delete());
        }
    }

    /**
     * Load outcomes, using only the first manager. A missing file gives NOT_FOUND, a file older
     * than MAX_AGE gives STALE, an empty name gives ERROR_LOADING on the ERROR broadcast, and a
     * cancel followed by a load gives CANCELLED_LOADING.
     */
    @Test
    public void loadRules() throws Exception {
        Manager m = MANAGERS[0];
        host.app.startService(intent(m, "LOAD", "missing.json"));
        assertEquals("NOT_FOUND", host.await(m.prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        m.setCurrent.accept(twoTracks());
        host.app.startService(intent(m, "SAVE", "old.json"));
        host.await(m.prefix + "broadcast.PLAYLIST_SAVED");
        // After 20 ms the saved file is older than the 10 ms maximum age set below.
        Thread.sleep(20);
        Intent stale = intent(m, "LOAD", "old.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        host.app.startService(stale);
        assertEquals("STALE", host.await(m.prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported on the ERROR broadcast rather than on
        // PLAYLIST_NOT_LOADED.
        host.app.startService(intent(m, "LOAD", ""));
        assertEquals("ERROR_LOADING", host.await(m.prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        // CANCEL is acted on when it arrives: the load after it still runs to the end, and loses.
        m.setCurrent.accept(null);
        host.app.startService(intent(m, "CANCEL", null));
        host.app.startService(intent(m, "LOAD", "old.json"));
        assertEquals("CANCELLED_LOADING", host.await(m.prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // The cancel outcome is also stored, and readStatus reads it back.
        assertEquals(LoadStatus.CANCELLED_LOADING, Podcast_1614931933_5fdf416a67_PlaylistManager.readStatus(host.app));
        // The cancelled load leaves the current playlist null, even though old.json exists.
        assertNull(m.current.get());
    }
}
