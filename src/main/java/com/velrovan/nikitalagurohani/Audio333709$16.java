package com.velrovan.nikitalagurohani;

/**
 * Callback for one item's stream info request. The activity and the item are captured when it is
 * created.
 */
final class Audio333709$16 implements StreamInfoTask.Callback {

    final Audio333709 outer;

    final AudioItem item;

    Audio333709$16(Audio333709 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastMetadata(ShoutcastMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStreamError(String html, int code) {
        // Only codes -3 and -1 keep the failed request in lastHtml; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
            {
                outer.lastHtml = html;
                break;
            }
        }
    }

}
