package com.beldatec.suara.hobby;

import android.widget.Toast;

final class Audio152811$19 implements Runnable
{
  final Audio152811 activity;

  Audio152811$19(Audio152811 paramAudio152811)
  {
    this.activity = paramAudio152811;
  }

  /**
   * Removes dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
