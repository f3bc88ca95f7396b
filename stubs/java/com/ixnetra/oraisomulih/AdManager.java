/*
 * Stand-in for the ad network, which can't be had here: no ads are shown. Actions that would wait
 * for an interstitial ad run at once, and banner slots stay hidden. Not part of the app's logic.
 */
package com.ixnetra.oraisomulih;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** With no interstitial to show first, the action runs at once. */
    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }

    /** No banner is loaded, so the slot, when the layout has one, is hidden. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The network would restart its ad pacing here; with no ads there is no pacing to restart. */
    public static void reset() {
    }
}
