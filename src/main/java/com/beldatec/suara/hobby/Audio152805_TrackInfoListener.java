/*
 * Takes a finished track info lookup for one Audio152805 item and copies the result into the
 * owner's track info fields. It then opens the track info dialog, which reads those fields.
 */
package com.beldatec.suara.hobby;

final class Audio152805_TrackInfoListener implements TrackInfoListener {
	final Audio152805 owner;
	final AudioItem item;

	Audio152805_TrackInfoListener(Audio152805 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Runs whether or not track info was found; every displayed field is overwritten before
		// showing the track info dialog.
		owner.removeDialog(Audio152805.DIALOG_GETTING_TRACK_INFO);
		// The owner's references to the finished task and its item are cleared before the new
		// values are set.
		owner.metadataTask = null;
		owner.pendingItem = null;

		// ITEM:
		owner.trackInfoTitle = item.title;

		// TRACK INFO:
		if(null != info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// Without track info these are blanked so values from an earlier item are not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} // endif

		// SHOUTCAST INFO:
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// SHOW THE INFO...
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio152805.DIALOG_TRACK_INFO);
	} // end onTrackInfo
}
