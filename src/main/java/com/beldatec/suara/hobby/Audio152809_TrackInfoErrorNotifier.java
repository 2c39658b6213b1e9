/*
 * A Runnable that Audio152809 can post when a track info lookup fails. It clears the progress
 * dialog and tells the user that no info could be read.
 */
package com.beldatec.suara.hobby;

import android.widget.Toast;

final class Audio152809_TrackInfoErrorNotifier implements Runnable
{
    final Audio152809 activity;

    Audio152809_TrackInfoErrorNotifier(final Audio152809 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog also discards the dialog instance, so the next showDialog with this id
        // rebuilds it.
        this.activity.removeDialog(Audio152809.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed before the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
