/*
 * Routes a StreamInfoTask result for one captured item back to Audio333709. Metadata is passed to
 * showTrackInfo with that item, and two error codes store the request string in lastHtml.
 */
package com.velrovan.nikitalagurohani;

/**
 * Callback for one item's stream info request. The activity and the item are captured when it is
 * created.
 */
final class Audio333709_StreamInfoCallback implements StreamInfoTask.Callback {

    final Audio333709 outer;

    final AudioItem item;

    Audio333709_StreamInfoCallback(Audio333709 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastMetadata(ShoutcastMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStreamError(String request, int code) {
        // Only NOT_A_STATUS_PAGE and NO_CONNECTION keep the failed request in lastHtml; every other
        // code is ignored.
        switch (code) {
            // The two cases share one block by falling through; there is no default branch, so any
            // other code changes nothing.
            case StreamInfoTask.NOT_A_STATUS_PAGE:
            case StreamInfoTask.NO_CONNECTION:
            {
                outer.lastHtml = request;
                break;
            }
        }
    }

}
