/*
 * Tests the AsyncTask fetchers: DownloadCallbacks, which reads listener figures from a stream
 * host, and RemoteInfoLoader and AssetInfoLoader, which read tags. Every fetcher reports through
 * callbacks that append to the shared answers list, so each test checks both the count and the
 * order of answers. The run and await helpers start a task and idle the main looper, where results
 * are delivered, until the task reaches FINISHED. Stream tests serve files with PodcastHost on a
 * free port, while tag tests register metadata with the shadow retriever under the exact data
 * source the loader will use.
 */
package com.ixnetra.oraisomulih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoFetchersTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled in arrival order by both callbacks; errors arrive as text, results and infos as
     * objects.
     */
    private final List<Object> answers = new ArrayList<>();

    private final DownloadCallbacks.DownloadCallback streamCallback = new DownloadCallbacks.DownloadCallback() {
        @Override
        public void onResult(TrackResult trackResult) {
            answers.add(trackResult);
        }

        @Override
        public void onError(String url, int code) {
            // An error is recorded as the url and code joined by a space, which the tests compare
            // as text.
            answers.add(url + " " + code);
        }
    };

    /**
     * Infos, null ones included, go into the same list.
     */
    private final TrackInfoCallback infoCallback = answers::add;

    @Test
    public void liveStreamFiguresReachTheCallback() throws Exception {
        // A fresh port rather than PodcastHost.PORT, so this server clashes with no other one.
        int port = TestHost.freePort();
        PodcastHost host = PodcastHost.start(port, new File("stubs/podcast-host"));
        try {
            // The expected figures are those of the status page served from that folder.
            run(new DownloadCallbacks(streamCallback), "http://127.0.0.1:" + port + "/stream");
        } finally {
            host.stop();
        }
        assertEquals(1, answers.size());
        TrackResult result = (TrackResult) answers.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Stand-in Radio - Morning Song", result.getSongTitle());
    }

    @Test
    public void missingOrForeignStatusPageIsReportedThenAnsweredEmpty() throws Exception {
        File folder = temp.newFolder();
        int port = TestHost.freePort();
        String url = "http://127.0.0.1:" + port + "/stream";
        PodcastHost host = PodcastHost.start(port, folder);
        try {
            // The folder is still empty here, so every request gets a 404.
            run(new DownloadCallbacks(streamCallback), url);
            // With a page present that lacks the status figures, the error code changes from -1 to
            // -3.
            Files.write(new File(folder, "7.html").toPath(), "<html><body>Not found</body></html>".getBytes());
            run(new DownloadCallbacks(streamCallback), url);
        } finally {
            host.stop();
        }
        assertEquals(4, answers.size());
        assertEquals(url + " -1", answers.get(0));
        // Each error is followed by TrackResult.empty(), and assertSame checks it is that very
        // instance.
        assertSame(TrackResult.empty(), answers.get(1));
        assertEquals(url + " -3", answers.get(2));
        assertSame(TrackResult.empty(), answers.get(3));
    }

    @Test
    public void remoteTagsReachTheCallback() {
        // No server runs in this test: the shadow retriever answers from the metadata registered
        // under this url string.
        String url = "http://127.0.0.1:" + PodcastHost.PORT + "/episode1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        run(new RemoteInfoLoader(infoCallback), url);
        assertEquals(1, answers.size());
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2020", info.year);
        assertEquals("Talk", info.genre);
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audioplayer_1614930864_7fb813b52d/chime.mp3");
        // The key is built from the same descriptor, offset and length the loader is expected to
        // pass, or the shadow finds no metadata.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        run(new AssetInfoLoader(infoCallback), afd);
        assertEquals(1, answers.size());
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals("Asset artist", info.artist);
        // Tags that were never registered come back as null fields.
        assertNull(info.album);
        // The loader closes the asset's descriptor once it has read the tags.
        assertFalse(afd.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void fileWithoutTagsAnswersNull() {
        // Nothing is registered for this url, so the callback gets null rather than an empty
        // TrackInfo.
        run(new RemoteInfoLoader(infoCallback), "http://127.0.0.1:" + PodcastHost.PORT + "/episode2.mp3");
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void cancelledFetchNeverAnswers() {
        String url = "http://127.0.0.1:" + PodcastHost.PORT + "/episode3.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        RemoteInfoLoader loader = new RemoteInfoLoader(infoCallback);
        loader.execute(url);
        TrackInfoTask infoTask = loader;
        // Cancelled right after execute, before the main looper has run.
        infoTask.cancel(true);
        // A cancelled task still reaches FINISHED, so the wait ends; an empty list then shows that
        // no answer was delivered.
        await(loader);
        assertTrue(answers.isEmpty());
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) {
        task.execute(params);
        await(task);
    }

    /** Runs the main looper, where the answer is delivered, until the task has finished. */
    private static void await(AsyncTask<?, ?, ?> task) {
        long end = System.currentTimeMillis() + 10000;
        // FINISHED is set on the main thread once the result or cancellation is handled there,
        // which is why the looper is idled on every pass.
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            // Fails the test after 10 seconds.
            assertTrue("fetch timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
