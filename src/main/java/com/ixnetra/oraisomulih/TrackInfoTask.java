/*
 * Lets a screen hold any fetcher through this single cancel method without knowing its concrete
 * type.
 */
package com.ixnetra.oraisomulih;

/**
 * A running track-info fetch, which a screen keeps so it can cancel it. The fetchers are
 * AsyncTasks, whose cancel(boolean) implements this.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
