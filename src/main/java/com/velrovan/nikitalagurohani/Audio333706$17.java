package com.velrovan.nikitalagurohani;

final class Audio333706$17
implements TrackInfoCallback
{
  final Audio333706 this$0;
  final AudioItem item;

  Audio333706$17(Audio333706 paramAudio333706, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio333706;
    this.item = paramAudioItem;
  }

  /**
   * Replaces dialog 3 with dialog 2, filled with this item's track info.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are set to empty strings so values from an
    // earlier item do not remain; title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
