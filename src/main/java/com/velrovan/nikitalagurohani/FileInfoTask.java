/*
 * A background task that opens the given path or address with MediaMetadataRetriever and wraps it
 * in a TrackInfo. It delivers the result to the callback on the main thread, or null when the
 * source can't be read.
 */
package com.velrovan.nikitalagurohani;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not in the assets, a file path or a remote file's URL, and
 * hands them to its callback.
 */
class FileInfoTask extends InfoLoader<String, TrackInfo> {

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The plain form only opens file paths; an address with a scheme needs the other one.
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // Missing, or not a file the device's decoder can read, so there are no tags to show.
            return null;
        }
        finally {
            try {
                // Released on every path so the retriever doesn't stay open. Here release()
                // declares IOException, which is why it needs its own try.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is null when reading failed, so the callback must handle null.
        callback.onTrackInfo(info);
    }
}
