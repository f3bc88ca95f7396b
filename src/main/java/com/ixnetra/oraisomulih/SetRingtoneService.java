/*
 * Handles one intent at a time on the IntentService worker thread, reading the item, an optional
 * asset folder and a RingtoneManager type from extras. setSound picks the shared folder for the
 * type, inserts a media store row flagged for that type, copies the audio from open into it, and
 * makes the row the default for the type. The outcome goes out as a local broadcast: RINGTONE_SET
 * with the new content URI, or ERROR with a message naming the track.
 */
package com.ixnetra.oraisomulih;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone (type 1), notification sound (2) or alarm sound (4): the
 * audio (an asset, the audio cache's downloaded file, or else a download) is copied to the shared
 * folder of that type, registered with the media store and made the default. It answers with
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of this service's extras and of the actions it broadcasts.
     */
    private static final String PREFIX = "com.ixnetra.oraisomulih.SetRingtoneService.";
    /** The cache file the screens keep their downloads in. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may hand over a null intent; then there is nothing to do and nothing is
        // broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type is given, the service sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra("com.ixnetra.oraisomulih.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item != null ? item.title : ""));
        }
        // Lets receivers whose filters require the DEFAULT category still match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Type 2 goes to Notifications, type 4 to Alarms, and every other value, such as 1 or 7,
        // to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The file takes the last path segment of the URI, so ".../show/ep1.mp3" gives "ep1.mp3";
        // a URI with no path falls back to the title plus ".mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : item.title + ".mp3");

        ContentValues values = new ContentValues();
        // From Android 10 the media store names the file in the shared folder and opens it for writing.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the service creates the folder itself and hands the media store
            // the absolute path.
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // The one flag that is true matches the folder choice; an unknown type, which still goes
        // to Ringtones, sets none of the three.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The row is inserted before any byte is written; without a row there is nowhere to write,
        // so a null answer is an error.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        try (InputStream in = open(item, folder);
             OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        // The default is changed only after the copy has finished without an exception.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * The track's audio: from the assets, from the audio cache's file, or from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is relative to the folder when one is given: folder "tones" and URI
            // "bell.mp3" open "tones/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // The cached file is used only if the map exists, marks the URI as downloaded, and the
        // file is still on disk.
        if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any response code other than 200 fails before the body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
