/*
 * States of a playlist request: loading ends fresh, stale, not found, failed or cancelled, and
 * expanding and saving have their own outcomes.
 */
package com.velrovan.nikitalagurohani;

/**
 * Progress of the playlist managers' requests, stored in their preferences and sent with their
 * broadcasts.
 */
public enum PlaylistStatus {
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
