/*
 * Exercises playback end to end through intents and broadcasts. setUp builds a TestHost that
 * records six broadcast actions and starts the audio cache. Each test registers one-second media
 * with ShadowMediaPlayer through media(), builds a playlist with tracks(), binds AudioService and
 * starts it via play(), then reads the resulting broadcasts with state() and track(). Each read
 * takes the next recorded broadcast, so assertions must ask for states in the order the service
 * sends them. Main-looper time is moved by idle(), which lets complete() run a track to its end,
 * while the shared cache field is queried directly for per-item status and progress.
 */
package com.ixnetra.oraisomulih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * AudioService as the podcast screen binds and starts it, SetRingtoneService as the host starts it,
 * and the preferences screen. MediaPlayer is Robolectric's stand-in: each track lasts a second.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the AudioService broadcast actions; a suffix such as STATE_CHANGED is appended
     * both when registering in setUp and when awaiting.
     */
    private static final String BROADCAST = "com.ixnetra.oraisomulih.broadcast.";
    /**
     * Prefix of the extra keys, both those read from broadcasts and TRACK_INDEX put on the play
     * intent.
     */
    private static final String EXTRA = "com.ixnetra.oraisomulih.extra.";
    /**
     * One prefix serves SetRingtoneService's extra keys and its two broadcast actions.
     */
    private static final String RINGTONE = "com.ixnetra.oraisomulih.SetRingtoneService.";
    /**
     * Asset folder holding chime.mp3; it is used to open the asset, as the playlist's storagePath
     * and as the ringtone service's folder extra.
     */
    private static final String FOLDER = "Audioplayer_1614930864_7fb813b52d";
    /**
     * No server is started on this port in this class, so playing these URIs relies only on media
     * info registered with ShadowMediaPlayer.
     */
    private static final String HOST = "http://127.0.0.1:" + PodcastHost.PORT + "/";

    /**
     * Captures the listed broadcasts so tests can await them; closed after every test.
     */
    private TestHost host;
    /**
     * The running cache service started in setUp, queried for status and progress keyed by the
     * item's name or full URL.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Marks external storage as mounted before any service starts, so code that checks the
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only these six actions are handed to the host: the four AudioService broadcasts and
        // SetRingtoneService's success and error.
        host = new TestHost(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        // The screen starts the audio cache as well; the audio service binds it.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Walks two tracks, an asset then a remote URL, through play, pause, next and stop, checking
     * broadcasts, cache status and cache progress after each step.
     */
    @Test
    public void playsPausesSkipsAndStopsAPlaylist() throws IOException {
        // An asset reaches MediaPlayer as a file descriptor, which the host names by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is opened only to read the asset's start offset and is closed at once;
        // media() registers the name the transform will produce for that offset.
        try (AssetFileDescriptor chime = host.app.getAssets().openFd(FOLDER + "/chime.mp3")) {
            media("asset@" + chime.getStartOffset());
        }
        // tracks() marks "chime.mp3" as an asset and the HOST URL as remote, because only the URL
        // starts with "http".
        Playlist.PlaylistExpander expander = tracks("chime.mp3", media(HOST + "episode1.mp3"));
        // storagePath places the asset track under FOLDER, matching where the descriptor above was
        // opened.
        expander.storagePath = FOLDER;
        Playlist playlist = expander.build();
        AudioService service = bind();
        assertEquals("No track", service.getNowPlayingText());

        // Index 0 selects the asset track.
        play(service, playlist, 0);
        assertEquals(0, track());
        // The text "Track 0" comes from tracks(), which titles each track by its index.
        assertEquals("Track 0", host.await(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "TEXT"));
        // Preparing is sent before Playing, and each state() call takes one broadcast, so both
        // must be read in this order.
        assertEquals("Preparing", state());
        assertEquals("Playing", state());
        // The cache keys the asset by its bare file name, not by the folder path.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus("chime.mp3"));
        // While playing, the service runs in the foreground with a notification on the
        // "audio_player" channel.
        assertEquals("audio_player", shadowOf(service).getLastForegroundNotification().getChannelId());

        // Advancing the main looper by 300 ms moves the playback position to 300 before the pause.
        idle(300);
        start(service.getPauseAction());
        assertEquals("Paused", state());
        // The pause stores the 300 ms position as the item's cache progress.
        assertEquals(300, cache.getProgress("chime.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus("chime.mp3"));

        // Next moves to index 1, the remote URL, and the asset left behind becomes STOPPED in the
        // cache.
        start(service.getNextAction());
        assertEquals(1, track());
        assertEquals("Preparing", state());
        assertEquals("Playing", state());
        // The service reports streaming for the http track, and the cache marks that full URL as
        // STREAMING.
        assertTrue(service.isStreaming());
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(HOST + "episode1.mp3"));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("chime.mp3"));

        // After 200 ms of the second track, stop clears the position to -1, saves 200 as progress
        // and ends the foreground state.
        idle(200);
        start(service.getStopAction());
        assertEquals("Stopped", state());
        assertEquals(-1, service.getPosition());
        assertEquals(200, cache.getProgress(HOST + "episode1.mp3"));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(HOST + "episode1.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Asks SetRingtoneService to make the chime asset the notification sound, then checks that the
     * returned URI is the system default and that its content equals the asset's bytes.
     */
    @Test
    public void setsAnAssetAsTheNotificationSound() throws IOException {
        AudioItem item = new AudioItem("chime.mp3", "Chime", "", AudioItem.Source.ASSET);
        // The item, its folder and the ringtone type travel as extras; the reply is a RINGTONE_SET
        // broadcast carrying the new URI as a string.
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", FOLDER).putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        Uri uri = Uri.parse(host.await(RINGTONE + "RINGTONE_SET").getStringExtra(RINGTONE + "RINGTONE_URI"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            // The expected bytes are read from the source tree by a relative path, so the test
            // must run from the module directory.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/chime.mp3").toPath()),
                    in.readAllBytes());
        }
    }

    /**
     * The player type starts as STREAM; clicking the first row of the preference list, taken to be
     * the checkbox checked on the line before, makes it DOWNLOAD.
     */
    @Test
    public void theScreensCheckboxStoresThePlayerType() {
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(host.app));
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference("download_before_playing") instanceof CustomCheckboxPreference);
        RecyclerView list = fragment.getListView();
        list.getChildAt(0).performClick();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(host.app));
    }

    /**
     * Each complete() waits for Playing, then runs the looper through the one-second track.
     * ONE_TRACK repeats index 0, ALL_TRACKS steps 0 to 1 and wraps back to 0, and OFF steps 0 to
     * 1, then stops after the last track.
     */
    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist playlist = tracks(media(HOST + "episode1.mp3"), media(HOST + "episode2.mp3")).build();
        AudioService service = bind();
        play(service, playlist, 0);
        // The mode is changed after play was sent; the first track() still reads the TRACK_CHANGED
        // that play produced.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(0, track());
        complete();
        assertEquals(0, track());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        assertEquals(1, track());
        complete();
        assertEquals(0, track());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        complete();
        assertEquals(1, track());
        complete();
        // awaitState passes over the Playing and other states still queued before Stopped.
        awaitState("Stopped");
        // A track played to its end starts over next time.
        assertEquals(0, cache.getProgress(HOST + "episode2.mp3"));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(HOST + "episode2.mp3"));
    }

    /**
     * Three shuffled tracks start from index 2; three completions must visit all three indices
     * once each, and the service then stops.
     */
    @Test
    public void shufflePlaysEachTrackOnceThenStops() {
        Playlist.PlaylistExpander expander = tracks(media(HOST + "episode1.mp3"), media(HOST + "episode2.mp3"),
                media(HOST + "episode3.mp3"));
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        AudioService service = bind();
        // From the last track: in order, nothing would follow it.
        play(service, expander.build(), 2);
        Set<Integer> played = new HashSet<>();
        // Each pass reads the next TRACK_CHANGED, then plays that track to its end.
        for (int i = 0; i < 3; i++) {
            played.add(track());
            complete();
        }
        // Three reads that give three distinct indices mean no track was played twice.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        awaitState("Stopped");
    }

    /**
     * A data source that throws when it is set makes the service broadcast "Unable to play" with
     * the URI, and the service ends stopped.
     */
    @Test
    public void aDataSourceThatFailsGivesError() {
        String uri = HOST + "missing.mp3";
        // The exception is registered under the same DataSource key that the player derives from
        // the URI, so setting that source fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreachable"));
        AudioService service = bind();
        play(service, tracks(uri).build(), 0);
        assertEquals("Unable to play " + uri, host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    /**
     * Downloads episode 2 from a live PodcastHost with a PendingIntent that plays index 1 of the
     * screen's playlist. No playlist is set on AudioService, so the service has to take it from
     * the saved file.
     */
    @Test
    public void downloadAndPlayLoadsTheSavedPlaylistWithNoPlaylistHeld() throws IOException {
        // A free port keeps this server apart from the fixed PodcastHost.PORT.
        int port = TestHost.freePort();
        PodcastHost podcastHost = PodcastHost.start(port, new File("stubs/podcast-host"));
        try {
            String uri = "http://127.0.0.1:" + port + "/episode2.mp3";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                    Podcast_1614931933_5fdf416a67.class.getName(), "Podcast");
            Playlist playlist = expander.addTracks(new String[] {"http://127.0.0.1:" + port + "/episode1.mp3", uri},
                    new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build();
            // The file is named after the screen class, and the test expects the service to read
            // the playlist from it.
            new Playlist.PlaylistLoader(playlist).save(host.app, "Podcast_1614931933_5fdf416a67_playlist.json");

            PendingIntent play = Podcast_1614931933_5fdf416a67.createPlayPendingIntent(host.app, playlist, 1, "Two",
                    RequestCodes.next());
            // The play PendingIntent goes with the download, and the test expects it to be sent
            // once the file is saved.
            cache.startDownload(uri, false, true, play);
            // Only the downloaded file can be played: the URL has no media info.
            media(cache.getPath(uri));
            // Playing is the sign that the PendingIntent reached AudioService; only then is the
            // service instance fetched.
            awaitState("Playing");
            AudioService service = host.service(AudioService.class);
            assertEquals(uri, service.getCurrentItem().uri);
            assertEquals(playlist.id, service.getPlaylist().id);
            // The track was played from the downloaded file, so the service is not streaming.
            assertFalse(service.isStreaming());
        } finally {
            podcastHost.stop();
        }
    }

    /**
     * Registers a 1000 ms track for the source so that preparing it succeeds, and returns the
     * source so calls can be nested inside tracks().
     */
    private static String media(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return source;
    }

    /**
     * Builds an expander with playlist id "tracks"; every track is titled "Track i", and that
     * titles array is passed again as the descriptions.
     */
    private static Playlist.PlaylistExpander tracks(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            // The http prefix alone decides "remote"; any other entry is treated as an asset.
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        }
        return new Playlist.PlaylistExpander("tracks", "Tracks").addTracks(files, titles, titles, types);
    }

    /** Binds the service with the podcast screen's START intent and returns the bound instance. */
    private AudioService bind() {
        return host.bind(new Intent("com.ixnetra.oraisomulih.audio.action.START", null, host.app, AudioService.class));
    }

    /** What the podcast screen's playTrackAt does with a bound service. */
    private void play(AudioService service, Playlist playlist, int index) {
        // These steps mirror the screen: set the playlist, set the player type and turn on cache
        // updates, then send the play action with the index.
        service.setPlaylist(playlist);
        service.playerType = 2;
        // Turning on cache updates is what lets getStatus and getProgress follow playback in these
        // tests.
        service.setCacheStatusUpdates(true);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void start(String action) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
    }

    private String state() {
        // Takes the next recorded STATE_CHANGED broadcast and returns its STATE extra.
        return host.await(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }

    /**
     * Reads states until the wanted one arrives and drops those before it, so callers can skip
     * Preparing and other earlier states.
     */
    private void awaitState(String wanted) {
        while (!wanted.equals(state())) {
            // an earlier state
        }
    }

    private int track() {
        // Returns -1 if a TRACK_CHANGED broadcast has no index extra.
        return host.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1);
    }

    /**
     * Runs the main looper's scheduled work for the given time, including the fake player's
     * progress and completion events.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the current track to its end (a track lasts a second). */
    private void complete() {
        // Waiting for Playing first makes the 1000 ms below start from playback, so the whole
        // track is covered.
        awaitState("Playing");
        idle(1000);
    }
}
