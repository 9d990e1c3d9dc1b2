/*
 * Turns the comma-separated body of a server status page into numbers and a song title, with one
 * shared object for when there are no figures. parse returns either a fully filled object or null,
 * never a partial one.
 */
package com.velrovan.nikitalagurohani;

import android.text.Html;

/**
 * The figures of a Shoutcast server's status page (7.html), whose body reads
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * empty() is the shared instance that stands for "no figures".
 */
class ShoutcastMetadata {

    /**
     * Shared by every caller, so its public fields must stay unchanged: all figures 0 and an empty
     * title.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /** 1 when the server is streaming, 0 when it is not. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page; null when it is not one. The song title is the rest of the line, so it
     * may hold commas.
     */
    static ShoutcastMetadata parse(String html) {
        // fromHtml strips tags and entities; the limit of 7 keeps commas in the title, e.g.
        // "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        // The title keeps any leading space, since only the numbers are trimmed.
        metadata.songTitle = fields[6];
        return metadata;
    }
}
