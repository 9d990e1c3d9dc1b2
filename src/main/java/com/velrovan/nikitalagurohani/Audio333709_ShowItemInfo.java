/*
 * Fallback runnable for Audio333709 that shows an item without tags. It removes dialog 3, clears
 * infoLoader and pendingItem, fills the trackInfo fields and opens dialog 2.
 */
package com.velrovan.nikitalagurohani;

final class Audio333709_ShowItemInfo implements Runnable {

    final Audio333709 outer;

    final AudioItem item;

    Audio333709_ShowItemInfo(Audio333709 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    /**
     * This fallback has no tag data. Only the item's title and description are filled in, and the
     * other fields are cleared to empty strings.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        // infoLoader and pendingItem are both reset before the fields are written, whereas the
        // track-info callback clears pendingItem last.
        outer.infoLoader = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
