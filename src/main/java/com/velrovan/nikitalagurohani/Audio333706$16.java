package com.velrovan.nikitalagurohani;

/**
 * Stream-info callback bound to one audio item of the activity.
 */
final class Audio333706$16
implements StreamInfoTask.Callback
{
  final Audio333706 this$0;
  final AudioItem item;

  Audio333706$16(Audio333706 paramAudio333706, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio333706;
    this.item = paramAudioItem;
  }

  @Override
  public final void onShoutcastMetadata(ShoutcastMetadata paramShoutcastMetadata)
  {
    // Hand the item and its stream metadata back to the activity.
    this.this$0.showTrackInfo(this.item, paramShoutcastMetadata);
  }

  @Override
  public final void onStreamError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the failed request in lastBadHtml; other errors are ignored
    // here.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
