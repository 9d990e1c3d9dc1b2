/*
 * Binds a StreamInfoTask result to one AudioItem. Metadata goes to the activity's showTrackInfo
 * together with that item, and two of the error codes record the request string in lastBadHtml.
 */
package com.velrovan.nikitalagurohani;

/**
 * Stream-info callback bound to one audio item of the activity.
 */
final class Audio333706_StreamInfoCallback
implements StreamInfoTask.Callback
{
  final Audio333706 outer;
  final AudioItem item;

  Audio333706_StreamInfoCallback(Audio333706 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastMetadata(ShoutcastMetadata metadata)
  {
    // Hand the item and its stream metadata back to the activity.
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onStreamError(String request, int code)
  {
    // Only NOT_A_STATUS_PAGE and NO_CONNECTION keep the failed request in lastBadHtml; other
    // errors are ignored here.
    if ((code == StreamInfoTask.NOT_A_STATUS_PAGE) || (code == StreamInfoTask.NO_CONNECTION))
    {
      // Each matching error overwrites the previous value; other codes leave it unchanged.
      this.outer.lastBadHtml = request;
    }
  }
}
