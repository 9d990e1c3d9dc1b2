/*
 * One-method callback through which background tag reads deliver their result.
 */
package com.velrovan.nikitalagurohani;

/**
 * Receives, on the main thread, the tags that AssetInfoTask or FileInfoTask read; null when the
 * file could not be read.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
