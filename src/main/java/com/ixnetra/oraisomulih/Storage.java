/*
 * Offers one static check of the external storage state.
 */
package com.ixnetra.oraisomulih;

import android.os.Environment;

/**
 * The state of the external storage that holds the audio cache folder.
 */
final class Storage {

    /**
     * True when the external storage is mounted with write access.
     */
    static boolean isWritable() {
        // A read-only mount reports a different state, so it counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
