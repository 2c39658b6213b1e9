package com.beldatec.suara.hobby;

import android.widget.Toast;

/**
 * A handler called when an attempt to get track information has failed.
 */
final class TrackInfoErrorNotifier implements Runnable {
    private final Audio152819 activity;

    TrackInfoErrorNotifier(Audio152819 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Toast.show needs a Looper thread, so run this on the UI thread; the progress
        // dialog is removed first.
        activity.removeDialog(Audio152819.PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
