/*
 * Shows one episode in detail: it takes the playlist manager's current playlist, picks the item at
 * the intent's track index, and fills the title, date and description views. When there is no
 * playlist or no item at that index, the screen closes at once.
 */
package com.ixnetra.oraisomulih;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

/**
 * Shows one episode of the podcast screen's playlist: the one at TRACK_INDEX of the playlist
 * manager's current playlist, which the podcast screen publishes before it opens this screen.
 */
public class Podcast_1614931933_5fdf416a67_Episode extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist playlist = Podcast_1614931933_5fdf416a67_PlaylistManager.getCurrentPlaylist();
        // A missing TRACK_INDEX extra reads as -1.
        AudioItem item = playlist != null ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        if (item == null) {
            // There is nothing to show, so the screen closes; the return keeps the code below from
            // reading a null item.
            finish();
            return;
        }
        // Sets the window title, then the three views; a null or empty date is left blank, and any
        // other date is shown with the full month name, not the list row's abbreviated one.
        setTitle(item.title);
        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        ((TextView) findViewById(R.id.episode_date)).setText(item.date != null && item.date.length() > 0
                ? DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
                : "");
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
    }

    @Override
    protected void setContentView() {
        // Sets the layout whose episode views onCreate fills.
        setContentView(R.layout.podcast_episode);
    }
}
