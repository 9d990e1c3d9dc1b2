/*
 * Runnable that fills Audio333706's track-info fields from the AudioItem alone. It removes the
 * GET_TRACK_INFO_DIALOG_ID dialog first and then opens TRACK_INFO_DIALOG_ID.
 */
package com.velrovan.nikitalagurohani;

/**
 * Shows the track-info dialog using only the item's title and description, with every other field
 * emptied.
 */
final class Audio333706_ShowItemInfo
implements Runnable
{
  final Audio333706 outer;
  final AudioItem item;

  Audio333706_ShowItemInfo(Audio333706 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio333706.GET_TRACK_INFO_DIALOG_ID);
    // Both pending references are cleared before the fields are written, which marks the lookup as
    // finished.
    this.outer.pendingTask = null;
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The scroll offset goes back to 0 so the new info shows from the top, and showingTrackInfo
    // records that the dialog is open.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audio333706.TRACK_INFO_DIALOG_ID);
  }
}
