/*
 * Wraps one activity and one intent in a Runnable; each call to run starts the intent again.
 */
package com.ixnetra.oraisomulih;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when run, so the start can wait, for example for an ad.
 */
public class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Starts from the activity given at construction, which must still be able to start
        // activities when run is called.
        activity.startActivity(intent);
    }
}
