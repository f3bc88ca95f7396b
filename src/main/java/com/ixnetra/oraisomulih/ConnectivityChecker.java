/*
 * Answers, from the external storage state, whether downloaded files can be read and whether new
 * downloads can be written.
 */
package com.ixnetra.oraisomulih;

import android.os.Environment;

/**
 * Only static checks; the private constructor stops instances.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True when external storage is mounted, even read-only, so downloaded files can be found.
     */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when downloads can be written: external storage is mounted read-write.
     */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
