/*
 * Each phase (loading, expanding, saving) has a running constant followed by its outcomes. The
 * stored names must match these constants.
 */
package com.ixnetra.oraisomulih;

/**
 * The last status of a playlist manager's job, stored by name in its preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
