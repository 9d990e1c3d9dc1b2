/*
 * Handles the tag-reading result for one item of Audio333709. Dialog 3 is removed, the trackInfo
 * fields are rewritten from the item and from the TrackInfo (or emptied), and dialog 2 opens.
 */
package com.velrovan.nikitalagurohani;

final class Audio333709_TrackInfoCallback implements TrackInfoCallback {

    final Audio333709 outer;

    final AudioItem item;

    Audio333709_TrackInfoCallback(Audio333709 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }


    /**
     * With no audio info, artist, album and year become empty strings rather than null. Title and
     * description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo audioInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        // infoLoader is released at once, marking the background read as finished.
        outer.infoLoader = null;
        outer.trackInfoTitle = item.title;
        if (audioInfo != null) {
            outer.trackInfoArtist = audioInfo.artist;
            outer.trackInfoAlbum = audioInfo.album;
            outer.trackInfoYear = audioInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Tags carry no Shoutcast text, so that field is emptied; pendingItem is cleared only just
        // before dialog 2 opens.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }

}
