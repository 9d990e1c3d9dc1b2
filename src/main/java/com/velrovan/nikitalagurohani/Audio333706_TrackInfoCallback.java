/*
 * Delivers one item's TrackInfo result to Audio333706. It swaps the waiting dialog for the info
 * dialog and rewrites every trackInfo field first, so the dialog shows only this item.
 */
package com.velrovan.nikitalagurohani;

final class Audio333706_TrackInfoCallback
implements TrackInfoCallback
{
  final Audio333706 outer;
  final AudioItem item;

  Audio333706_TrackInfoCallback(Audio333706 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  /**
   * Replaces dialog 3 with dialog 2, filled with this item's track info.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(Audio333706.GET_TRACK_INFO_DIALOG_ID);
    // pendingTask is cleared at once, while pendingItem is cleared only after the fields are
    // filled, just before the dialog opens.
    this.outer.pendingTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are set to empty strings so values from an
    // earlier item do not remain; title and description always come from the item.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // File tags carry no Shoutcast text, so that field is always emptied here.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(Audio333706.TRACK_INFO_DIALOG_ID);
  }
}
