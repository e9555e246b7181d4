package com.daldavan.vannyvabiola;

/**
 * Fetch callback tied to one item. Its details go back to the activity along with that item.
 */
final class Audioplayer_1614050618_37730f0f80$16 implements Fetcher.FetchListener {
    final Audioplayer_1614050618_37730f0f80 this$0;
    final AudioItem val$item;

    Audioplayer_1614050618_37730f0f80$16(Audioplayer_1614050618_37730f0f80 activity, AudioItem audioItem) {
        this$0 = activity;
        val$item = audioItem;
    }

    @Override
    public final void onDetailsLoaded(MediaDetails mediaDetails) {
        Audioplayer_1614050618_37730f0f80.access$3300(this$0, val$item, mediaDetails);
    }

    @Override
    public final void onErrorCode(String errMsg, int errCode) {
        // only these error codes keep their message
        if (errCode == -3 || errCode == -1) {
           // Other error codes leave the previous message in place.
           this$0.lastErrorMessage = errMsg;
        }
    }
}
