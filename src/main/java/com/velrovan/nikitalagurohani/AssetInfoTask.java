/*
 * doInBackground runs MediaMetadataRetriever over one asset descriptor and builds a TrackInfo, or
 * gives null when the data can't be read. onPostExecute passes that result, null included, to the
 * callback given at construction.
 */
package com.velrovan.nikitalagurohani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets and hands them to its callback. The asset file
 * is closed once read.
 */
class AssetInfoTask extends InfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and this task closes it when done.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the track's bytes inside the packed file that the
            // descriptor opens, which may hold other data around them.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            // Not a file the device's decoder can read, so there are no tags to show.
            return null;
        }
        finally {
            // Cleanup runs on every path, including the null result. An IOException from closing
            // is only printed, and the value already chosen is still returned.
            try {
                retriever.release();
                file.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
