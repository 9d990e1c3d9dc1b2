package com.velrovan.nikitalagurohani;

final class Audio333709$17 implements AudioInfoCallback {

    final Audio333709 outer;

    final AudioItem item;

    Audio333709$17(Audio333709 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }


    /**
     * With no audio info, artist, album and year become empty strings rather than null. Title and
     * description always come from the item.
     */
    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        Audio333709.access$5100(outer);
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio333709.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio333709.access$5300(outer);
        outer.showDialog(2);
    }

}
