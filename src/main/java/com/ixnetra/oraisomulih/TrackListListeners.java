/*
 * Groups, in a class that is never instantiated, the two callbacks a track list row triggers.
 */
package com.ixnetra.oraisomulih;

import android.view.ContextMenu;

/**
 * What a track list's screen does when a row is tapped or long-pressed.
 */
public final class TrackListListeners {
    private TrackListListeners() {
    }

    public interface ItemClickListener {
        void openEpisode(int position);
    }

    public interface ItemContextListener {
        /**
         * trackIndex is the row's adapter position when the menu opens.
         */
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }
}
