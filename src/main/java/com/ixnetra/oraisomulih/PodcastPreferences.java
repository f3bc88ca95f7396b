/*
 * Hosts a preference fragment built from the podcast_preferences XML. A static reader turns the
 * download-before-playing switch into a PlayerType.
 */
package com.ixnetra.oraisomulih;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast preferences screen, which the podcast screen's options menu opens.
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * Key of the boolean that getPlayerType reads from the default shared preferences.
     */
    static final String KEY_DOWNLOAD_BEFORE_PLAYING = "download_before_playing";

    /**
     * The player type the setting stores; STREAM while it is unset.
     */
    public static PlayerType getPlayerType(Context context) {
        // Reads the same default shared preferences the fragment writes to: true gives DOWNLOAD,
        // and false or absent gives STREAM.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DOWNLOAD_BEFORE_PLAYING, false)
                ? PlayerType.DOWNLOAD : PlayerType.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }
}
