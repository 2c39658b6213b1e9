/*
 * A Runnable, so Audio152805 can post it to run later, for the case where a track info lookup has
 * failed.
 */
package com.beldatec.suara.hobby;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast instead of any track info.
 */
final class Audio152805_TrackInfoErrorNotifier implements Runnable {
	final Audio152805 owner;

	Audio152805_TrackInfoErrorNotifier(Audio152805 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// removeDialog also drops the dialog instance, so a later showDialog with this id builds a
		// fresh one.
		owner.removeDialog(Audio152805.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
