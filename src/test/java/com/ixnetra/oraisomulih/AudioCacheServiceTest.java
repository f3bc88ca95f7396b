/*
 * Drives AudioCacheService through start intents and its bound methods under Robolectric and waits
 * for its local broadcasts. A local PodcastHost serves the files in stubs/podcast-host on a free
 * port for the whole class, and each test gets a fresh TestHost and a started, bound service. The
 * tests cover downloading, reusing and deleting files, saving and reloading a cache file,
 * switching and merging caches, failing downloads, and cancelling one.
 */
package com.ixnetra.oraisomulih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * AudioCacheService as the podcast screen starts and binds it, downloading from the podcast host
 * stand-in through the real FileDownloader, AudioCacheLoader and AudioCacheSaver.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes are shared by the service's actions, broadcasts and extras; the tests build
     * each full name by appending to them.
     */
    private static final String ACTION = "com.ixnetra.oraisomulih.AudioCache.action.";
    private static final String BROADCAST = "com.ixnetra.oraisomulih.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixnetra.oraisomulih.extra.";
    /**
     * These broadcasts come from the downloader and the loader themselves, not from the service.
     */
    private static final String DOWNLOADER_CANCELLED = "com.ixnetra.oraisomulih.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.ixnetra.oraisomulih.FileDownloader.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.LOADED";

    /**
     * Shared by all tests; it is started once before the class and stopped after it.
     */
    private static PodcastHost podcastHost;
    private static String hostUri;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TestHost host;
    private AudioCacheService service;

    @BeforeClass
    public static void startPodcastHost() throws IOException {
        int port = TestHost.freePort();
        podcastHost = PodcastHost.start(port, new File("stubs/podcast-host"));
        hostUri = "http://127.0.0.1:" + port + "/";
    }

    @AfterClass
    public static void stopPodcastHost() {
        podcastHost.stop();
    }

    @Before
    public void setUp() {
        // The external storage must read as mounted, which is what Storage.isWritable checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Lists every broadcast action that the tests below await.
        host = new TestHost(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
                DOWNLOADER_CANCELLED, DOWNLOADER_ERROR, LOADER_LOADED);
        // Each test starts with a service that has received START and is bound.
        service = startAndBind();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Downloads a file, asks for it again, downloads a URI that differs only in its query, then
     * deletes the first; the twin must survive and the first file must be gone.
     */
    @Test
    public void downloadIsKeptUntilDeleted() throws IOException {
        String uri = hostUri + "episode1.mp3";
        start("DOWNLOAD", uri);
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The saved bytes must match the served file exactly.
        assertArrayEquals(Files.readAllBytes(new File("stubs/podcast-host/episode1.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getPath(uri));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        // Once the download is done, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file and leaves the download notification off.
        start("DOWNLOAD", uri);
        assertEquals(file.getPath(), host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Another episode with the same file name gets a file of its own.
        String twin = uri + "?twin";
        // The twin has the same last path segment, "episode1.mp3", so the service must neither
        // reuse nor overwrite the first file.
        start("DOWNLOAD", twin);
        File twinFile = new File(host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertNotEquals(file, twinFile);
        assertTrue(twinFile.exists());

        start("DELETE", uri);
        assertEquals(uri, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        // Deleting one entry leaves the other entry's file in place.
        assertTrue(twinFile.exists());
        assertFalse(service.isDownloaded(uri));
    }

    /**
     * Saves a cache holding one paused position, drops the service and its in-memory map, then
     * loads the file into a fresh service and checks that the position and state came back.
     */
    @Test
    public void savedCacheIsLoadedByAFreshService() {
        String uri = hostUri + "episode2.mp3";
        service.switchCache("saved_cache.dat");
        host.await(BROADCAST + "ERROR"); // no such file yet
        // Records 42000 ms in the PAUSED state without any download.
        service.setProgress(uri, 42000, CacheItem.CacheState.PAUSED);
        start("SAVE_CACHE", null);
        assertEquals("saved_cache.dat", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process: a fresh service, with nothing left in memory but the file.
        host.destroy(AudioCacheService.class);
        // Clears the static map for the file, so only the saved file can bring the entry back.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        service = startAndBind();
        assertFalse(service.contains(uri));
        Intent load = new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class);
        // Loads the file by its name through a LOAD_CACHE start intent.
        host.app.startService(load.putExtra(EXTRA + "FILENAME", "saved_cache.dat"));
        host.await(LOADER_LOADED);
        // The test reads the entry only after switching to the loaded file, so the loaded map must
        // become the service's current cache.
        service.switchCache("saved_cache.dat");
        assertEquals(42000, service.getProgress(uri));
        assertEquals(CacheItem.CacheState.PAUSED, service.getStatus(uri));
    }

    /**
     * Builds two cache files with one download each, then switches back to the first and merges
     * the second into it.
     */
    @Test
    public void switchAndMergeBringEntriesIn() {
        String first = hostUri + "episode1.mp3";
        String second = hostUri + "episode3.mp3";
        service.switchCache("first_cache.dat");
        host.await(BROADCAST + "ERROR"); // no such file yet
        start("DOWNLOAD", first);
        host.await(BROADCAST + "DOWNLOADED");
        awaitSaved("first_cache.dat");

        service.switchCache("second_cache.dat");
        host.await(BROADCAST + "ERROR");
        // The new cache starts without the first cache's entry.
        assertFalse(service.contains(first));
        start("DOWNLOAD", second);
        host.await(BROADCAST + "DOWNLOADED");
        awaitSaved("second_cache.dat");

        // Leaving the second cache saves it, and afterwards only the first cache's entries are
        // present.
        service.switchCache("first_cache.dat");
        awaitSaved("second_cache.dat");
        assertTrue(service.isDownloaded(first));
        assertFalse(service.contains(second));

        // The merge adds the second file's entries to the current cache, which stays registered
        // under the first file's name, as the last check shows.
        service.mergeCache("second_cache.dat");
        assertEquals("second_cache.dat", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(first));
        assertTrue(service.isDownloaded(second));
        assertTrue(new File(service.getPath(second)).exists());
        assertEquals(service.getItem(second), AudioCacheService.getCacheMap("first_cache.dat").getItem(second));
    }

    @Test
    public void missingOrHtmlAnswerEndsInError() {
        // A missing file and an HTML page must both end in ERROR, with the URI under FILE, the
        // ERROR state, no downloaded flag and no file at the cache path.
        for (String name : new String[] {"missing.mp3", "7.html"}) {
            String uri = hostUri + name;
            start("DOWNLOAD", uri);
            Intent error = host.await(BROADCAST + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }

        // An error for a download started under the cache file before still ends its notification.
        host.heard.clear();
        service.switchCache("earlier_cache.dat");
        host.await(BROADCAST + "ERROR"); // no such file yet
        // Starts a download directly, then switches cache before the downloader reports its
        // failure.
        service.startDownload(hostUri + "missing.mp3", false);
        service.switchCache("later_cache.dat");
        host.await(DOWNLOADER_ERROR);
        // The foreground notification must end even though the cache changed in the meantime.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws IOException {
        File folder = temp.newFolder();
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, "long.mp3"), "rw")) {
            // Setting the length makes a 64 MiB file (64 << 20 = 67,108,864 bytes), big enough
            // that the download is still running when the cancel arrives.
            file.setLength(64 << 20);
        }
        int port = TestHost.freePort();
        // A second host on its own free port serves only this folder and is stopped in the finally
        // block.
        PodcastHost longHost = PodcastHost.start(port, folder);
        try {
            String uri = "http://127.0.0.1:" + port + "/long.mp3";
            start("DOWNLOAD", uri);
            host.await(BROADCAST + "DOWNLOADING");
            service.cancelDownload(uri);
            host.await(DOWNLOADER_CANCELLED);
            // A cancelled download must end in CANCELLED and leave no file at the cache path.
            assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        } finally {
            longHost.stop();
        }
    }

    /** Starts the service and binds to it as the podcast screen does, and returns the bound instance. */
    private AudioCacheService startAndBind() {
        Intent intent = new Intent(ACTION + "START", null, host.app, AudioCacheService.class);
        host.app.startService(intent);
        return host.bind(intent);
    }

    /**
     * Starts the service with the action appended to the prefix and the URI as FROM_URI;
     * SAVE_CACHE passes null.
     */
    private void start(String action, String uri) {
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra(EXTRA + "FROM_URI", uri));
    }

    private void awaitSaved(String filename) {
        // Takes SAVED broadcasts one at a time until one names the given file.
        while (!filename.equals(host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"))) {
            // an earlier save of another file
        }
    }
}
