/*
 * Runnable posted against the Audio333706 screen. Unlike the runnables that show info, it leaves
 * pendingTask and pendingItem as they are and opens no info dialog.
 */
package com.velrovan.nikitalagurohani;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio333706_ReportInfoFailure
implements Runnable
{
  final Audio333706 outer;

  Audio333706_ReportInfoFailure(Audio333706 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio333706.GET_TRACK_INFO_DIALOG_ID);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
