/*
 * Failure runnable for Audio333709 that removes dialog 3, the same id this screen's info runnable
 * and track-info callback remove. It changes none of the activity's fields.
 */
package com.velrovan.nikitalagurohani;

import android.widget.Toast;

final class Audio333709_ReportInfoFailure implements Runnable {

    final Audio333709 outer;

    Audio333709_ReportInfoFailure(Audio333709 activity) {
        outer = activity;
    }

    /**
     * Dismisses dialog 3 and reports the failure with a long toast.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
