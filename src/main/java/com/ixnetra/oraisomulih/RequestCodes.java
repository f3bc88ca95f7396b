/*
 * Hands out increasing int request codes from one shared AtomicInteger.
 */
package com.ixnetra.oraisomulih;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a code not given before, from any thread, so
 * a new PendingIntent never matches an earlier one and keeps its own extras.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The increment is atomic, so two threads never get the same code; the first code is 1.
        return lastCode.incrementAndGet();
    }
}
