package com.velrovan.nikitalagurohani;

/**
 * Shows the track-info dialog using only the item's title and description, with every other field
 * emptied.
 */
final class Audio333706$18
implements Runnable
{
  final Audio333706 this$0;
  final AudioItem item;

  Audio333706$18(Audio333706 paramAudio333706, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio333706;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
