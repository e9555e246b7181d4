package com.daldavan.vannyvabiola;

import android.widget.Toast;

/**
 * Removes dialog 3 without setting trackInfoLoaded, then shows a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
final class Audioplayer_1614050618_37730f0f80$19 implements Runnable {
    final Audioplayer_1614050618_37730f0f80 this$0;

    Audioplayer_1614050618_37730f0f80$19(Audioplayer_1614050618_37730f0f80 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
