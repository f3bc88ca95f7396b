/*
 * Keeps the Runnable it is given; it has no method that runs it.
 */
package com.ixnetra.oraisomulih;

/**
 * Holds the step that makes a view blink, such as the time while playback is paused. The screen
 * only creates it: nothing starts the blinking in this app.
 */
public class BlinkTimer {
    private final Runnable blinkStep;

    public BlinkTimer(Runnable blinkStep) {
        this.blinkStep = blinkStep;
    }
}
