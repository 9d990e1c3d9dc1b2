package com.velrovan.nikitalagurohani;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio333706$19
implements Runnable
{
  final Audio333706 this$0;

  Audio333706$19(Audio333706 paramAudio333706)
  {
    this.this$0 = paramAudio333706;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
