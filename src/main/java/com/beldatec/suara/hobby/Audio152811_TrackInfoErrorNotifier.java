/*
 * A Runnable that Audio152811 can post when a track info lookup fails. It removes the progress
 * dialog and reports the failure as a toast.
 */
package com.beldatec.suara.hobby;

import android.widget.Toast;

final class Audio152811_TrackInfoErrorNotifier implements Runnable
{
  final Audio152811 activity;

  Audio152811_TrackInfoErrorNotifier(Audio152811 activity)
  {
    this.activity = activity;
  }

  /**
   * Removes dialog 3 and shows a long toast.
   */
  @Override
  public final void run()
  {
    // removeDialog discards the dialog instance as well, so a later showDialog(3) creates it anew.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
