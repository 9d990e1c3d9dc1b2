/*
 * A snapshot of three text tags, read once when it is built.
 */
package com.velrovan.nikitalagurohani;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a track file; each is null when the file has no such tag.
 */
class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the source the retriever was given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source, and the caller still owns it and must
        // release it.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year is the tag's raw text, not a parsed number.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
